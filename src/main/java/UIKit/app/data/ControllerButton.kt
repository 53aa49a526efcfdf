/*
 * Controller buttons, each tagged with an integer code from 0 to 4.
 */
package UIKit.app.data

enum class ControllerButton(val rawValue: Int) {
    right(0),
    left(1),
    up(2),
    down(3),
    primary(4);

    companion object {
        private val staticValues = values()

        /**
         * Maps a code back to its button; a negative code or one above 4 yields null.
         */
        @JvmStatic
        operator fun invoke(rawValue: Int): ControllerButton? = staticValues.firstOrNull { it.rawValue == rawValue }
    }
}
