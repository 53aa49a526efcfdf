/*
 * Writes raw inertial sensor samples and fused orientation readings as comma-separated rows into
 * two system logs, for debugging. Construction opens both logs and registers a raw-sensor listener
 * and an app-event listener. A one-time start record (timestamp, serial, firmware version and
 * calibration blobs) is written once calibration data exists. It is attempted on onReady and again
 * on every raw sample until it succeeds; samples and temperatures arriving before then are
 * dropped. Each raw sample also reads the current fused state, so the two logs advance row for
 * row, and terminate unregisters both listeners.
 */
package UIKit.internal.helpers

import UIKit.app.EvsApp
import UIKit.app.data.CalibrationStatus
import UIKit.app.data.QuaternionData
import UIKit.app.data.SensorType
import UIKit.app.data.YprData
import UIKit.app.global.os
import UIKit.app.global.sdkInstance
import UIKit.app.interfaces.IEvsLogger
import UIKit.interfaces.IEvsRawInertialSensorsEvents
import UIKit.services.AppErrorCode
import UIKit.services.IEvsAppEvents

internal class SensorsDebugFilesLogger {
    private val TAG = "SensorsDebugFilesLogger"
    private var loggerRawData: IEvsLogger? = null
    private var loggerFused: IEvsLogger? = null

    /**
     * Gates all sample logging and is set only after the start record and calibration rows were
     * written without an exception.
     */
    private var startInformationWritten = false
    private var sensorsListener: SensorsListener? = null

    private val eventListener = object : IEvsAppEvents {
        override fun onReady() {
            os.logger?.log(TAG, "onReady")
            logStartInformationIfNeeded()
        }

        override fun onError(errCode: AppErrorCode, description: String) {
        }
    }

    init {
        os.logger?.log(TAG, "init SensorsDebugFilesLogger")
        // initLoggers catches every exception, so a null systemLogger or a failed cast leaves the
        // loggers null and this instance logs nothing.
        initLoggers()
    }

    private fun initLoggers() {
        try {
            os.logger?.log(TAG, "initLoggers: SensorRawData")
            loggerRawData =
                os.systemLogger!!.init("SensorRawData", arrayOf("timestamp", "x", "y", "z"))

            os.logger?.log(TAG, "initLoggers: SensorFused")
            loggerFused =
                os.systemLogger!!.init(
                    "SensorFused",
                    arrayOf(
                        "timestamp",
                        "valid",
                        "magCalibStatus",
                        "quatX",
                        "quatY",
                        "quatZ",
                        "quatW",
                        "yaw",
                        "pitch",
                        "roll"
                    )
                )

            os.logger?.log(TAG, "Registering to events")
            // Kept in a field so terminate unregisters the same instance that was registered here.
            sensorsListener = SensorsListener()
            (sdkInstance as EvsApp).sensorsService.registerRawInertialSensorsEvents(
                sensorsListener!!
            )

            (sdkInstance as EvsApp).registerAppEvents(eventListener)

            os.logger?.log(TAG, "Ready")

        } catch (e: Exception) {
            os.logger?.error("Exception", e.stackTraceToString())
        }

    }

    private fun logStartInformationIfNeeded() {
        try {
            // Returning early leaves the flag false, so the next onReady or raw sample tries
            // again; the record is written once calibration data appears.
            if (loggerRawData == null || startInformationWritten) return
            val evsApplication = sdkInstance as EvsApp
            if (evsApplication.sensorsService.sensorsCalibData == null) return
            os.logger?.log(TAG, "logCalibrationData")
            val timestamp = os.resources.timestampMs()
            var str = "$timestamp,sn${evsApplication.glasses().serial()},v${
                evsApplication.glasses().fwVersion()
            }"
            // Doubles embedded quotes, as CSV escaping requires.
            str = str.replace("\"", "\"\"")

            // The trailing comma gives four fields, matching the four-column raw header.
            str += ','
            loggerRawData?.log("info", str)
            str = "$timestamp,sn${evsApplication.glasses().serial()},v${
                evsApplication.glasses().fwVersion()
            }"
            str = str.replace("\"", "\"\"")

            str += ",,,,,"
            loggerFused?.log("info", str)

            logCalibrationsInfo()
            // Set only after logCalibrationsInfo returns; if it throws, the catch below leaves the
            // flag false and the whole record is retried later.
            startInformationWritten = true

        } catch (e: Exception) {
            os.logger?.error("Exception", e.stackTraceToString())
        }
    }

    /**
     * Blobs are decoded as UTF-8, quotes are doubled and the text is wrapped in quotes so embedded
     * commas stay in one field: a"b becomes "a""b", followed by a comma. A null factory blob
     * returns before the user blob is checked.
     */
    internal fun logCalibrationsInfo(onlyUserCalibration: Boolean = false){
        if (!onlyUserCalibration) {
            val csCalib =
                (sdkInstance as EvsApp).sensorsService.sensorsCalibData ?: return

            var calibStr = csCalib.decodeToString()
            calibStr = calibStr.replace("\"", "\"\"")
            calibStr = "\"$calibStr\""
            calibStr += ','

            loggerRawData!!.log(
                "calib", "${os.resources.timestampMs()},calibration_file,$calibStr"
            )
        }

        // With onlyUserCalibration true, only this user blob is logged.
        val userCalibStr = (sdkInstance as EvsApp).sensorsService.sensorUserCalibBlob ?: return

        var userCalibStrReplaced = userCalibStr.decodeToString()
        userCalibStrReplaced = userCalibStrReplaced.replace("\"", "\"\"")
        userCalibStrReplaced = "\"$userCalibStrReplaced\""
        userCalibStrReplaced += ','

        loggerRawData!!.log(
            "calib",
            "${os.resources.timestampMs()},user_calibration_file,$userCalibStrReplaced"
        )
    }

    private fun logSensors(
        sensor: SensorType, timestamp: Long, x: Short, y: Short, z: Short
    ) {
        // initLoggers assigns loggerRawData before loggerFused, so a non-null loggerFused means
        // both exist.
        if (loggerFused == null) return

        try {
            loggerRawData!!.log(sensor.toString(), "$timestamp,${x},${y},${z}")
            val data = (sdkInstance as EvsApp).sensorsService.getFusedLosRaw()
            // The raw row is already written; without fused data the fused row carries "no data"
            // in the valid column and empty remaining fields.
            data ?: run {
                os.logger?.error("LOS", "No Los data")
                loggerFused!!.log("fused", "$timestamp,no data,,,,,,,,")
                return
            }
            val ypr: YprData = data.getYpr()
            val q: QuaternionData = data.getQuaternions()
            val calibrationStatus: CalibrationStatus = data.getCalibrationStatus()
            // The field order follows the fused header declared in initLoggers.
            loggerFused!!.log(
                "fused",
                "$timestamp,${data.isValid()},${calibrationStatus},${q.x},${q.y},${q.z},${q.w},${ypr.yaw},${ypr.pitch},${ypr.roll}",
            )
        } catch (e: Exception) {
            os.logger?.error("Exception", e.stackTraceToString())
        }
    }

    private fun logSensorTemp(
        timestamp: Long, magTempC: Float, gyroTempC: Float, accTempC: Float
    ) {
        if (loggerRawData == null) return

        try {
            // Each temperature becomes its own row tagged with the sensor type plus "_temp", with
            // the value in the x column and y and z left empty.
            loggerRawData!!.log(
                SensorType.mag.toString() + "_temp", "$timestamp,$magTempC,,"
            )
            loggerRawData!!.log(
                SensorType.acc.toString() + "_temp", "$timestamp,$accTempC,,"
            )
            loggerRawData!!.log(
                SensorType.gyro.toString() + "_temp", "$timestamp,$gyroTempC,,"
            )
        } catch (e: Exception) {
            os.logger?.error("Exception", e.stackTraceToString())
        }
    }

    private inner class SensorsListener : IEvsRawInertialSensorsEvents {
        override fun onSensor(
            sType: SensorType,
            timestamp: Long,
            x: Short,
            y: Short,
            z: Short
        ) {
            // Every sample retries the start record, and samples arriving before it succeeds are
            // discarded.
            logStartInformationIfNeeded()
            if (startInformationWritten) logSensors(sType, timestamp, x, y, z)
        }

        override fun onTemperature(
            timestamp: Long,
            magTempC: Float,
            gyroTempC: Float,
            accTempC: Float
        ) {
            // Temperatures never trigger the start record and are dropped until a sample or
            // onReady has written it.
            if (startInformationWritten) logSensorTemp(timestamp, magTempC, gyroTempC, accTempC)
        }
    }

    fun terminate() {
        try {
            os.logger?.log(TAG, "terminate")
            // Runs only while a listener is registered and then clears it, so a second terminate
            // does nothing.
            sensorsListener?.let {
                (sdkInstance as EvsApp).sensorsService.unregisterRawInertialSensorsEvents(it)
                (sdkInstance as EvsApp).unregisterAppEvents(eventListener)
                sensorsListener = null
            }
        } catch (e: Exception) {
            os.logger?.error("Exception", e.stackTraceToString())
        }
    }
}
