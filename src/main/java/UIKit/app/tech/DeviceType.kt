/*
 * Names device components by a raw byte that doubles as a bit position in an Int mask, and maps
 * raw bytes back to constants.
 */
package UIKit.app.tech

@Suppress("unused")
enum class DeviceType(val rawValue: Byte) {

    touch(1),
    proximity(3),
    mag(4),
    gyro(5),
    acc(6),
    ambient(7),
    display(10),
    glasses(11),
    auto_bri(12),
    ans(15),
    fpga(14),
    timestamp(17),
    temperature(18),
    palette(19);

    /**
     * Example: touch(1) with bitSet 2 shifts to 1, whose low bit is set, so this returns true.
     */
    fun isSet(bitSet: Int): Boolean {
        return (bitSet shr  this.rawValue.toInt()) and 1 == 1
    }

    companion object {
        internal val staticValues = values()

        @JvmStatic
        operator fun invoke(rawValue: Byte) = staticValues.firstOrNull { it.rawValue == rawValue }
    }
}
