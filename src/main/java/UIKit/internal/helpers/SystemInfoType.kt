/*
 * Maps byte codes 1–5 to kinds of system information; invoke returns null for an unrecognised
 * byte.
 */
package UIKit.internal.helpers

internal enum class SystemInfoType(val rawValue: Byte) {
    status(0x01),
    eti(0x02),
    calib(0x03),
    power(0x04),
    tiny_status(0x05);
    companion object {
        private val staticValues = values()

        @JvmStatic
        operator fun invoke(rawValue: Byte) = staticValues.firstOrNull { it.rawValue == rawValue }
    }
}
