/*
 * Has only Color at 0x01, so OtaType(byte) returns Color or null.
 */
package UIKit.internal.helpers

enum class OtaType(val rawValue: Byte) {
    Color                   (rawValue = 0x01);

    companion object {
        private val staticValues = values()

        @JvmStatic
        operator fun invoke(rawValue: Byte): OtaType? = staticValues.firstOrNull { it.rawValue == rawValue }
    }
}
