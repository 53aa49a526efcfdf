package UIKit.services

import UIKit.app.data.CalibrationStatus
import UIKit.app.data.QuaternionData

/**
 * Interface used by upper-layers to receive fused data
 */
interface IEvsQuaternionSensorsEvents {

  /**
   * The timestamp is in milliseconds, unlike the nanosecond timestamps of the raw inertial events.
   */
  fun onQuaternion(timestampMs: Long, quaternionsData: QuaternionData, calibrationStatus: CalibrationStatus)
}
