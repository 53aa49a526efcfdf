/*
 * Maps an integer code from 0 to 3 to a line style; any other value gives null.
 */
package UIKit.app.data

enum class LineStyle(val rawValue: Int) {
    solid(0x0),
    dash(0x1),
    dot(0x2),
    dotcorners(0x3);

    companion object {
        private val staticValues = values()

        @JvmStatic
        operator fun invoke(rawValue: Int) = staticValues.firstOrNull { it.rawValue == rawValue }
    }
}
