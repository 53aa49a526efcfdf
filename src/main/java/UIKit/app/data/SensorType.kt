/*
 * Maps sparse byte codes to sensor kinds; invoke returns null for gaps such as 2.
 */
package UIKit.app.data

enum class SensorType(val rawValue: Byte) {
    touch(1),
    proximity(3),
    mag(4),
    gyro(5),
    acc(6),
    ambient(7),
    ans(15);

    companion object {
        @JvmStatic
        operator fun invoke(rawValue: Byte) = values().firstOrNull { it.rawValue == rawValue }
    }
}
