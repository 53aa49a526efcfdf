/*
 * Feeds raw glasses messages into the SDK through SdkHarness and checks what reaches the
 * listeners, the logs and the status the SDK keeps. Several messages can share one buffer and are
 * read in order, each by its own length and layout, while an unknown opcode or a message cut short
 * stops the rest of the buffer. On-off states reach the glasses listener only when they change,
 * whether they come from input events or from a status that differs from the last one.
 */
package UIKit.app

import UIKit.app.data.PowerButtonAction
import UIKit.app.data.TouchDirection
import UIKit.app.global.lastGlassesAckFrameRenderedId
import UIKit.app.tech.InputType
import UIKit.app.tech.RttInfo
import UIKit.internal.helpers.OpCode
import UIKit.services.IEvsGlassesEvents
import UIKit.services.IEvsSensorsEvents
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.GlassesMessages
import stubs.GlassesMessages.inputEvent

class InboundMessagesTest {
    private var sdk: SdkHarness? = null
    /**
     * Every glasses callback appends here in arrival order, so tests compare whole sequences.
     */
    private val seen = ArrayList<String>()

    @AfterEach
    fun tearDown() { sdk?.close() }

    private fun listen(h: SdkHarness): SdkHarness {
        h.app.glasses().registerGlassesEvents(object : IEvsGlassesEvents {
            override fun onTouch(touch: TouchDirection) { seen.add("touch:$touch") }
            override fun onPowerButton(action: PowerButtonAction) { seen.add("power:$action") }
            override fun onChargerStateChanged(isChargerConnected: Boolean) { seen.add("charger:$isChargerConnected") }
            override fun onBatteryChanged(percentage: Int) { seen.add("battery:$percentage") }
            override fun onDisplayState(isDisplayOn: Boolean) { seen.add("display:$isDisplayOn") }
        })
        // Discards what connecting sent, so later reads show only frames caused by the delivered
        // messages.
        h.takeSent()
        return h
    }

    private fun ready() = listen(SdkHarness().also { sdk = it }.connectReady())

    /** Little-endian fields of n bytes each. */
    private fun le(n: Int, vararg values: Long) = values.fold(ByteArray(0)) { acc, v -> acc + ByteArray(n) { (v shr (8 * it)).toByte() } }

    /**
     * Counts every offset where the byte sequence starts, overlaps included; for example [1, 1,
     * 1].count(1, 1) is 2.
     */
    private fun ByteArray.count(vararg b: Int) = (0..size - b.size).count { i -> b.indices.all { this[i + it] == b[it].toByte() } }

    @Test
    fun `a status and input events from the glasses reach the glasses listener and change what glasses() reports`() {
        val h = ready()
        h.deliver(GlassesMessages.systemStatus(SdkHarness.SERIAL, 118, 60))
        h.deliver(inputEvent(1, 3), inputEvent(8, 1), inputEvent(10, 1), inputEvent(2, 1))

        val g = h.app.glasses()
        assertEquals(64, g.batteryPercentage())
        // Each event reaches the listener in buffer order; the charger event also reports the
        // battery again.
        assertEquals(listOf("battery:64", "touch:tap", "charger:true", "battery:64", "display:true", "power:pressed"), seen)
        assertTrue(g.isChargerConnected())
        assertEquals(SdkHarness.SERIAL, g.serial())
        assertEquals(118, g.fwVersionN())
        assertEquals("118-0|${SdkHarness.SERIAL}|Medium|", g.info())
    }

    @Test
    fun `messages in one buffer are handled in order and an unknown opcode or a short message drops the rest`() {
        val h = ready()
        val ticks = h.events.count { it == "tick" }
        // Each keep-alive makes the SDK tick once, and the last keep-alive's frame id, 7, becomes
        // the acknowledged one.
        h.deliver(GlassesMessages.keepAlive(200), inputEvent(1, 1), GlassesMessages.keepAlive(7), inputEvent(1, 2))
        assertEquals(listOf("touch:backward", "touch:forward"), seen)
        assertEquals(ticks + 2, h.events.count { it == "tick" })
        assertEquals(7, lastGlassesAckFrameRenderedId)
        h.deliver(GlassesMessages.keepAlive(200))
        assertEquals(200, lastGlassesAckFrameRenderedId)

        seen.clear()
        // an unknown input type and a bad touch value still take their 3 bytes
        h.deliver(inputEvent(0x20, 1), inputEvent(1, 9), inputEvent(1, 3))
        h.deliver(inputEvent(1, 3), byteArrayOf(0x55), inputEvent(1, 4))
        // a cache table of an unknown slot type consumes nothing
        h.deliver(inputEvent(1, 3), byteArrayOf(0x0B, 0x07, 0), inputEvent(1, 4))
        h.deliver(inputEvent(1, 3), byteArrayOf(0x01, 0x01))
        // a cache table of more than 127 slots is read whole
        h.deliver(GlassesMessages.cacheAllStatus(1, List(130) { 0L }), inputEvent(1, 3))
        assertEquals(List(5) { "touch:tap" }, seen)
    }

    @Test
    fun `each message is read by its own length and layout`() {
        val h = ready()
        var lux = -1f
        var rtt: RttInfo? = null
        h.app.sensors().registerSensorsEvents(object : IEvsSensorsEvents { override fun onAmbient(l: Float) { lux = l } })
        h.app.screenService.rttMeasureDrawOnce { rtt = it }

        // ETI layout: opcode, seven 4-byte fields, eight 2-byte usages and two 4-byte fields; the
        // assertions pick fields 1, 5, 6, 9 and 10.
        val eti = byteArrayOf(0x06) + le(4, 1, 2, 3, 4, 5, 6, 0) + le(2, 1, 2, 3, 4, 5, 6, 7, 8) + le(4, 9, 10)
        // The lux value 12500 is read as 12.5.
        val ambient = byteArrayOf(0x05, 7) + le(4, 1234, 12500) + le(2, 0)
        val inertial = byteArrayOf(0x05, 6) + le(4, 5) + le(2, 1, 2, 3)
        val power = byteArrayOf(0x07) + le(2, 1L shl 8) + byteArrayOf(50, 100) + le(2, 3800, -100, 500, 2534)
        val rttAnswer = byteArrayOf(0x1A, 3, 1) + le(4, 100, 200, 300, 400)
        // The inertial calibration's length field of 4 makes the next four bytes the stored
        // calibration data; the unknown type is skipped by its length.
        val calibInertial = byteArrayOf(0x09, 0) + le(2, 4, 0, 4) + byteArrayOf(9, 8, 7, 6)
        val calibProximity = byteArrayOf(0x09, 1) + ByteArray(6 + 13)
        val calibUnknown = byteArrayOf(0x09, 5) + le(2, 3) + ByteArray(4 + 3)
        val ancs = byteArrayOf(0x0A, 2, 0x11, 0x22)
        val tiny = GlassesMessages.tinySystemStatus(70, 118)
        h.deliver(
            eti, ambient, inertial, power, rttAnswer, calibInertial, calibProximity, calibUnknown, ancs, tiny,
            GlassesMessages.commandResult(OpCode.enableDevice.rawValue, 0x02, 10),
            GlassesMessages.commandResult(OpCode.videoPlay.rawValue, 0x77),
            GlassesMessages.commandResult(0x7F, 0x02),
            inputEvent(1, 3),
            GlassesMessages.systemStatus(SdkHarness.SERIAL, 118, 10).copyOf(26),
        )

        assertEquals(listOf("touch:tap"), seen.filterNot { it.startsWith("battery") })
        val etiData = h.app.lastSystemEtiData!!
        assertEquals(listOf(1u, 5u, 6u, 9u, 10u), listOf(etiData.system_eti, etiData.num_charges, etiData.charging_time_mins, etiData.first_on_time_sec, etiData.flash_erase_count))
        assertEquals((1..8).toList(), etiData.app_usages)
        assertEquals(12.5f, lux)
        assertTrue(h.log.any { it.startsWith("I/power: ") && it.endsWith(",50,100,3800,-100,500,25.34,380.0,true,false") }, h.log.filter { "power" in it }.toString())
        assertEquals(listOf(100u, 200u, 300u, 400u), rtt!!.let { listOf(it.requestTs, it.tsStStart, it.tsMaxim, it.tsStEnd) })
        assertArrayEquals(byteArrayOf(9, 8, 7, 6), h.app.sensorsService.sensorsCalibData)
        assertTrue("error:DisplayErrLowBat" in h.events && "error:GeneralError" in h.events, h.events.toString())
        assertTrue(h.log.any { "err_unknown for opCode: videoPlay" in it })
        // the tiny status updated the full one; the status cut short was not read
        assertEquals(70, h.app.systemStatusData!!.batteryPercent)
        assertEquals(SdkHarness.SERIAL, h.app.systemStatusData!!.serial)
    }

    @Test
    fun `on-off states reach listeners only when they change, from input events and from status diffs`() {
        val h = SdkHarness().also { sdk = it }
        h.app.comm().connect()
        h.deliver(GlassesMessages.tinySystemStatus(50, 118))
        // Before READY a tiny status does not create the status data.
        assertNull(h.app.systemStatusData)
        listen(h.connectReady())

        // Each repeated event is ignored, and input types 9 and 13 produce no listener call.
        h.deliver(inputEvent(8, 1), inputEvent(8, 1), inputEvent(10, 1), inputEvent(10, 1), inputEvent(9, 1), inputEvent(13, 1), inputEvent(13, 1))
        assertEquals(listOf("charger:true", "display:true"), seen.filterNot { it.startsWith("battery") })
        val onState = h.app.systemStatusData!!.systemOnState.toInt()
        assertTrue(InputType.charging.isSet(onState) && InputType.on_face.isSet(onState))
        val sent = h.takeSent()
        // Display on is sent once, not once per repeated event.
        assertEquals(1, sent.count(0x1F, 0x0A, 0x01)) // on face: display on, once
        assertEquals(1, sent.count(0x17, 0x01)) // charger: status request, once

        // a full status that clears the charger and on-face bits
        h.deliver(GlassesMessages.systemStatus(SdkHarness.SERIAL, 118, 80, onState = 1 shl 10))
        // Clearing the on-face bit through a full status sends display off.
        assertEquals(1, h.takeSent().count(0x1F, 0x0A, 0x00)) // off face: display off
        // a tiny status that sets the charger bit again
        h.deliver(GlassesMessages.tinySystemStatus(80, 118, onState = (1 shl 8) or (1 shl 10)))
        assertEquals(listOf("charger:true", "display:true", "charger:false", "charger:true"), seen.filterNot { it.startsWith("battery") })
    }
}
