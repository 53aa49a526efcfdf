/*
 * Maps byte 0x01 to STM and 0x02 to MAXIM, and OtaKind(byte) returns null for any other byte.
 */
package UIKit.internal.helpers

enum class OtaKind(val rawValue: Byte) {
    STM                     (rawValue = 0x01),
    MAXIM                   (rawValue = 0x02);


    companion object {
        private val staticValues = values()

        @JvmStatic
        operator fun invoke(rawValue: Byte): OtaKind? = staticValues.firstOrNull { it.rawValue == rawValue }
    }
}
