/*
 * Maps integer 0 or 1 to a round or flat pen shape; any other value gives null.
 */
package UIKit.app.data

enum class PenShape(val rawValue: Int) {
    round(0x0),
    flat(0x1);

    companion object {
        private val staticValues = values()

        @JvmStatic
        operator fun invoke(rawValue: Int) = staticValues.firstOrNull { it.rawValue == rawValue }
    }
}
