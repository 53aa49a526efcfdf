/*
 * Integration tests of the SDK add-ons, each run through an SdkHarness brought to the ready state.
 * They cover the developer add-on's debug layout, borders and debug log level, the add-ons
 * registered at setup, and a technician service whose gated calls do nothing in this build. Frames
 * are drawn with frame() and searched for color commands, and settings are checked to survive by
 * closing the harness and starting a new one on the same PreferencesStub. The sdk field holds the
 * current harness so tearDown closes it even when an assertion fails.
 */
package UIKit.internal.services

import UIKit.addons.EVS_ADDON_CONTROLLER
import UIKit.addons.EVS_ADDON_DEVELOPER
import UIKit.addons.EVS_ADDON_NOTIFICATION
import UIKit.addons.EVS_ADDON_TECH
import UIKit.addons.IEvsDeveloperService
import UIKit.app.SdkHarness
import UIKit.app.interfaces.IEvsLogger
import UIKit.app.interfaces.IEvsSystemLogger
import UIKit.app.tech.DeviceType
import UIKit.app.tech.RttInfo
import UIKit.app.tech.SensorCalibrationDataType
import UIKit.interfaces.IEvsNotificationEvents
import UIKit.interfaces.IEvsNotificationsService
import UIKit.interfaces.IEvsTechnicianEvents
import UIKit.internal.helpers.GlassesErrorCode
import UIKit.internal.helpers.OpCode
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.ContextStub
import stubs.GlassesMessages
import stubs.PreferencesStub

class AddonsTest {
    private var sdk: SdkHarness? = null

    @AfterEach
    fun tearDown() { sdk?.close() }

    /**
     * Bit 10, passed as onState to connectReady in ready().
     */
    private val displayOn = 1 shl 10
    /**
     * A 0x09 command followed by color bytes; going by the assertions, white marks the debug
     * layout outlines and green marks the borders.
     */
    private val whiteColor = byteArrayOf(0x09, -1, -1, -1, 0)
    private val greenColor = byteArrayOf(0x09, 0, -1, 0, 0)

    /**
     * The context is built on the given preferences by default, so passing the same prefs twice
     * restarts the SDK on the stored settings.
     */
    private fun ready(prefs: PreferencesStub = PreferencesStub(), context: ContextStub = ContextStub(preferences = prefs)) =
        SdkHarness(context).also {
            // Stored before connecting, so tearDown still closes the harness if connectReady
            // throws.
            sdk = it
            // the default screen outlives a harness: never tick before the last frame it drew
            it.now = it.app.screens().getTopmostScreen().renderController.lastRenderTs
        }.connectReady(onState = displayOn)

    /**
     * Tests whether cmd occurs at any offset; if cmd is longer than the array the range is empty
     * and the result is false.
     */
    private fun ByteArray.has(cmd: ByteArray) = (0..size - cmd.size).any { i -> cmd.indices.all { this[i + it] == cmd[it] } }

    /** The frame drawn on the next tick, stamped on the platform clock that also times frame building. */
    private fun SdkHarness.frame(): ByteArray { takeSent(); now = maxOf(now, System.currentTimeMillis()); keepAlive(300); return takeSent() }

    /**
     * The cast throws if that add-on is absent or of another type.
     */
    private val SdkHarness.developer get() = app.getAddOn(EVS_ADDON_DEVELOPER) as IEvsDeveloperService

    @Test
    fun `debug layout from the developer add-on outlines the next frame and survives a restart through preferences`() {
        val prefs = PreferencesStub()
        var h = ready(prefs)
        // With the flag off, the frame has no white color command.
        assertFalse(h.frame().has(whiteColor))
        h.developer.isDebugLayout = true
        assertTrue(h.frame().has(whiteColor))
        h.close()

        // The new harness on the same prefs has to read the flag back at setup.
        h = ready(prefs)
        assertTrue(h.developer.isDebugLayout)
        assertTrue(h.frame().has(whiteColor))
        h.developer.isDebugLayout = false
    }

    @Test
    fun `borders and the debug log level are persisted and reach the frame and both loggers`() {
        val prefs = PreferencesStub()
        var h = ready(prefs)
        val modes = ArrayList<String>()
        // Each stub logger records its setDebugMode calls under a prefix, so the order of calls
        // across the two loggers can be checked.
        val logger = object : IEvsLogger {
            override fun setDebugMode(isDebug: Boolean) { modes += "log:$isDebug" }
            override fun isDebug() = false
            override fun debug(tag: String, message: String) {}
            override fun log(tag: String, message: String) {}
            override fun error(tag: String, message: String) {}
            override fun warning(tag: String, message: String) {}
        }
        val systemLogger = object : IEvsSystemLogger {
            override fun init(type: String, headers: Array<String>) = null
            override fun logger(type: String) = null
            override fun terminate() {}
            override fun setDebugMode(isDebug: Boolean) { modes += "sys:$isDebug" }
            override fun isDebug() = false
        }
        // Setting a logger pushes the current debug mode to it at once, which gives "log:false"
        // and "sys:false" before isDebugLogLevel pushes true to both.
        h.app.setLogger(logger)
        h.app.setSystemLogger(systemLogger)
        h.developer.setShowBorders(true)
        assertTrue(h.frame().has(greenColor))
        h.developer.isDebugLogLevel = true
        assertEquals(listOf("log:false", "sys:false", "log:true", "sys:true"), modes)
        h.app.setSystemLogger(null)
        h.close()

        h = ready(prefs)
        assertTrue(h.developer.isShowBordersActive())
        modes.clear()
        h.app.setLogger(logger)
        // After the restart, the stored debug level reaches a newly set logger at once as true,
        // and only the logger hears it because no system logger is set.
        assertEquals(listOf("log:true"), modes)
        h.developer.setShowBorders(false)
        h.developer.isDebugLogLevel = false
    }

    @Test
    fun `setup registers the context's notification service, the controller and the developer, not the technician`() {
        // The context's notification service is registered as it is, so getAddOn returns that same
        // instance.
        val phone = object : IEvsNotificationsService {
            override fun enable() = true
            override fun disable() = true
            override val isEnabled = true
            override fun register(notificationListener: IEvsNotificationEvents) {}
            override fun unregister(notificationListener: IEvsNotificationEvents) {}
            override val addOnName = "phone"
        }
        val context = ContextStub(notifications = phone)
        val h = SdkHarness(context).also { sdk = it }
        assertSame(phone, h.app.getAddOn(EVS_ADDON_NOTIFICATION))
        assertSame(context.controller, h.app.getAddOn(EVS_ADDON_CONTROLLER))
        assertTrue(h.app.getAddOn(EVS_ADDON_DEVELOPER) is IEvsDeveloperService)
        assertNull(h.app.getAddOn(EVS_ADDON_TECH))
        h.close()
        sdk = SdkHarness()
        // A context without a notification service leaves nothing registered under that name.
        assertNull(sdk!!.app.getAddOn(EVS_ADDON_NOTIFICATION))
    }

    @Test
    fun `the technician's gated calls do nothing in the formal build, the ungated ones work`() {
        val h = ready()
        val tech = h.app.technician
        val heard = ArrayList<String>()
        tech.registerAppExtEvents(object : IEvsTechnicianEvents {
            override fun onResourceCrcError() { heard += "crc" }
        })
        // Clears what has been sent so far, so the zero size below counts only the gated calls.
        h.takeSent()
        tech.requestSystemInfo()
        tech.requestEtiInfo()
        tech.requestSensorsCalibrationData(SensorCalibrationDataType.inertial)
        tech.setTickRate(20, 30)
        tech.execTest(true, "power", null)
        assertEquals(0, h.takeSent().size)
        // The gated getters return null or false rather than data.
        assertNull(tech.getSystemStatusData())
        assertFalse(tech.isDeviceEnabled(DeviceType.display))
        assertFalse(h.app.testsHandler.isTestRunning("power"))

        assertTrue(tech.runCommand("clearCache"))
        // clearCache is not gated: it sends two 0x16 commands, with sub-bytes 0x11 and 0x12 and a
        // slot byte of 0xFF, while reboot is refused.
        assertArrayEquals(byteArrayOf(0x16, 0x11, -1, 0x16, 0x12, -1), h.takeSent())
        assertFalse(tech.runCommand("reboot"))

        // ETI with sticky bits CPU2_HANDSHAKE, PACKET_DECODE, DISPLAY_PROBE and ASSERT_FAILED
        val eti = ByteArray(53).also { it[0] = 0x06; it[25] = 0x21; it[26] = 0x04; it[27] = 0x01 }
        // Four sticky bits are set, but checkBit reports only two of them.
        h.deliver(eti)
        assertEquals(listOf("CPU2_HANDSHAKE", "DISPLAY_PROBE"), tech.checkBit().toList())

        val rtts = ArrayList<RttInfo>()
        // rttMeasureDrawOnce arms one measurement, and invalidateNextDraw forces a frame, which
        // must then contain a 0x1A command with 1 two bytes later and at least 18 bytes from its
        // start.
        tech.rttMeasureDrawOnce { rtts += it }
        h.app.screenService.invalidateNextDraw()
        val frame = h.frame()
        assertTrue(frame.indices.any { it + 18 < frame.size && frame[it] == 0x1A.toByte() && frame[it + 2] == 1.toByte() })
        // Two 19-byte 0x1A replies arrive, but the callback runs only once.
        h.deliver(ByteArray(19).also { it[0] = 0x1A })
        h.deliver(ByteArray(19).also { it[0] = 0x1A })
        assertEquals(1, rtts.size)

        // A loadImage result carrying crc_err is delivered to see whether the technician listener
        // hears it.
        h.deliver(GlassesMessages.commandResult(OpCode.loadImage.rawValue, GlassesErrorCode.crc_err.rawValue))
        assertEquals(emptyList<String>(), heard) // registration is gated too
    }
}
