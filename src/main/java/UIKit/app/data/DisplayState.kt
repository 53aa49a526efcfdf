/*
 * Maps a one-byte value to an on/off display state; any other byte gives null.
 */
package UIKit.app.data

enum class DisplayState(val rawValue: Byte) {
    off(0x0.toByte()),
    on(0x1.toByte());

    companion object {
        private val staticValues = values()

        @JvmStatic
        operator fun invoke(rawValue: Byte) = staticValues.firstOrNull { it.rawValue == rawValue }
    }
}
