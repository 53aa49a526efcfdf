/*
 * Abstract contract for sensor fusion: raw bulk data and calibration data go in, and fused
 * line-of-sight and per-sensor data come out. It also holds the prediction and magnetic
 * declination settings.
 */
package UIKit.interfaces

import UIKit.app.data.SensorType
import UIKit.app.data.CalibrationStatus

abstract class IEvsSensorsFusionManager {
    abstract fun start()
    abstract fun stop()

    abstract fun onSensorBulk(
        data: ByteArray, 
        offset: Int) : Int

    abstract fun getFusedLos(shouldCalcQuaternion: Boolean, shouldCalcYpr: Boolean)
        : LosData?

    abstract fun getFusedSensor(sensorType: SensorType): SensorData?

    abstract fun onSensorsCalibrationData(
        data: ByteArray,
        userCalibrationData: ByteArray?,
        freqHz: Int)

    abstract var predictionEnabled: Boolean

    abstract val losInitResult: Int

    abstract val userSensorsCalibrationData: String

    abstract val userSensorsCalibrationTimestamp: Long

    abstract fun setPredictionConstant(predictionConst: Long)

    abstract fun setMagneticDeclination(declinationRad: Float)
}

/**
 * Maps exact float codes: 0.0f gives Calibrated and 1.0f gives InProgress. 2.0f and any other
 * value, such as 0.5f or NaN, give Required.
 */
internal fun Float.toCalibrationStatus(): CalibrationStatus = when (this) {
    0.0f -> CalibrationStatus.Calibrated
    1.0f -> CalibrationStatus.InProgress
    2.0f -> CalibrationStatus.Required
    else -> CalibrationStatus.Required
}
