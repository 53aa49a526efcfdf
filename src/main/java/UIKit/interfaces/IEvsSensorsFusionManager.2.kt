package UIKit.interfaces

import UIKit.app.data.CalibrationStatus

/**
 * Codes other than 0, 1 and 2 fall back to Required, so an unknown status asks for calibration
 * instead of reporting Calibrated.
 */
internal fun Float.toCalibrationStatus(): CalibrationStatus = when (this) {
    0.0f -> CalibrationStatus.Calibrated
    1.0f -> CalibrationStatus.InProgress
    2.0f -> CalibrationStatus.Required
    else -> CalibrationStatus.Required
}
