/*
 * Names calibration data kinds by raw byte; invoke maps a byte back to its constant or null.
 */
package UIKit.app.tech

@Suppress("unused")
enum class SensorCalibrationDataType(val rawValue: Byte) {

    inertial(0),
    proximity(1);

    companion object {
        private val staticValues = values()

        @JvmStatic
        operator fun invoke(rawValue: Byte) = staticValues.firstOrNull { it.rawValue == rawValue }
    }
}
