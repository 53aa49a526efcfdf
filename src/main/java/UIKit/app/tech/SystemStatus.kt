package UIKit.app.tech

import UIKit.app.data.GlassesType

// Status parameters reported by the connected glasses
data class SystemStatus(
    internal var batteryPercent : Int ,
    var fw_version:Int, //  fw version without epoch time
    var fw_version2:Int, //  fw version with epoch time
    var glassesType : GlassesType,
    var serial: String,
    var bit:UInt , // each bit represents the error condition
    var battery_mW:Short, // battery power in mW
    var systemOnState: Short, // Current System state
    var glassesApiVersion: UByte, // Api Version of the glasses
    var bleVersion: UByte, // BLE version in Major Minor format
    var authSystemTimeSec : UInt, // System time reported when authenticated, in sec
    var batteryFCCmWH:Short // FCC in mWH
){
    // Helper function to return a list of all current states and it's status (On/off)
    fun getInputOnOffState(): ArrayList<Pair<InputType, Boolean>> {
        // The list covers every InputType entry, so callers get off states too, not just active
        // inputs.
        val list =ArrayList<Pair<InputType, Boolean>>() // create a empty array
        for(value in InputType.staticValues) {
            // toInt sign-extends a negative Short, setting bits 16 to 31; entries indexed there
            // would read as on.
            list += (value to value.isSet(systemOnState.toInt()))
        }
        return list
    }

    // Helper function to return a list of sensor states (On/Off)
    fun getSensorOnOffState(): ArrayList<Pair<DeviceType, Boolean>> {
        val list =ArrayList<Pair<DeviceType, Boolean>>() // create a empty array
        for(value in DeviceType.staticValues) {
            // Sensors share the systemOnState word with inputs, so each enum must use its own bit
            // positions.
            list += (value to value.isSet(systemOnState.toInt()))
        }
        return list
    }

    // Helper function to return a list of common bit errors
    fun getSystemBit(): ArrayList<Pair<SystemBit, Boolean>> {
        val list =ArrayList<Pair<SystemBit, Boolean>>() // create a empty array
        for(value in SystemBit.staticValues) {
            // toInt keeps the UInt bit pattern, so bit 31 still tests correctly despite the signed
            // value.
            list += (value to value.isSet(bit.toInt()))
        }
        return list
    }
}
