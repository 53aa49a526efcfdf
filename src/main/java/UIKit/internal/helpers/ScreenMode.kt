/*
 * Maps display on/off bytes to enum values; invoke returns null for any other byte.
 */
package UIKit.internal.helpers

enum class ScreenMode(val rawValue: Byte) {
    displayOff(0),
    displayOn(1);

    companion object {
        private val staticValues = values()

        @JvmStatic
        operator fun invoke(rawValue: Byte) = staticValues.firstOrNull { it.rawValue == rawValue }
    }
}
