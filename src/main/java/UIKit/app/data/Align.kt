/*
 * Horizontal alignment options, each keyed by a byte code.
 */
package UIKit.app.data

enum class Align(val rawValue: Byte) {
    left(0),
    center(1),
    right(2);

    companion object {
        private val staticValues = values()

        /**
         * An unmatched code, such as 3, gives null.
         */
        @JvmStatic
        operator fun invoke(rawValue: Byte): Align? = staticValues.firstOrNull { it.rawValue == rawValue }

    }
}
