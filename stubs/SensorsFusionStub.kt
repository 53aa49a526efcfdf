// Stand-in for the app's sensor-fusion engine (IEvsSensorsFusionManager): it takes the glasses'
// 12-byte inertial records, keeps the latest sample of each sensor, and derives pitch and roll from
// the accelerometer's gravity vector. No filtering; the user calibration is a magnetometer hard-iron
// offset, the middle of each axis' range over the first few samples.
package stubs

import UIKit.app.data.SensorType
import UIKit.interfaces.IEvsSensorsFusionManager
import UIKit.interfaces.LosData
import UIKit.interfaces.SensorData
import kotlin.math.atan2
import kotlin.math.sqrt

class SensorsFusionStub : IEvsSensorsFusionManager() {
    private val latest = HashMap<SensorType, SensorData>()
    var isStarted = false
        private set
    var declinationRad = 0f
        private set
    var calibrationData: ByteArray? = null
        private set
    var userCalibrationData: ByteArray? = null
        private set
    private val magMin = FloatArray(3) { Float.MAX_VALUE }
    private val magMax = FloatArray(3) { -Float.MAX_VALUE }
    private var magSamples = 0

    override fun start() { isStarted = true }
    override fun stop() { isStarted = false }

    /** Consumes the run of 12-byte sensor records (marker 5) from offset; returns the bytes used. */
    override fun onSensorBulk(data: ByteArray, offset: Int): Int {
        var i = offset
        while (i + RECORD <= data.size && data[i] == 5.toByte()) {
            val type = SensorType(data[i + 1])
            if (type != null) {
                val ts = le(data, i + 2, 4)
                latest[type] = SensorData(type, ts, le16(data, i + 6), le16(data, i + 8), le16(data, i + 10))
                if (type == SensorType.mag && magSamples < CALIBRATION_SAMPLES) calibrateMag(latest[type]!!)
            }
            i += RECORD
        }
        return i - offset
    }

    override fun getFusedLos(shouldCalcQuaternion: Boolean, shouldCalcYpr: Boolean): LosData? {
        val acc = latest[SensorType.acc] ?: return null
        val pitch = atan2(-acc.x, sqrt(acc.y * acc.y + acc.z * acc.z))
        val roll = atan2(acc.y, acc.z)
        // Layout read by LosData: quaternion x,y,z at 0..2, valid at 3, yaw/pitch/roll at 4..6,
        // calibration status at 7, quaternion w at 8.
        val status = when { magSamples == 0 -> 2f; magSamples < CALIBRATION_SAMPLES -> 1f; else -> 0f }
        return LosData(floatArrayOf(0f, 0f, 0f, 1f, declinationRad, pitch, roll, status, 1f), shouldCalcQuaternion, shouldCalcYpr)
    }

    private fun calibrateMag(s: SensorData) {
        floatArrayOf(s.x, s.y, s.z).forEachIndexed { k, v -> magMin[k] = minOf(magMin[k], v); magMax[k] = maxOf(magMax[k], v) }
        if (++magSamples < CALIBRATION_SAMPLES) return
        userSensorsCalibrationData = "{\"magOffset\":[" + (0..2).joinToString(",") { "${(magMin[it] + magMax[it]) / 2}" } + "]}"
        userSensorsCalibrationTimestamp = s.timestamp
    }

    override fun getFusedSensor(sensorType: SensorType) = latest[sensorType]

    override fun onSensorsCalibrationData(data: ByteArray, userCalibrationData: ByteArray?, freqHz: Int) {
        calibrationData = data.copyOf()
        this.userCalibrationData = userCalibrationData?.copyOf()
    }

    override var predictionEnabled = false
    override val losInitResult = 0
    override var userSensorsCalibrationData = ""
        private set
    override var userSensorsCalibrationTimestamp = 0L
        private set
    override fun setPredictionConstant(predictionConst: Long) {}
    override fun setMagneticDeclination(declinationRad: Float) { this.declinationRad = declinationRad }

    private fun le(d: ByteArray, at: Int, n: Int): Long = (0 until n).fold(0L) { v, k -> v or ((d[at + k].toLong() and 0xff) shl (8 * k)) }
    private fun le16(d: ByteArray, at: Int) = le(d, at, 2).toShort().toFloat()

    private companion object { const val RECORD = 12; const val CALIBRATION_SAMPLES = 2 }
}
