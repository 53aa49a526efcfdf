/*
 * Calibration states with integer codes 0 to 2, and no lookup from code to value.
 */
package UIKit.app.data

enum class CalibrationStatus(val rawValue: Int) {
    Calibrated(0),
    InProgress(1),
    Required(2)
}
