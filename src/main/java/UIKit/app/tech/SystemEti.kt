package UIKit.app.tech

/**
 * Counters are unsigned, so a default of zero means not reported rather than a negative sentinel.
 */
data class SystemEti(
    val system_eti:UInt = 0u, // in seconds
    val display_eti:UInt = 0u,// in seconds
    val last_on_time:UInt = 0u, // Epoch time in seconds in local time
    val num_shutdowns:UInt = 0u, // number of shutdowns
    val num_charges :UInt = 0u, // number of charges
    val charging_time_mins: UInt = 0u, // in minutes
    val sticky_bit :UInt= 0u,  // sticky bits to indicate glasses abnormal behavior
    val app_usages :ArrayList<Int>,  // to indicate if app was used atleast once, bit position same
    // as the applet id
    val first_on_time_sec:UInt = 0u, // Same as last_on_time but in Epoch in local time, is written
    // only the first time
    val flash_erase_count: UInt = 0u // Flash page erase counts, indicating Durability of Flash
){
    // Helper function to return a list of the sticky bits and if they are set
    // (true) or not (false)
    fun getStickyBit(): ArrayList<Pair<SystemBit, Boolean>> {
        val list = ArrayList<Pair<SystemBit, Boolean>>() // create an empty array
        // The result always has one pair per SystemBit entry, in declaration order, whether or not
        // the bit is set.
        for(value in SystemBit.staticValues) {
            // Unset sticky bits still appear, paired with false.
            list += (value to value.isSet(sticky_bit))
        }
        return list
    }
}
