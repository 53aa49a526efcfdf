/*
 * Maps the byte codes 1–3 to slot kinds; invoke returns null for any other byte.
 */
package UIKit.internal.helpers

enum class SlotType(val rawValue: Byte) {
    image(0x01),
    font(0x02),
    all(0x03);

    companion object {
        private val staticValues = values()

        @JvmStatic
        operator fun invoke(rawValue: Byte) = staticValues.firstOrNull { it.rawValue == rawValue }
    }
}
