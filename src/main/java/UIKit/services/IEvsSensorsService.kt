package UIKit.services

import UIKit.app.data.ProximityActionType
import UIKit.app.data.SensorRate
import UIKit.app.data.SensorType

interface IEvsSensorsService {
  /**
   * Returns false when fusion could not be enabled. Quaternion and YPR data arrive through their
   * own listeners.
   */
  fun enableSensorsFusion(rate: SensorRate, usePredication: Boolean): Boolean

  fun enableGyro(rate: SensorRate)

  fun enableMagnetometer(rate: SensorRate)

  fun enableAccelerometer(rate: SensorRate)

  /**
   * Enables correction for declination of the magnetic earth field, using the given latitude, longitude and
   * altitude. For that purpose the integrator should use their own GPS position provider.
   */
  fun enableMagneticDeclinationCorrection(lat: Float, lon: Float, alt: Float)

  /**
   * This turns off gyro, magnetometer and accelerometer together.
   */
  fun disableInertialSensors()

  fun enableAmbient(enable: Boolean)

  fun enableTouch(enable: Boolean)

  fun isEnabled(sensor: SensorType): Boolean

  fun proximityState(): ProximityActionType

  fun registerSensorsEvents(listener: IEvsSensorsEvents)

  fun unregisterSensorsEvents(listener: IEvsSensorsEvents)

  fun registerQuaternionSensorsEvents(listener: IEvsQuaternionSensorsEvents)

  fun unregisterQuaternionSensorsEvents(listener: IEvsQuaternionSensorsEvents)

  fun registerYprSensorsEvents(listener: IEvsYprSensorsEvents)

  fun unregisterYprSensorsEvents(listener: IEvsYprSensorsEvents)

  fun registerInertialSensorsEvents(listener: IEvsInertialSensorsEvents)

  fun unregisterInertialSensorsEvents(listener: IEvsInertialSensorsEvents)

  /**
   * Check this before enabling a sensor, since support varies by glasses type.
   */
  fun isSupported(sensor: SensorType): Boolean
}
