/*
 * Tests how the SDK reacts to glasses state on a READY harness: holding the power button,
 * low-battery notices ending in a goodbye, and remaining-time estimates. Input events and system
 * statuses are delivered as glasses messages, and keepAlive advances the harness clock. The
 * results are read from the system frame's elements and from the sent bytes, where the turn-off
 * command is found by its byte run.
 */
package UIKit.internal.services

import UIKit.app.SdkHarness
import UIKit.app.data.BatteryLevel
import UIKit.app.data.PowerButtonAction
import UIKit.internal.ui.BatteryNotification
import UIKit.internal.ui.GoodbyeMessage
import UIKit.services.IEvsGlassesEvents
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.GlassesMessages

class GlassesStateTest {
    private var sdk: SdkHarness? = null

    @AfterEach
    fun tearDown() { sdk?.close() }

    /**
     * The same byte-run search as hasRun in the display tests, kept private here.
     */
    private fun ByteArray.has(vararg b: Int) = (0..size - b.size).any { i -> b.indices.all { this[i + it] == b[it].toByte() } }

    private val turnOff = intArrayOf(0x1F, 0x0B, 0x00, 0x00)

    @Test
    fun `holding the power button turns the display on, then shows the goodbye, and a release cancels the turn-off`() {
        val h = SdkHarness().also { sdk = it }.connectReady()
        val actions = ArrayList<PowerButtonAction>()
        h.app.glasses().registerGlassesEvents(object : IEvsGlassesEvents {
            override fun onPowerButton(action: PowerButtonAction) { actions.add(action) }
        })
        val frame = h.app.screenService.systemFrame
        h.takeSent()

        h.deliver(GlassesMessages.inputEvent(2, 1))
        // One second in, only the press has been reported.
        h.keepAlive(1000)
        assertEquals(listOf(PowerButtonAction.pressed), actions)
        // By 1.3 s the hold counts as long, and the display-on command goes out.
        h.keepAlive(300)
        assertEquals(PowerButtonAction.long_pressed, actions.last())
        assertTrue(h.takeSent().has(0x1F, 0x0A, 0x01))
        // At 3.1 s the shutdown warning starts, and the goodbye is the only element.
        h.keepAlive(1800)
        assertEquals(PowerButtonAction.before_shutdown, actions.last())
        assertTrue(frame.getElements().single() is GoodbyeMessage)
        h.deliver(GlassesMessages.inputEvent(2, 0))
        assertEquals(PowerButtonAction.released, actions.last())
        assertFalse(frame.hasElements)
        // After a release, 5 s pass without a turn-off.
        h.keepAlive(5000)
        assertFalse(h.takeSent().has(*turnOff))

        // held on: the goodbye times out (counted from now on the glasses' clock) and the glasses turn off
        h.deliver(GlassesMessages.inputEvent(2, 1))
        // 3100 ms covers the same 1000 + 300 + 1800 ms steps in a single tick.
        h.keepAlive(3100)
        (frame.getElements().single() as GoodbyeMessage).addTs = h.now
        h.keepAlive(1900)
        // The goodbye lasts more than 1.9 s and at most 2.1 s from addTs.
        assertTrue(frame.hasElements)
        assertFalse(h.takeSent().has(*turnOff))
        h.keepAlive(200)
        assertFalse(frame.hasElements)
        assertTrue(h.takeSent().has(*turnOff))
    }

    @Test
    fun `low battery shows a notification once per band and at the bottom a goodbye that turns the glasses off`() {
        val display = 1 shl 10
        val h = SdkHarness().also { sdk = it }.connectReady(battery = 80, onState = display)
        val frame = h.app.screenService.systemFrame

        h.deliver(GlassesMessages.systemStatus(SdkHarness.SERIAL, 118, 13, onState = display))
        // A reported 13% reads back as 10 and counts as Low.
        assertEquals(10, h.app.glasses().batteryPercentage())
        assertEquals(BatteryLevel.Low, h.app.glasses().batteryLevel())
        val notification = frame.getElements().single() as BatteryNotification
        frame.remove(notification)
        // 12% is in the same band, so no second notification appears after the first was removed.
        h.deliver(GlassesMessages.systemStatus(SdkHarness.SERIAL, 118, 12, onState = display))
        assertFalse(frame.hasElements)

        h.takeSent()
        h.deliver(GlassesMessages.systemStatus(SdkHarness.SERIAL, 118, 4, onState = display))
        assertEquals(BatteryLevel.Critical, h.app.glasses().batteryLevel())
        val goodbye = frame.getElements().single() as GoodbyeMessage
        goodbye.addTs = h.now
        // Here the goodbye lasts more than 9 s and at most 10.1 s before the turn-off is sent.
        h.keepAlive(9_000)
        assertFalse(h.takeSent().has(*turnOff))
        h.keepAlive(1_100)
        assertFalse(frame.hasElements)
        assertTrue(h.takeSent().has(*turnOff))
    }

    @Test
    fun `estimated time comes from the battery capacity and the learned power draw`() {
        val h = SdkHarness().also { sdk = it }
        // The clock is set before connecting so that the statuses are timed from it.
        h.now = System.currentTimeMillis()
        h.connectReady(battery = 55)
        val g = h.app.glasses()

        h.deliver(GlassesMessages.systemStatus(SdkHarness.SERIAL, 118, 55, fccMwh = 1000))
        // 1000 mWh * 3.85 / 135 mW, 50% above the 5% reserve
        assertEquals(855.6f, g.estimatedRemainingTime(), 0.5f)
        h.deliver(GlassesMessages.systemStatus(SdkHarness.SERIAL, 118, 55, fccMwh = 1000, batteryMw = -200), advanceMs = 30_000)
        // half a minute at 200 mW moves the draw half-way: 167.5 mW
        assertEquals(689.6f, g.estimatedRemainingTime(), 0.5f)
        // The draw is stored in thousandths of a mW, so 167.5 mW is saved as 167500.
        assertEquals(167_500.0, h.context.preferences.loadLong("systemPowerUsage", 0).toDouble(), 5.0)
        h.deliver(GlassesMessages.systemStatus(SdkHarness.SERIAL, 118, 5, fccMwh = 1000))
        // At the 5% reserve no time is left.
        assertEquals(0f, g.estimatedRemainingTime())
    }
}
