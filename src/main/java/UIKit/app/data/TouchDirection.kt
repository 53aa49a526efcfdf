/*
 * Maps byte codes 0 to 4 to touch directions; invoke returns null otherwise.
 */
package UIKit.app.data

enum class TouchDirection(val rawValue: Byte){
    unknown(0),
    backward(1),
    forward(2),
    tap(3),
    longTap(4);

    companion object {
        @JvmStatic
        operator fun invoke(rawValue: Byte) = values().firstOrNull { it.rawValue == rawValue }
    }
}
