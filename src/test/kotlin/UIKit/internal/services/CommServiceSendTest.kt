/*
 * Tests two link behaviours of the SDK through SdkHarness, whose settable clock `now` and captured
 * `channel.sent` stand for time and the wire. One test checks that an idle READY link sends a
 * Critical alive frame after a delay that depends on the firmware. The other checks that a
 * reported MTU sizes the handshake chunks and sets the tick and connection intervals for each
 * render rate. Each harness is kept in `sdk` so tearDown still closes it when an assertion fails.
 */
package UIKit.internal.services

import UIKit.app.Screen.ScreenRenderRate
import UIKit.app.SdkHarness
import UIKit.app.global.MTU_SIZE_TO_SEND
import UIKit.interfaces.SendPriority
import UIKit.internal.canvas.createSystemCanvasBuffer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CommServiceSendTest {
    private var sdk: SdkHarness? = null

    @AfterEach
    fun tearDown() { sdk?.close() }

    /** A power-info message: the SDK only logs it, so it queues nothing. */
    private val powerInfo = byteArrayOf(0x07) + ByteArray(12)

    @Test
    fun `after READY an idle link gets an alive frame, after 4 s on newer firmware and 30 s on older`() {
        // Each triple holds the firmware, its idle limit and the expected scale byte. Firmware 118
        // is checked at 2 s (nothing sent) and 6 s (alive frame); firmware 107 is checked at 28 s
        // and 32 s.
        for ((fw, idleMs, scaled) in listOf(Triple(118, 4_000L, 2.toByte()), Triple(107, 30_000L, 1.toByte()))) {
            val h = SdkHarness().also { sdk = it }.connectReady(fwVersion = fw)
            h.takeSent()
            h.now = System.currentTimeMillis() + idleMs - 2_000
            // With advanceMs = 0, the SDK processes the message at exactly the clock set above.
            h.deliver(powerInfo, advanceMs = 0)
            assertEquals(0, h.channel.sent.size)
            h.now = System.currentTimeMillis() + idleMs + 2_000
            h.deliver(powerInfo, advanceMs = 0)
            assertEquals(listOf(SendPriority.Critical), h.channel.sent.map { it.first })
            // a 1x1 clear at the origin, in the firmware's pixel scale
            assertArrayEquals(byteArrayOf(0x03, 0, 0, 0, 0, scaled, scaled), h.takeSent())
            h.close()
            // Cleared so that tearDown does not close this harness a second time.
            sdk = null
        }
    }

    @Test
    fun `an MTU change sizes the handshake chunks, and a slow channel gets its own rates`() {
        val h = SdkHarness().also { sdk = it }
        try {
            assertEquals(0, h.app.comm().getMtu())
            h.app.comm().connect()
            h.channel.reportMtu(100)
            assertEquals(100, h.app.comm().getMtu())
            val frame = createSystemCanvasBuffer("t").apply { auth(1, ByteArray(100)) }.endFrame()
            assertEquals(100 + 2 * 11, frame.size())
            assertEquals(100, frame.popToFill(ByteArray(100), 0))
        } finally {
            // MTU_SIZE_TO_SEND is a global that outlives the harness, so it is set back to 150
            // even if an assertion above fails.
            MTU_SIZE_TO_SEND = 150
        }
        val comm = h.app.commService
        // The expected lists follow the declaration order of ScreenRenderRate.
        assertEquals(listOf(480, 180, 60, 30, 30, 30), ScreenRenderRate.values().map { comm.getTickRateFor(it) })
        assertEquals(listOf(60, 30, 30, 30, 30, 30), ScreenRenderRate.values().map { comm.getConnIntervalFor(it) })
        assertEquals(15_000, comm.getBulkSendTimeout())
    }
}
