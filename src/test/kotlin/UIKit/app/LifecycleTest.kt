/*
 * Drives the single SDK instance through an SdkHarness and checks its lifecycle: connecting, a
 * status that stops at the licence check, READY after the full handshake, and repeated or
 * out-of-order setup, start and stop calls being refused.
 */
package UIKit.app

import UIKit.interfaces.IEvsSetup
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.ContextStub
import stubs.GlassesMessages

class LifecycleTest {
    /**
     * Holds the harness so tearDown can stop the SDK; a test that stops the SDK itself clears this
     * first.
     */
    private var sdk: SdkHarness? = null

    @AfterEach
    fun tearDown() { sdk?.close() }

    @Test
    fun `connect sends the system-info request and a status ends at the licence check with a disconnect`() {
        val h = SdkHarness().also { sdk = it }
        h.app.comm().connect()
        assertTrue(h.channel.isConnected)
        assertEquals(0x17.toByte(), h.takeSent().first())

        // Only a status arrives here, with no handshake result before it, so the SDK begins auth,
        // reports an ApiKey error and drops the link.
        h.deliver(GlassesMessages.systemStatus(SdkHarness.SERIAL, 118, 80))

        assertTrue("auth:${SdkHarness.SERIAL}" in h.events)
        assertTrue(h.events.any { it.startsWith("error:ApiKey") }, h.events.toString())
        assertFalse(h.channel.isConnected)
        assertFalse(h.app.isReady())
    }

    @Test
    fun `behind the licence check the handshake result and cache status bring READY and ticks`() {
        val h = SdkHarness().also { sdk = it }.connectReady()
        assertEquals(listOf("ready"), h.events.filter { it == "ready" })

        h.keepAlive()
        assertTrue("tick" in h.events)
    }

    @Test
    fun `setup twice, start before setup and stop twice are refused`() {
        val h = SdkHarness().also { sdk = it }
        // Returns false because the harness constructor has already run setup on this same
        // instance.
        assertFalse((h.app as IEvsSetup).setup(ContextStub()))
        assertTrue(h.app.stop())
        sdk = null
        assertFalse(h.app.stop())
        assertFalse(h.app.start())
    }
}
