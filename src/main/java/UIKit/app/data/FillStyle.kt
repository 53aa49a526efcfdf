/*
 * Maps a one-byte value to outline or fill; any other byte gives null.
 */
package UIKit.app.data

enum class FillStyle(val rawValue: Byte) {
    outline(0x0.toByte()),
    fill(0x1.toByte());

    companion object {
        private val staticValues = values()

        @JvmStatic
        operator fun invoke(rawValue: Byte) = staticValues.firstOrNull { it.rawValue == rawValue }
    }
}
