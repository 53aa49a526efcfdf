package UIKit.services

import UIKit.app.data.SensorType

/**
 * Interface used by upper-layers to receive callbacks of notifications issued from inertial sensors.
 */
interface IEvsInertialSensorsEvents {

  /**
   * Fires process on any response of a subscribed inertial sensor.
   * @param sensorType sensor measurement or status report, that could be one of:
   *        [SensorType.gyro] angular speed, in 1/512 degrees per second (or pps).
   *        [SensorType.magnetometer] magnetic field, in microTesla units.
   *        [SensorType.accelerometer] acceleration due to external forces, in 1/512 g (gravitational acceleration units).
   * @param timestampNs timestamp, in nanoseconds, assigned to the measurement by the glasses.
   * @param x X value of the measurement, scale dependent on the sensorType.
   * @param y Y value of the measurement, scale dependent on the sensorType.
   * @param z Z value of the measurement, scale dependent on the sensorType.
   */
  fun onSensor(sensorType: SensorType, timestampNs: Long, x: Float, y: Float, z: Float)
}
