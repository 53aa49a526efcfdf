/*
 * Maps byte 0 to cw and 1 to ccw; others give null.
 */
package UIKit.app.data

enum class RotationDirection(val rawValue: Byte){
    cw(0),
    ccw(1);

    companion object {
        @JvmStatic
        operator fun invoke(rawValue: Byte) = values().firstOrNull { it.rawValue == rawValue }
    }
}
