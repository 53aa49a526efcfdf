/*
 * Both callbacks have empty default bodies, so implementers may override just the events they
 * handle.
 */
package UIKit.interfaces

import UIKit.app.data.SensorType

interface IEvsRawInertialSensorsEvents {
    fun onSensor(sType: SensorType, timestamp: Long, x: Short, y: Short, z: Short) { }

    fun onTemperature(timestamp: Long, magTempC: Float, gyroTempC: Float, accTempC: Float) { }
}
