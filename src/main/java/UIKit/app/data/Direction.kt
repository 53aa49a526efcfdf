/*
 * Four directions with byte codes, split into vertical and horizontal axes.
 */
package UIKit.app.data

enum class Direction(val rawValue: Byte) {
    up(0),
    down(1),
    left(2),
    right(3);

    /**
     * Up and down count as vertical, so exactly one of the two axis flags holds for each value.
     */
    val isVertical: Boolean
        get() = this == down || this == up

    val isHorizontal: Boolean
        get() = this == left || this == right

    companion object {
        private val staticValues = values()

        /**
         * Unknown byte codes return null.
         */
        @JvmStatic
        operator fun invoke(rawValue: Byte): Direction? = staticValues.firstOrNull { it.rawValue == rawValue }
    }
}
