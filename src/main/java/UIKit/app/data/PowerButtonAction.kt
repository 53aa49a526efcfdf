/*
 * Maps byte codes to power button actions; invoke returns null for unmatched bytes.
 */
package UIKit.app.data

enum class PowerButtonAction(val rawValue: Byte){
    released(0),
    pressed(1),
    long_pressed(2),
    before_shutdown(3);

    companion object {
        @JvmStatic
        operator fun invoke(rawValue: Byte) = values().firstOrNull { it.rawValue == rawValue }
    }
}
