/*
 * Vertical alignment options, each keyed by a byte code.
 */
package UIKit.app.data

enum class AlignV(val rawValue: Byte) {
    top(0),
    center(1),
    bottom(2);

    companion object {
        private val staticValues = values()

        /**
         * The lookup scans the cached array, and unknown codes return null.
         */
        @JvmStatic
        operator fun invoke(rawValue: Byte): AlignV? = staticValues.firstOrNull { it.rawValue == rawValue }

    }
}
