/*
 * Maps a one-byte value to a glasses type; only 0x1 matches, and other bytes give null.
 */
package UIKit.app.data

enum class GlassesType(val rawValue: Byte) {
    color(0x1.toByte());

    companion object {
        private val staticValues = values()

        @JvmStatic
        operator fun invoke(rawValue: Byte) = staticValues.firstOrNull { it.rawValue == rawValue }
    }
}
