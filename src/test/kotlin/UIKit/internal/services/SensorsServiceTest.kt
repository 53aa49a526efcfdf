/*
 * Drives the sensors service through a harness that connects simulated glasses, records the bytes
 * the SDK sends and delivers glasses messages back to it. Each test enables sensors or fusion
 * through the app API and checks the command runs the harness recorded. It then feeds status,
 * calibration and sample messages and checks listeners, saved preferences and the fusion stub on
 * the context. Each takeSent() call drains the recorded bytes, so each assertion sees only what
 * was sent since the previous drain. In the 0x1F runs the ids are touch 1, magnetometer 4, gyro 5,
 * accelerometer 6 and ambient 7, and onState bits 4 to 7 report those same sensors.
 */
package UIKit.internal.services

import UIKit.app.SdkHarness
import UIKit.app.data.CalibrationStatus
import UIKit.app.data.ProximityActionType
import UIKit.app.data.QuaternionData
import UIKit.app.data.SensorRate
import UIKit.app.data.SensorType
import UIKit.app.data.YprData
import UIKit.app.interfaces.IEvsLogger
import UIKit.app.interfaces.IEvsSystemLogger
import UIKit.interfaces.IEvsRawInertialSensorsEvents
import UIKit.interfaces.IEvsSetup
import UIKit.internal.helpers.EvsGeomagneticField
import UIKit.services.IEvsInertialSensorsEvents
import UIKit.services.IEvsQuaternionSensorsEvents
import UIKit.services.IEvsSensorsEvents
import UIKit.services.IEvsYprSensorsEvents
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.ContextStub
import stubs.GlassesMessages
import stubs.PreferencesStub
import kotlin.math.PI

class SensorsServiceTest {
    /**
     * Held so tearDown can close the harness made by the last ready() call; set to null after a
     * manual close so tearDown skips a harness that is already closed.
     */
    private var sdk: SdkHarness? = null

    @AfterEach
    fun tearDown() {
        // The one SDK instance keeps the sensors an app asked for across restarts.
        sdk?.app?.sensors()?.run { enableTouch(false); enableAmbient(false) }
        sdk?.close()
    }

    /**
     * Builds a harness on the given context, records it for tearDown and brings the link to READY,
     * with onState as the status bitmask the glasses report.
     */
    private fun ready(context: ContextStub = ContextStub(), onState: Int = 0) =
        SdkHarness(context).also { sdk = it }.connectReady(onState = onState)

    /**
     * Bits 4, 5 and 6 match the ids 4, 5 and 6 that the 0x1F runs use, so this mask reports all
     * three inertial sensors on.
     */
    private val INERTIAL_ON = (1 shl 4) or (1 shl 5) or (1 shl 6) // mag, gyro, acc

    @Test
    fun `fusion enabled, the three sensors reported on and a tick hand the fused YPR to a listener`() {
        val h = ready()
        val ypr = ArrayList<Pair<YprData, CalibrationStatus>>()
        val quaternions = ArrayList<QuaternionData>()
        h.app.sensors().registerYprSensorsEvents(object : IEvsYprSensorsEvents {
            override fun onYpr(timestampMs: Long, yprData: YprData, calibrationStatus: CalibrationStatus) { ypr += yprData to calibrationStatus }
        })
        h.app.sensors().registerQuaternionSensorsEvents(object : IEvsQuaternionSensorsEvents {
            override fun onQuaternion(timestampMs: Long, quaternionsData: QuaternionData, calibrationStatus: CalibrationStatus) { quaternions += quaternionsData }
        })
        // Drains the bytes sent while connecting and registering, so the next check sees only what
        // fusion asked for.
        h.takeSent()
        assertTrue(h.app.sensors().enableSensorsFusion(SensorRate.rate1, false))
        val sent = h.takeSent()
        // Fusion turns on gyro (5), accelerometer (6) and magnetometer (4) at rate index 1, and a
        // 0x17 5 run asks for the status that reports which sensors came on.
        assertTrue(sent.hasRun(0x1F, 5, 1, 1) && sent.hasRun(0x1F, 6, 1, 1) && sent.hasRun(0x1F, 4, 1, 1) && sent.hasRun(0x17, 5))

        // A chunk whose declared total of 4 equals its 4 bytes at offset 0 is a whole calibration
        // file, which the engine receives when it starts.
        h.deliver(GlassesMessages.sensorCalibrationChunk(4, 0, "cal!".encodeToByteArray()))
        // Only the gyro and accelerometer bits are set, and fusion waits until every sensor it
        // asked for is reported on.
        h.deliver(GlassesMessages.tinySystemStatus(80, 118, onState = (1 shl 5) or (1 shl 6)))
        assertFalse(h.context.fusion.isStarted, "not before the magnetometer is on too")
        h.deliver(GlassesMessages.tinySystemStatus(80, 118, onState = INERTIAL_ON))
        assertTrue(h.context.fusion.isStarted)
        assertArrayEquals("cal!".encodeToByteArray(), h.context.fusion.calibrationData)

        // Gravity split evenly between y and z with x at 0 is expected below to give a roll of π/4
        // and a pitch of 0.
        h.deliver(GlassesMessages.sensorSample(6, 1000, x = 0, y = 512, z = 512))
        // Results reach the listeners on the keep-alive tick, not when the sample arrives, so
        // exactly one YPR is expected after it.
        h.keepAlive()
        assertEquals(1, ypr.size)
        assertEquals(PI / 4, ypr[0].first.roll.toDouble(), 1e-5)
        assertEquals(0.0, ypr[0].first.pitch.toDouble(), 1e-5)
        assertEquals(CalibrationStatus.Required, ypr[0].second)
        assertEquals(listOf(QuaternionData(0f, 0f, 0f, 1f)), quaternions)
    }

    @Test
    fun `enable commands, skips while fusion is asked for, and the state the tiny status reports`() {
        val h = ready()
        val s = h.app.sensors()
        val changes = ArrayList<String>()
        s.registerSensorsEvents(object : IEvsSensorsEvents {
            override fun onSensorEnableChange(sType: SensorType, isEnabled: Boolean) { changes += "$sType $isEnabled" }
        })
        h.takeSent()
        s.enableGyro(SensorRate.rate2)
        // 0x1F 5 1 2 is gyro on at rate index 2, and the same send continues straight on with the
        // 0x17 5 status request.
        assertTrue(h.takeSent().hasRun(0x1F, 5, 1, 2, 0x17, 5))
        s.enableMagnetometer(SensorRate.rate3)
        // Enabling the magnetometer also turns the gyro on at the same rate.
        assertTrue(h.takeSent().let { it.hasRun(0x1F, 5, 1, 3) && it.hasRun(0x1F, 4, 1, 3) })
        s.enableAccelerometer(SensorRate.rate0)
        s.enableAmbient(true)
        s.enableTouch(true)
        // Accelerometer, ambient and touch go out as ids 6, 7 and 1, each at rate index 0 here.
        assertTrue(h.takeSent().let { it.hasRun(0x1F, 6, 1, 0) && it.hasRun(0x1F, 7, 1, 0) && it.hasRun(0x1F, 1, 1, 0) })

        // While a fusion request stands, a second one returns false and leaves the first in place.
        assertTrue(s.enableSensorsFusion(SensorRate.rate1, true))
        assertFalse(s.enableSensorsFusion(SensorRate.rate2, false))
        h.takeSent()
        // While fusion holds the inertial sensors, single enable calls send no 0x1F command at
        // all.
        s.enableGyro(SensorRate.rate0)
        s.enableAccelerometer(SensorRate.rate0)
        s.enableMagnetometer(SensorRate.rate0)
        assertFalse(h.takeSent().hasRun(0x1F))
        // Turning the inertial sensors off sends on-flag 0 with rate 0 for all three and releases
        // them from fusion, so the next gyro enable is sent again.
        s.disableInertialSensors()
        assertTrue(h.takeSent().let { it.hasRun(0x1F, 4, 0, 0) && it.hasRun(0x1F, 6, 0, 0) && it.hasRun(0x1F, 5, 0, 0) })
        s.enableGyro(SensorRate.rate2)
        assertTrue(h.takeSent().hasRun(0x1F, 5, 1, 2))

        // The same status arrives twice with gyro (bit 5) and ambient (bit 7) on. A change is
        // reported once for each sensor that switches, so the repeat adds nothing and changes
        // keeps two entries.
        h.deliver(GlassesMessages.tinySystemStatus(80, 118, onState = (1 shl 5) or (1 shl 7)))
        h.deliver(GlassesMessages.tinySystemStatus(80, 118, onState = (1 shl 5) or (1 shl 7)))
        assertTrue(s.isEnabled(SensorType.gyro) && s.isEnabled(SensorType.ambient))
        assertFalse(s.isEnabled(SensorType.acc))
        assertEquals(setOf("gyro true", "ambient true"), changes.toSet())
        assertEquals(2, changes.size)
        assertTrue(s.isSupported(SensorType.touch) && s.isSupported(SensorType.ambient))
    }

    @Test
    fun `off the face turns the display off unless a listener takes the event`() {
        val h = ready(onState = (1 shl 10) or (1 shl 13)) // display on, on the face
        val s = h.app.sensors()
        // Bit 13 in the first status sets the starting proximity state to on the face.
        assertEquals(ProximityActionType.onFace, s.proximityState())
        h.takeSent()
        // With no listener, going off the face makes the service send the display-off run 0x1F
        // 0x0A 0x00.
        h.deliver(GlassesMessages.inputEvent(13, 0))
        assertEquals(ProximityActionType.offFace, s.proximityState())
        assertTrue(h.takeSent().hasRun(0x1F, 0x0A, 0x00))

        val seen = ArrayList<ProximityActionType>()
        val taker = object : IEvsSensorsEvents {
            // Returning true takes the event, so the service leaves the display as it is.
            override fun onProximity(proximity: ProximityActionType): Boolean { seen += proximity; return true }
        }
        s.registerSensorsEvents(taker)
        h.deliver(GlassesMessages.inputEvent(3, 1))
        assertEquals(listOf(ProximityActionType.onFace), seen)
        assertFalse(h.takeSent().hasRun(0x1F, 0x0A))
        s.unregisterSensorsEvents(taker)
        // With the taker removed, the on-face event falls back to turning the display on with 0x0A
        // 0x01.
        h.deliver(GlassesMessages.inputEvent(3, 1))
        assertTrue(h.takeSent().hasRun(0x1F, 0x0A, 0x01))
    }

    @Test
    fun `the factory calibration is requested, reassembled from chunks, saved and then taken from preferences`() {
        val prefs = PreferencesStub()
        val h = ready(ContextStub(preferences = prefs))
        val s = h.app.sensorsService
        // With no saved file in preferences, connecting asks the glasses for the factory
        // calibration with a 0x17 3 run.
        assertTrue(h.takeSent().hasRun(0x17, 3))
        // Byte i holds i*7 cut to a byte, so a chunk placed at the wrong offset would show up as
        // mismatched content.
        val file = ByteArray(300) { (it * 7).toByte() }
        // Builds a chunk of the 300-byte file that covers offsets at until end.
        fun chunk(at: Int, end: Int) = GlassesMessages.sensorCalibrationChunk(300, at, file.copyOfRange(at, end))

        h.deliver(chunk(100, 200)) // no start yet
        assertNull(s.sensorsCalibData)
        // Offset 0 starts the reassembly, and the repeated chunk at 100 then follows it in order.
        h.deliver(chunk(0, 100), chunk(100, 200))
        // 250 plus 100 bytes ends at 350, beyond the declared 300, and the buffer stays as it was.
        h.deliver(GlassesMessages.sensorCalibrationChunk(300, 250, ByteArray(100))) // past the end
        // A chunk that declares a size of 299 does not count toward the 300-byte file in progress.
        h.deliver(GlassesMessages.sensorCalibrationChunk(299, 200, ByteArray(99))) // another file size
        assertNull(s.sensorsCalibData)
        // The last 100 bytes complete the file, which the service keeps and also saves under
        // SENSOR_CALIBRATION_FILE.
        h.deliver(chunk(200, 300))
        assertArrayEquals(file, s.sensorsCalibData)
        assertArrayEquals(file, prefs.loadByteArray("SENSOR_CALIBRATION_FILE"))

        h.close()
        // Cleared so tearDown skips the harness closed here; ready() sets it again.
        sdk = null
        val again = ready(ContextStub(preferences = prefs))
        // The second connection loads the saved file from the same preferences, so no request goes
        // out.
        assertFalse(again.takeSent().hasRun(0x17, 3))
        assertArrayEquals(file, again.app.sensorsService.sensorsCalibData)
    }

    @Test
    fun `a user calibration completed in the engine is saved and handed back to it on the next connection`() {
        val prefs = PreferencesStub()
        var h = ready(ContextStub(preferences = prefs))
        // Asks for fusion and reports all three inertial sensors on, which is when the fusion stub
        // starts.
        fun startFusion() {
            h.app.sensors().enableSensorsFusion(SensorRate.rate1, false)
            h.deliver(GlassesMessages.tinySystemStatus(80, 118, onState = INERTIAL_ON))
        }
        startFusion()
        h.deliver(GlassesMessages.sensorCalibrationChunk(4, 0, "cal!".encodeToByteArray()))
        // An accelerometer sample and one magnetometer sample (id 4) reading 10, 20, 30 are not
        // yet enough to complete the user calibration.
        h.deliver(GlassesMessages.sensorSample(6, 10, z = 512), GlassesMessages.sensorSample(4, 20, 10, 20, 30))
        h.keepAlive()
        assertNull(prefs.loadString("USER_CALIBRATION_DATA_KEY1"))
        h.deliver(GlassesMessages.sensorSample(4, 30, 30, 40, 50))
        h.keepAlive()
        // The saved offsets equal the per-axis midpoints of the two magnetometer readings:
        // (10+30)/2 = 20, (20+40)/2 = 30 and (30+50)/2 = 40. The saved timestamp 30 is the second
        // reading's.
        val json = "{\"magOffset\":[20.0,30.0,40.0]}"
        assertEquals(json, prefs.loadString("USER_CALIBRATION_DATA_KEY1"))
        assertEquals(30L, prefs.loadLong("USER_CALIBRATION_DATA_TIMESTAMP_KEY1", 0))

        h.close()
        h = ready(ContextStub(preferences = prefs))
        // A new harness on the same preferences reads the saved JSON back and passes its UTF-8
        // bytes to the engine when fusion starts.
        startFusion()
        assertArrayEquals(json.encodeToByteArray(), h.context.fusion.userCalibrationData)
    }

    @Test
    fun `sensor records reach raw and calibrated listeners and ambient lux reaches onAmbient`() {
        val h = ready()
        val s = h.app.sensorsService
        val raw = ArrayList<String>()
        val calibrated = ArrayList<String>()
        val luxes = ArrayList<Float>()
        s.registerRawInertialSensorsEvents(object : IEvsRawInertialSensorsEvents {
            override fun onSensor(sType: SensorType, timestamp: Long, x: Short, y: Short, z: Short) { raw += "$sType $timestamp $x $y $z" }
        })
        s.registerInertialSensorsEvents(object : IEvsInertialSensorsEvents {
            override fun onSensor(sensorType: SensorType, timestampNs: Long, x: Float, y: Float, z: Float) { calibrated += "$sensorType $x $y $z" }
        })
        s.registerSensorsEvents(object : IEvsSensorsEvents { override fun onAmbient(lux: Float) { luxes += lux } })
        // Records are handled in order, and the type 17 record sets the upper 32 bits of the
        // timestamp for the records after it.
        h.deliver(
            GlassesMessages.sensorSample(6, 100, 1, -2, 3),
            GlassesMessages.sensorSample(17, 1), // timestamp record: high word 1
            GlassesMessages.sensorSample(5, 200, -4, 5, 6),
        )
        // The gyro timestamp is (1 shl 32) or 200 = 4294967496, while the accelerometer record
        // before the timestamp record keeps 100.
        assertEquals(listOf("acc 100 1 -2 3", "gyro ${(1L shl 32) or 200} -4 5 6"), raw)
        // Calibrated listeners receive the same axis values here, as floats.
        assertEquals(listOf("acc 1.0 -2.0 3.0", "gyro -4.0 5.0 6.0"), calibrated)
        h.deliver(GlassesMessages.ambientLux(12.5f))
        assertEquals(listOf(12.5f), luxes)
    }

    @Test
    fun `the magnetic declination for a position reaches the fusion engine when it starts and while it runs`() {
        val h = ready()
        val s = h.app.sensors()
        // Reference value from the same geomagnetic helper at the current time; the 1e-5 tolerance
        // allows for the moments differing slightly.
        fun declination(lat: Float, lon: Float) = EvsGeomagneticField(lat, lon, 0f, System.currentTimeMillis()).declinationRad
        s.enableMagneticDeclinationCorrection(51.5f, -0.1f, 0f)
        // A position set before fusion starts is not yet pushed to the engine, which still holds
        // 0.
        assertEquals(0f, h.context.fusion.declinationRad)
        s.enableSensorsFusion(SensorRate.rate1, false)
        h.deliver(GlassesMessages.tinySystemStatus(80, 118, onState = INERTIAL_ON))
        assertEquals(declination(51.5f, -0.1f), h.context.fusion.declinationRad, 1e-5f)
        // A new position while fusion runs updates the engine's declination at once.
        s.enableMagneticDeclinationCorrection(40.7f, -74f, 0f)
        assertEquals(declination(40.7f, -74f), h.context.fusion.declinationRad, 1e-5f)
    }

    @Test
    fun `requests made before READY are sent when the link becomes ready`() {
        // The harness is not connected yet, so the requests below must be held rather than sent.
        val h = SdkHarness().also { sdk = it }
        h.app.sensors().enableTouch(true)
        h.app.sensors().enableSensorsFusion(SensorRate.rate2, false)
        assertFalse(h.takeSent().hasRun(0x1F))
        h.connectReady()
        val sent = h.takeSent()
        // Once READY, the held touch request goes out at rate 0 and fusion's three sensors go out
        // at rate index 2.
        assertTrue(sent.hasRun(0x1F, 1, 1, 0) && sent.hasRun(0x1F, 5, 1, 2) && sent.hasRun(0x1F, 6, 1, 2) && sent.hasRun(0x1F, 4, 1, 2))
    }

    @Test
    fun `with the log-file options the raw, fused and ambient rows reach the system logger`() {
        val rows = ArrayList<String>()
        // Every logger row is recorded as type, tag and message joined by spaces, so the
        // assertions can look for whole rows.
        val systemLogger = object : IEvsSystemLogger {
            override fun init(type: String, headers: Array<String>) = logger(type)
            override fun logger(type: String) = object : IEvsLogger {
                override fun setDebugMode(isDebug: Boolean) {}
                override fun isDebug() = false
                override fun debug(tag: String, message: String) { rows += "$type $tag $message" }
                override fun log(tag: String, message: String) { rows += "$type $tag $message" }
                override fun error(tag: String, message: String) { rows += "$type $tag $message" }
                override fun warning(tag: String, message: String) { rows += "$type $tag $message" }
            }
            override fun terminate() {}
            override fun setDebugMode(isDebug: Boolean) {}
            override fun isDebug() = false
        }
        val h = SdkHarness().also { sdk = it }
        // Stops the app so it can be set up again with the logger and the log-file options before
        // the link comes up.
        h.app.stop()
        (h.app as IEvsSetup).setup(h.context)
        h.app.setSystemLogger(systemLogger)
        // The two options enable sensor and ambient log files, and with the ambient option the
        // ambient sensor is switched on at connection.
        h.app.startExt(hashSetOf("sensorsLogFiles", "ambientLogFiles"))
        h.connectReady()
        assertTrue(h.takeSent().hasRun(0x1F, 7, 1, 0), "ambient on for its log")

        h.deliver(GlassesMessages.sensorCalibrationChunk(4, 0, "cal!".encodeToByteArray()))
        h.deliver(GlassesMessages.sensorSample(6, 100, 1, -2, 3))
        h.deliver(GlassesMessages.ambientLux(12.5f))
        // The calibration chunk yields a calib row, and the accelerometer record yields a row of
        // timestamp and axes separated by commas.
        assertTrue("SensorRawData calib" in rows.joinToString("\n") && "SensorRawData acc 100,1,-2,3" in rows, rows.toString())
        // Fusion never started here, so the fused row for timestamp 100 carries no data and empty
        // columns.
        assertTrue("SensorFused fused 100,no data,,,,,,,," in rows, rows.toString())
        assertTrue("AMBIENT onAmbient 12.5,200.0,108" in rows, rows.toString())
    }
}
