/*
 * Covers the SDK lifecycle and the connection as seen through SdkHarness and ContextStub. Setup
 * and start read add-ons, options and stored preferences into process-wide globals, which tearDown
 * puts back for the next test. The connection tests drop the link, toggle the adapter and change
 * the device id, then check callbacks and stored values. The status and watchdog tests feed
 * glasses messages and move the harness clock, then count the status requests that each reconnect
 * sends.
 */
package UIKit.app

import UIKit.app.global.glassesBrightness
import UIKit.app.global.isDebugLogLevel
import UIKit.app.global.isShowBorders
import UIKit.app.global.renderingCenterX
import UIKit.app.interfaces.IEvsLogger
import UIKit.app.interfaces.IEvsSystemLogger
import UIKit.interfaces.IEvsNotificationEvents
import UIKit.interfaces.IEvsNotificationsService
import UIKit.internal.helpers.OpCode
import UIKit.services.IEvsCommunicationEvents
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.ContextStub
import stubs.GlassesMessages
import stubs.GlassesMessages.commandResult
import stubs.GlassesMessages.systemStatus

/** Lifecycle rules, the connection, the system status and the handshake watchdog. */
class ConnectionTest {
    /**
     * Kept in a field so tearDown closes it even after a failed assertion; tests that close it
     * early set it to null.
     */
    private var sdk: SdkHarness? = null
    private val serial = SdkHarness.SERIAL

    @AfterEach
    fun tearDown() {
        sdk?.close()
        // start leaves these process-wide settings as the options and preferences made them
        SDK.ZIP_SUPPORT = true
        renderingCenterX = 320f
        isShowBorders = false
        isDebugLogLevel = false
    }

    /**
     * Counts frames whose first byte is the systemInfo opcode, one per connect or reconnect in
     * these tests.
     */
    private fun SdkHarness.systemInfoRequests() = channel.sent.count { it.second[0] == OpCode.systemInfo.rawValue }

    @Test
    fun `setup registers the add-ons and startExt reads the stored settings and the options`() {
        val notifications = object : IEvsNotificationsService {
            override val addOnName = "notifications"
            override fun enable() = true
            override fun disable() = true
            override val isEnabled = true
            override fun register(notificationListener: IEvsNotificationEvents) {}
            override fun unregister(notificationListener: IEvsNotificationEvents) {}
        }
        val context = ContextStub(notifications = notifications)
        context.preferences.brightness = 120
        context.preferences.renderingCenterX = 300f
        context.preferences.setShowBorders(true)
        context.preferences.saveBool("debugLogLevel", true)
        // Both options are passed to start; disableZlib switches SDK.ZIP_SUPPORT off and
        // proximityOff keeps the proximity sensor disabled.
        val h = SdkHarness(context, hashSetOf("proximityOff", "disableZlib")).also { sdk = it }

        assertSame(context.controller, h.app.getAddOn("EVS_ADDON_CONTROLLER"))
        assertSame(notifications, h.app.getAddOn("EVS_ADDON_NOTIFICATION"))
        assertEquals(120f, glassesBrightness)
        assertEquals(300f, renderingCenterX)
        assertTrue(isShowBorders && isDebugLogLevel)
        assertTrue(h.app.hasOption("proximityOff"))
        assertFalse(SDK.ZIP_SUPPORT)
        assertTrue(h.log.any { "enableSensor proximity: needToEnable=false" in it }, h.log.toString())

        val sysLog = ArrayList<String>()
        h.app.setSystemLogger(object : IEvsSystemLogger {
            override fun init(type: String, headers: Array<String>): IEvsLogger? { sysLog += "init:$type"; return null }
            override fun logger(type: String): IEvsLogger? = null
            override fun terminate() {}
            override fun setDebugMode(isDebug: Boolean) { sysLog += "debug:$isDebug" }
            override fun isDebug() = false
        })
        // Setting the system logger initialises its SYS log and applies the stored debugLogLevel.
        assertEquals(listOf("init:SYS", "debug:true"), sysLog)

        // stop terminates the context; a plain start after a new setup keeps no earlier option
        h.close(); sdk = null
        assertTrue(context.terminated)
        val again = SdkHarness().also { sdk = it }
        // A new harness on a fresh context starts without the earlier options.
        assertFalse(again.app.hasOption("proximityOff"))
    }

    @Test
    fun `stop lets go of the channel so the same context can be set up again`() {
        val context = ContextStub()
        SdkHarness(context).close()
        val h = SdkHarness(context).also { sdk = it }
        h.app.comm().connect()
        // Exactly one status request shows that the second setup got a working channel.
        assertEquals(1, h.systemInfoRequests())
    }

    @Test
    fun `a dropped link reconnects while connect was asked for, an explicit disconnect does not, adapter off remembers`() {
        val h = SdkHarness().also { sdk = it }
        val commEvents = ArrayList<String>()
        h.app.comm().registerCommunicationEvents(object : IEvsCommunicationEvents {
            override fun onConnecting() { commEvents += "connecting" }
            override fun onConnected() { commEvents += "connected" }
            override fun onDisconnected() { commEvents += "disconnected" }
            override fun onAdapterStateChanged(isEnabled: Boolean) { commEvents += "adapter:$isEnabled" }
        })
        assertTrue(h.app.comm().connect())
        assertTrue(h.app.comm().isConnected())
        assertEquals(UIKit.app.global.MTU_SIZE_TO_SEND, h.app.comm().getMtu())

        h.channel.disconnect() // the link drops
        assertTrue(h.app.comm().isConnected())
        // The drop is followed at once by a reconnect because connect had been asked for, so a
        // second status request goes out.
        assertEquals(listOf("connecting", "connected", "disconnected", "connecting", "connected"), commEvents)
        assertEquals(2, h.systemInfoRequests())

        assertTrue(h.app.comm().disconnect())
        assertFalse(h.app.comm().isConnected() || h.app.comm().wasConnectRequested())
        // An explicit disconnect clears the request and the MTU reads 0.
        assertEquals(0, h.app.comm().getMtu())

        h.channel.isAdapterEnabled = false
        // With the adapter off, connect returns false but keeps the request, and turning the
        // adapter back on connects.
        assertFalse(h.app.comm().connect())
        assertTrue(h.app.comm().wasConnectRequested())
        h.channel.isAdapterEnabled = true
        assertTrue(h.app.comm().isConnected())
    }

    @Test
    fun `setDeviceInfo is kept and a new glasses id forgets the last glasses`() {
        val h = SdkHarness().also { sdk = it }
        h.app.comm().setDeviceInfo("AA", "Glasses")
        h.connectReady()
        assertEquals(serial, h.context.preferences.loadString("EVS_LAST_SERIAL"))

        h.app.comm().setDeviceInfo("AA", "Glasses")
        assertEquals(serial, h.context.preferences.loadString("EVS_LAST_SERIAL"))
        h.app.comm().setDeviceInfo("BB", "Other")
        // A different device id clears the stored serial and is saved and passed to the channel.
        assertEquals("", h.context.preferences.loadString("EVS_LAST_SERIAL"))
        assertEquals("BB", h.context.preferences.configuredGlassesDeviceId)
        assertEquals("BB", h.channel.deviceId)
    }

    @Test
    fun `system status is read at each firmware length, BIT flags add up, bad ones are skipped or refused`() {
        val h = SdkHarness().also { sdk = it }
        for (fw in listOf(100, 105, 118)) {
            h.app.comm().connect()
            h.deliver(commandResult(OpCode.handshake.rawValue))
            // Three different message lengths are read from one buffer; the bit values 4 and 1
            // accumulate to 5, the battery takes the last value of 60, and the keep-alive records
            // frame 7 as acknowledged.
            h.deliver(systemStatus(serial, fw, 50, bit = 4), systemStatus(serial, fw, 60, bit = 1), GlassesMessages.keepAlive(7))
            val status = h.app.systemStatusData!!
            assertEquals(listOf(fw, 60, 5), listOf(status.fw_version, status.batteryPercent, status.bit.toInt()))
            assertEquals(7, UIKit.app.global.lastGlassesAckFrameRenderedId)

            // A status with glassesType 99 is refused, so the battery stays at 60.
            h.deliver(systemStatus(serial, fw, 10, glassesType = 99))
            assertEquals(60, h.app.systemStatusData!!.batteryPercent)
            h.app.comm().disconnect()
        }
        h.app.comm().connect()
        // An apiVersion of 119 raises error:OldSDK and closes the link.
        h.deliver(systemStatus(serial, 118, 50, apiVersion = 119))
        assertTrue("error:OldSDK" in h.events)
        assertFalse(h.channel.isConnected)
    }

    @Test
    fun `the watchdog reconnects when the cache or the status does not come, five times at most, then gives up`() {
        val h = SdkHarness().also { sdk = it }
        // Fixes the clock so advanceMs alone decides how much time each keep-alive covers.
        h.now = System.currentTimeMillis()
        h.app.comm().connect()
        h.deliver(commandResult(OpCode.handshake.rawValue), systemStatus(serial, 118, 80))
        h.keepAlive(advanceMs = 1000)
        assertEquals(1, h.systemInfoRequests())
        // 3000 ms after the handshake with no cache answer, the watchdog reconnects, sending a
        // second status request.
        h.keepAlive(advanceMs = 2000) // past the cache timeout
        assertEquals(2, h.systemInfoRequests())
        assertTrue(h.channel.isConnected)

        h.app.comm().disconnect()
        h.channel.sent.clear()
        h.app.comm().connect()
        // Each round triggers one reconnect, so five rounds plus the first connect give six
        // requests.
        repeat(5) {
            h.keepAlive(advanceMs = 100) // within 500 ms of the last reconnect
            h.keepAlive(advanceMs = 2000)
        }
        assertEquals(6, h.systemInfoRequests())
        assertTrue(h.channel.isConnected)
        assertFalse("error:SyncError" in h.events)

        // The sixth timeout gives up with SyncError and drops the link instead of reconnecting.
        h.keepAlive(advanceMs = 100)
        assertEquals(listOf("error:SyncError"), h.events.filter { it.startsWith("error") })
        assertFalse(h.channel.isConnected)
    }
}
