/*
 * Tests for the system canvas buffers, which queue system commands as opcode bytes with
 * little-endian fields and hand them over from endFrame as an IEvsDataProvider drained with
 * popToFill. The tests check the exact byte stream, the way handshake data is split over MTU-sized
 * packets, which buffer class createSystemCanvasBuffer returns for each firmware reported in the
 * system status, and how endFrame treats a deadline and reports handling to its listener.
 */
package UIKit.internal.canvas

import UIKit.app.SdkHarness
import UIKit.app.global.MTU_SIZE_TO_SEND
import UIKit.app.tech.DeviceType
import UIKit.interfaces.IEvsDataProvider
import UIKit.interfaces.IEvsDataProvider.ProviderState
import UIKit.internal.helpers.OpCode
import UIKit.internal.helpers.SlotType
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.GlassesMessages

class SystemCanvasBufferTest {
    private var sdk: SdkHarness? = null

    @AfterEach
    fun tearDown() { sdk?.close() }

    /**
     * Drains the provider into packets of at most mtu bytes and stops at the first popToFill that
     * returns 0, so the list holds everything the frame would send.
     */
    private fun IEvsDataProvider.packets(mtu: Int) = generateSequence {
        val packet = ByteArray(mtu)
        popToFill(packet, 0).takeIf { it > 0 }?.let { packet.copyOf(it) }
    }.toList()

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun `system commands are written with their opcodes and little-endian fields`() {
        val b = SystemCanvasBuffer118()
        b.enableDevice(DeviceType.acc, true, 50); b.shutdown()
        // The value 256 is refused and writes nothing, so only the 200 setting shows up in the
        // expected bytes.
        assertFalse(b.setBrightness(256)); b.setBrightness(200)
        b.requestTinySystemInfo(); b.requestSystemInfo(); b.requestPowerInfo(); b.requestEtiInfo(); b.requestSensorsCalibrationData()
        b.setTickRate(480, 60); b.setSessionParams(10f, 20f)
        b.requestCacheInfo(SlotType.font, -1); b.requestToClearCacheInfo(SlotType.image, -1)
        // The base SystemCanvasBuffer refuses session parameters, whereas SystemCanvasBuffer118
        // writes them as the 0x1B command.
        assertFalse(SystemCanvasBuffer().setSessionParams(10f, 20f))

        // The expected bytes follow the call order: setTickRate writes 480 as 0xE0 1 and 60 as 60
        // 0, two bytes each with the low byte first, and a slot index of -1 becomes the byte 0xFF.
        assertArrayEquals(bytes(
            0x1F, 6, 1, 50, 0x1F, 11, 0, 0, 0x1F, 10, 2, 200,
            0x17, 5, 0x17, 1, 0x17, 4, 0x17, 2, 0x17, 3,
            0x14, 0xE0, 1, 60, 0, 0x1B, 0, 20, 40,
            0x16, 2, 0xFF, 0x16, 0x11, 0xFF,
        ), b.endFrame().packets(1000).single())
    }

    @Test
    fun `the handshake is split into chunks that each fill one MTU-sized packet`() {
        val mtu = MTU_SIZE_TO_SEND
        // Each packet carries an 11-byte header, so a chunk holds mtu - 11 data bytes; two full
        // chunks plus 5 bytes leave a last packet of 11 + 5 = 16 bytes.
        val data = ByteArray(2 * (mtu - 11) + 5) { it.toByte() }
        val packets = SystemCanvasBuffer().apply { auth(0x01020304, data) }.endFrame().packets(mtu)

        assertEquals(listOf(mtu, mtu, 16), packets.map { it.size })
        packets.forEachIndexed { i, p ->
            val offset = i * (mtu - 11)
            // The header holds the opcode, the Int 0x01020304 with its low byte first, the chunk's
            // offset into the data, the chunk's length, and the total data length, each as two
            // bytes with the low byte first.
            assertArrayEquals(bytes(OpCode.handshake.rawValue.toInt(), 4, 3, 2, 1, offset and 0xFF, offset shr 8, p.size - 11, 0, data.size and 0xFF, data.size shr 8), p.copyOf(11))
        }
        // With the headers removed, the chunks joined in order must give back the original data.
        assertArrayEquals(data, packets.flatMap { it.drop(11) }.toByteArray())
    }

    @Test
    fun `the system buffer class follows the firmware in the system status`() {
        val h = SdkHarness().also { sdk = it }
        // Before any system status has arrived, the factory returns the base class.
        assertEquals(SystemCanvasBuffer::class, createSystemCanvasBuffer("t")::class)
        h.app.comm().connect()
        h.deliver(GlassesMessages.commandResult(OpCode.handshake.rawValue))
        // Firmware 104 and firmware 117 both map to SystemCanvasBuffer104; the class is checked
        // again after each status is delivered.
        for ((fw, type) in listOf(103 to SystemCanvasBuffer::class, 104 to SystemCanvasBuffer104::class,
                117 to SystemCanvasBuffer104::class, 118 to SystemCanvasBuffer118::class)) {
            h.deliver(GlassesMessages.systemStatus(SdkHarness.SERIAL, fw, 80))
            assertEquals(type, createSystemCanvasBuffer("t")::class, "fw $fw")
        }
    }

    @Test
    fun `endFrame hands the commands over once, drops them past the deadline and reports handling`() {
        SdkHarness().also { sdk = it }
        val b = SystemCanvasBuffer()
        val states = ArrayList<ProviderState>()
        b.setHandledListener { states.add(it) }

        // The frame began a second ago and the deadline is 500 ms, so endFrame drops the queued
        // command and hands over no data.
        b.startFrame(System.currentTimeMillis() - 1_000)
        b.requestSystemInfo()
        assertFalse(b.endFrame(500).hasData())

        b.startFrame(System.currentTimeMillis())
        b.requestSystemInfo()
        val frame = b.endFrame(60_000)
        // The single requestSystemInfo command is two bytes, 0x17 and its argument, as in the
        // first test.
        assertEquals(2, frame.size())
        // The first endFrame took the commands, so a second call right after it has nothing to
        // hand over.
        assertFalse(b.endFrame().hasData())
        assertTrue(frame.shouldHandleAsync())
        // handled passes the state on to the listener given to setHandledListener.
        frame.handled(ProviderState.Sent)
        assertEquals(listOf(ProviderState.Sent), states)
    }
}
