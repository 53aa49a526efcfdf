package UIKit.interfaces

import UIKit.app.tech.SensorCalibrationDataType

/**
 * Both callbacks default to empty bodies, so a listener overrides only the events it needs.
 */
interface IEvsTechnicianEvents
{
   /**
    * Notification which is triggered upon a receipt of sensors calibration data.
    * @param dataType The calibration data type.
    * @param data The calibration data.
    */
   fun onSensorsCalibrationData(dataType: SensorCalibrationDataType, data: ByteArray) { }

   /**
    * Notification which is triggered upon a resource integrity failure.
    */
   fun onResourceCrcError() { }
}
