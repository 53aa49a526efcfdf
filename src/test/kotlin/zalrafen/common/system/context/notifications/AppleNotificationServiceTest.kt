/*
 * Feeds ANCS payloads and connection events straight into an AppleNotificationService, with a
 * harness providing a ready link and recording the bytes the service sends. enabled() keeps the
 * order the service needs: link ready, enable(), then a status with bit 15 passed on through
 * onNewSystemStatus, after which payloads become notifications. JUnit creates a new test instance
 * for each test, so the service and got start empty every time.
 */
package zalrafen.common.system.context.notifications

import UIKit.app.SdkHarness
import UIKit.interfaces.EvsPhoneNotification
import UIKit.interfaces.IEvsNotificationEvents
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.GlassesMessages

class AppleNotificationServiceTest {
    private var sdk: SdkHarness? = null
    private val got = ArrayList<EvsPhoneNotification>()
    /**
     * A single listener, registered at construction, collects every notification the service hands
     * out.
     */
    private val ans = AppleNotificationService().apply {
        register(object : IEvsNotificationEvents {
            override fun onNewNotification(notification: EvsPhoneNotification) { got += notification }
        })
    }

    @AfterEach
    fun tearDown() { sdk?.close() }

    /** One ANCS field: id, length, a spare byte, then the UTF-8 text. */
    private fun field(id: Int, text: String) = text.encodeToByteArray().let { byteArrayOf(id.toByte(), it.size.toByte(), 0) + it }

    /** Ready glasses, then enable() and the status with the ANCS device bit that confirms it. */
    private fun enabled(): SdkHarness {
        // The clock starts at platform time, the base the tests also use for their onSystemTick
        // timestamps.
        val h = SdkHarness().also { sdk = it; it.now = System.currentTimeMillis() }.connectReady()
        assertTrue(ans.enable())
        h.deliver(GlassesMessages.systemStatus(SdkHarness.SERIAL, 118, 80, onState = 1 shl 15))
        ans.onNewSystemStatus(h.now)
        return h
    }

    @Test
    fun `an ANCS payload becomes a phone notification for a listener, fields taken by position`() {
        enabled()
        assertEquals(ANCState.Enabled, ans.state)
        // Field ids 0, 1, 3 and 2 fill app name, title, message and subtitle in whatever order
        // they come. Id 5 maps to none of the checked fields.
        ans.handleAppleNotification(field(0, "Mail") + field(1, "Dana") + field(3, "Lunch at 1?") + field(2, "Re: plans") + field(5, "x"))
        val n = got.single()
        assertEquals(listOf("Mail", "Dana", "Lunch at 1?", "Re: plans"), listOf(n.appName, n.title, n.message, n.subTitle))
    }

    @Test
    fun `truncated payloads keep the fields read before the cut`() {
        enabled()
        // copyOf(5) keeps the title's three header bytes and only "Da" of its four declared bytes,
        // so the title comes out empty.
        ans.handleAppleNotification(field(0, "Mail") + field(1, "Dana").copyOf(5))
        // A header cut after the id and length, before the spare byte, also leaves the title empty
        // while the app name is kept.
        ans.handleAppleNotification(field(0, "Chat") + byteArrayOf(1, 4))
        assertEquals(listOf("Mail" to "", "Chat" to ""), got.map { it.appName to it.title })
    }

    @Test
    fun `enable waits for the status, is not repeated, and resets after 10 s or a disconnect`() {
        assertFalse(ans.enable()) // not ready
        val h = SdkHarness().also { sdk = it; it.now = System.currentTimeMillis() }.connectReady()
        h.takeSent()
        assertTrue(ans.enable())
        // enable() returns true only once the link is ready, and a first call sends these two
        // runs.
        assertArrayEquals(byteArrayOf(0x1F, 15, 1, 0, 0x17, 0x05), h.takeSent()) // enable ANCS, ask tiny status
        // While Enabling, a second enable() and a disable() both return false, and payloads are
        // dropped until the status confirms.
        assertFalse(ans.enable())
        assertFalse(ans.disable())
        ans.handleAppleNotification(field(0, "Mail"))
        assertTrue(got.isEmpty())
        ans.onSystemTick(System.currentTimeMillis() + 9_000)
        assertEquals(ANCState.Enabling, ans.state)
        // After more than 10 s with no confirming status the service returns to Disabled; at 9 s
        // it was still waiting.
        ans.onSystemTick(System.currentTimeMillis() + 10_100)
        assertEquals(ANCState.Disabled, ans.state)

        assertTrue(ans.enable())
        h.deliver(GlassesMessages.systemStatus(SdkHarness.SERIAL, 118, 80, onState = 1 shl 15))
        ans.onNewSystemStatus(h.now)
        h.takeSent()
        assertTrue(ans.disable())
        assertArrayEquals(byteArrayOf(0x1F, 15, 0, 0, 0x17, 0x05), h.takeSent())
        assertTrue(ans.enable())
        // A disconnect clears the enabled state without any status.
        ans.onDisconnected()
        assertFalse(ans.isEnabled)
    }
}
