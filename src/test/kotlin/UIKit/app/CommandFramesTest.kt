/*
 * Checks how queued commands are grouped into outgoing frames. Handling one inbound message can
 * queue commands of several priorities, and they are sent together after it as one frame per
 * priority. Before READY, only commands queued with force leave at once, and the end-of-tick flush
 * sends what was queued inside the tick.
 */
package UIKit.app

import UIKit.interfaces.SendPriority
import UIKit.internal.helpers.OpCode
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import stubs.GlassesMessages

class CommandFramesTest {
    private var sdk: SdkHarness? = null

    @AfterEach
    fun tearDown() { sdk?.close() }

    @Test
    fun `commands queued while handling one message leave after it as one frame per priority`() {
        // Bit 8 of the on-state marks the charger as connected.
        val charger = 1 shl 8
        val h = SdkHarness().also { sdk = it }.connectReady(onState = charger)
        // Discards the connect and handshake frames so only the frames caused by the next message
        // are seen.
        h.takeSent()

        // the charger is lost: the display is turned on and the status is asked for again
        h.deliver(GlassesMessages.inputEvent(8, 0))

        val sent = h.channel.sent
        assertEquals(listOf(SendPriority.Critical, SendPriority.High), sent.map { it.first })
        // The enableDevice command carries one more byte after these three, giving a 4-byte frame.
        assertArrayEquals(byteArrayOf(OpCode.enableDevice.rawValue, 10, 1), sent[0].second.copyOf(3))
        assertEquals(4, sent[0].second.size)
        assertArrayEquals(byteArrayOf(OpCode.systemInfo.rawValue, 1), sent[1].second)
    }

    @Test
    fun `before READY only forced commands leave, and the end-of-tick flush forces what the handshake queued`() {
        val h = SdkHarness().also { sdk = it }
        h.app.comm().connect()
        assertArrayEquals(byteArrayOf(0x17, 0x01), h.takeSent())

        h.app.addToCanvasSendIfNeeded(SendPriority.High) { it.setBrightness(5) }
        // An unforced command before READY sends nothing.
        assertEquals(0, h.takeSent().size)
        h.app.addToCanvasSendIfNeeded(SendPriority.High, force = true) { it.requestTinySystemInfo() }
        assertArrayEquals(byteArrayOf(0x17, 0x05), h.takeSent())

        // the handshake's result asks for both cache tables, unforced, inside the tick
        h.deliver(GlassesMessages.commandResult(OpCode.handshake.rawValue), GlassesMessages.systemStatus(SdkHarness.SERIAL, 118, 80))
        h.takeSent()
        h.deliver(GlassesMessages.commandResult(OpCode.handshake.rawValue))
        assertEquals(listOf(SendPriority.High), h.channel.sent.map { it.first })
        assertArrayEquals(byteArrayOf(0x16, 1, -1, 0x16, 2, -1), h.takeSent())
    }
}
