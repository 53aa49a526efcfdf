/*
 * Listener for timestamped YprData samples paired with their calibration status.
 */
package UIKit.services

import UIKit.app.data.CalibrationStatus
import UIKit.app.data.YprData

interface IEvsYprSensorsEvents {

  fun onYpr(timestampMs: Long, yprData: YprData, calibrationStatus: CalibrationStatus)
}
