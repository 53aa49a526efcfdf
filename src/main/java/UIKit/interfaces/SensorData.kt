package UIKit.interfaces

import UIKit.app.data.SensorType

/**
 * One calibrated sample of an inertial sensor, as the sensor-fusion manager returns it.
 */
data class SensorData(val type: SensorType, val timestamp: Long, val x: Float, val y: Float, val z: Float)
