/*
 * Tests the display service over a READY harness link. Brightness sets are mapped through a curve
 * that depends on the firmware, turned into the command bytes that hasRun looks for, held until a
 * tick and then reported. The tests also cover stepped levels, auto brightness from ambient lux
 * through a gain provider, and turning the display off while charging. Most tests make a request,
 * advance the harness clock with keepAlive, then drain `takeSent` and search it for a byte run, so
 * each `takeSent` also clears what earlier steps sent.
 */
package UIKit.internal.services

import UIKit.app.SdkHarness
import UIKit.app.utils.AutoBrightnessGainProvider
import UIKit.services.IEvsAutoBrightnessEvents
import UIKit.services.IEvsGlassesEvents
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.GlassesMessages

/** True when the bytes hold [sub] (unsigned byte values) somewhere in a row. */
internal fun ByteArray.hasRun(vararg sub: Int) =
    (0..size - sub.size).any { i -> sub.indices.all { this[i + it] == sub[it].toByte() } }

class DisplayServiceTest {
    private var sdk: SdkHarness? = null

    @AfterEach
    fun tearDown() {
        // The one SDK instance keeps the provider and the interval across restarts.
        sdk?.app?.displayService?.run { autoBrightness().run { setProvider(null); setIsAmbientSensorControl(true) }; setAutoScreenOffWhileCharging(120_000) }
        sdk?.close()
    }

    /** A READY link whose tick clock runs with the SDK's own clock; what the handshake sent is dropped. */
    private fun ready(fw: Int = 118, onState: Int = 0) = SdkHarness().also { sdk = it }
        .connectReady(fwVersion = fw, onState = onState).also { it.now = System.currentTimeMillis(); it.takeSent() }

    /**
     * Gives the tests direct access to the internal service, which they use for the curve
     * conversions and the charging interval.
     */
    private val SdkHarness.display get() = app.displayService

    // enableDevice(display, 2 = brightness, value)
    private fun bri(v: Int) = intArrayOf(0x1F, 0x0A, 0x02, v)

    @Test
    fun `setBrightness on a ready link sends the curve value for the reported firmware and reads back`() {
        val h = ready(fw = 118)
        h.app.display().setBrightness(100)
        // After READY a set is held, so it goes out only on the tick a second later.
        h.keepAlive(1000)

        // 36 is the curve value for 100 on firmware 111 and later, the same pair the next test
        // checks.
        assertTrue(h.takeSent().hasRun(*bri(36)))
        assertEquals(100.toShort(), h.app.display().getBrightness())
        // Both the getter and the saved preference keep the linear 100, not the curve value.
        assertEquals(100.toShort(), h.context.preferences.brightness)
    }

    @Test
    fun `the brightness curve changes at firmware 111 and both ends and the inverse hold`() {
        val h = ready(fw = 110)
        // Below firmware 111 the curve maps 1, 100 and 255 to 81, 135 and 220.
        assertEquals(listOf<Short>(81, 135, 220), listOf(1f, 100f, 255f).map { h.display.brightnessLinearToGlasses(it) })
        h.app.display().turnDisplayOff()
        assertTrue(h.takeSent().hasRun(0x1F, 0x0A, 0x00, 190), "display off carries the current brightness 200 on the curve")

        // A later status that reports firmware 111 switches the curve without a reconnect.
        h.deliver(GlassesMessages.systemStatus(SdkHarness.SERIAL, 111, 80))
        assertEquals(listOf<Short>(24, 36, 108, 255), listOf(0f, 100f, 200f, 255f).map { h.display.brightnessLinearToGlasses(it) })
        assertEquals(255f, h.display.brightnessGlassesToLinear(255f), 0.01f)
        // 21 lies below 24, the curve's value for 0, and comes back as 1.
        assertEquals(1f, h.display.brightnessGlassesToLinear(21f))
        // The round trip of 100 allows an error of 3, because the curve returns a Short.
        assertEquals(100f, h.display.brightnessGlassesToLinear(h.display.brightnessLinearToGlasses(100f).toFloat()), 3f)
    }

    @Test
    fun `brightness sets within the interval are held and the tick sends only the last once, reporting it`() {
        val h = ready()
        val requested = ArrayList<Short>()
        h.app.glasses().registerGlassesEvents(object : IEvsGlassesEvents {
            override fun onBrightnessChangeRequested(value: Short) { requested += value }
        })
        h.app.display().setBrightness(150)
        // 400 is clamped to 255, as the getter shows below.
        h.app.display().setBrightness(400)
        assertFalse(h.takeSent().hasRun(0x1F, 0x0A, 0x02), "held: the ready link sent its brightness just now")
        assertEquals(255.toShort(), h.app.display().getBrightness())

        h.keepAlive(1000)
        val sent = h.takeSent()
        assertTrue(sent.hasRun(*bri(255)))
        // No command for the superseded 150 goes out; only the last value is sent.
        assertFalse(sent.hasRun(*bri(57)))
        assertEquals(listOf<Short>(255), requested)

        // With nothing new pending, a further tick sends no brightness command.
        h.keepAlive(1000)
        assertFalse(h.takeSent().hasRun(0x1F, 0x0A, 0x02))
    }

    @Test
    fun `stepped brightness finds the level at or above, steps and stops at both ends`() {
        val h = ready()
        val steps = h.app.display().desecrateBrightness()
        assertEquals(17, steps.getNumberOfBrightnessLevels())
        h.app.display().setBrightness(100)
        // Level 7 gives 112 and level 8 gives 128; 100 is below 112, so "at or above" picks level
        // 7. One step up gives 128, and one step down returns to 112.
        assertEquals(7, steps.getBrightnessLevel())
        steps.increaseBrightness()
        assertEquals(128.toShort(), h.app.display().getBrightness())
        steps.decreaseBrightness()
        assertEquals(112.toShort(), h.app.display().getBrightness())

        // Out-of-range levels are accepted here. The next step then stops at the top (255) or at
        // the bottom (brightness 1, level 0).
        steps.setBrightnessLevel(99)
        steps.increaseBrightness()
        assertEquals(255.toShort(), h.app.display().getBrightness())
        steps.setBrightnessLevel(-3)
        steps.decreaseBrightness()
        assertEquals(1.toShort(), h.app.display().getBrightness())
        assertEquals(0, steps.getBrightnessLevel())
    }

    @Test
    fun `ambient lux from the glasses becomes brightness through the provider until a manual set`() {
        val h = ready()
        val events = ArrayList<String>()
        val auto = h.app.display().autoBrightness()
        auto.registerForAutoBriEvents(object : IEvsAutoBrightnessEvents {
            override fun onAutoBriValue(lux: Float, brightness: Short) { events += "value $lux $brightness" }
            override fun onAutoBriEnableChanged(isEnabled: Boolean) { events += "enabled $isEnabled" }
            override fun onAutoBriGainChanged(gain: Int) { events += "gain $gain" }
        })
        // The provider has to be set before enable(true), or enable returns false, as the next
        // test shows.
        auto.setProvider(AutoBrightnessGainProvider())
        assertTrue(auto.enable(true))
        assertTrue(h.takeSent().hasRun(0x1F, 0x07, 0x01), "ambient sensor on")

        // At the default gain of 50, 100 lux gives brightness 203. It is applied and sent as curve
        // value 112 in the same call.
        h.deliver(GlassesMessages.ambientLux(100f))
        assertEquals(listOf("enabled true", "value 100.0 203"), events)
        assertEquals(203.toShort(), h.app.display().getBrightness())
        assertTrue(h.takeSent().hasRun(*bri(112)), "sent at once, without the interval")
        // 200 is the saved brightness from the connect; the automatic 203 does not replace it.
        assertEquals(200.toShort(), h.context.preferences.brightness, "automatic values are not saved")
        auto.setGain(100)
        // Gain 100 raises the same 100-lux reading from 203 to 213.
        assertEquals(listOf("gain 100", "value 100.0 213"), events.takeLast(2), "a new gain applies to the last reading")

        // A manual set turns auto brightness off, sends the sensor-off command and saves the
        // disabled state under "AutoBrightnessController".
        h.app.display().setBrightness(50)
        assertFalse(auto.isEnabled())
        assertEquals("enabled false", events.last())
        assertTrue(h.takeSent().hasRun(0x1F, 0x07, 0x00), "ambient sensor off")
        assertFalse(h.context.preferences.loadBool("AutoBrightnessController", true))
    }

    @Test
    fun `enabling without a provider is remembered and applied when a provider arrives`() {
        val h = ready()
        val auto = h.app.display().autoBrightness()
        // Without a provider, enable returns false but the request is kept. The gain reads -1, and
        // addGain puts nothing on the wire.
        assertFalse(auto.enable(true))
        assertFalse(auto.isEnabled())
        assertEquals(-1, auto.gain)
        auto.addGain(10)
        assertFalse(h.takeSent().hasRun(0x1F, 0x07))

        // With ambient sensor control off, the arriving provider enables auto brightness but no
        // sensor command is sent.
        auto.setIsAmbientSensorControl(false)
        auto.setProvider(AutoBrightnessGainProvider())
        assertTrue(auto.isEnabled())
        assertFalse(h.takeSent().hasRun(0x1F, 0x07), "the app controls the ambient sensor")
        // Removing the provider turns auto brightness off again.
        auto.setProvider(null)
        assertFalse(auto.isEnabled())
    }

    @Test
    fun `gain percent is clamped, persisted, reloaded by a new provider and raises the brightness`() {
        val h = ready()
        val auto = h.app.display().autoBrightness()
        val gains = ArrayList<Int>()
        auto.registerForAutoBriEvents(object : IEvsAutoBrightnessEvents {
            override fun onAutoBriEnableChanged(isEnabled: Boolean) {}
            override fun onAutoBriGainChanged(gain: Int) { gains += gain }
        })
        auto.setProvider(AutoBrightnessGainProvider())
        assertEquals(50, auto.gain)
        // The gain stays within 0..100: 150 becomes 100, 100-30 gives 70, -5 becomes 0, and 0+20
        // gives 20. Each change is reported through onAutoBriGainChanged.
        auto.setGain(150)
        auto.addGain(-30)
        auto.setGain(-5)
        auto.addGain(20)
        assertEquals(listOf(100, 70, 0, 20), gains)
        assertEquals(20, h.context.preferences.loadInt("AutoBrightnessGainProvider_user_gain_percent", -1))
        // A new provider loads the saved 20 instead of starting from its default.
        auto.setProvider(AutoBrightnessGainProvider())
        assertEquals(20, auto.gain)

        val byGain = listOf(0, 50, 100).map { g -> AutoBrightnessGainProvider().also { it.gain = g }.getBrightnessByLux(10f) }
        // Values are rounded to one decimal. At 10 lux, gains 0, 50 and 100 give 31.6, 140.5 and
        // 192.4, so brightness rises with gain.
        assertEquals(listOf(31.6f, 140.5f, 192.4f), byGain.map { Math.round(it * 10) / 10f })
    }

    @Test
    fun `while charging the display is turned off after the interval, 5 s after any on-off request`() {
        val h = ready(onState = (1 shl 10) or (1 shl 8)) // display on, charger connected
        assertTrue(h.app.display().isDisplayOn())
        // The 1000 ms interval is shorter than the 5 s wait after an on-off request, so the
        // request decides when the display goes off.
        h.display.setAutoScreenOffWhileCharging(1000)
        h.keepAlive(100)
        h.app.display().turnDisplayOn()
        assertTrue(h.takeSent().hasRun(0x1F, 0x0A, 0x01))

        // This is 2 s after the on request, before the 5 s wait ends.
        h.keepAlive(2000)
        assertFalse(h.takeSent().hasRun(0x1F, 0x0A, 0x00), "on 2 s, but the request was 2 s ago")
        // Now 6 s have passed since the request, past both the 1 s interval and the 5 s wait.
        h.keepAlive(4000)
        assertTrue(h.takeSent().hasRun(0x1F, 0x0A, 0x00))

        h.deliver(GlassesMessages.inputEvent(8, 0)) // charger unplugged
        // With the charger unplugged, 6 s pass without a turn-off.
        h.keepAlive(6000)
        assertFalse(h.takeSent().hasRun(0x1F, 0x0A, 0x00))
        h.deliver(GlassesMessages.inputEvent(10, 0)) // the glasses report the display off
        assertFalse(h.app.display().isDisplayOn())
        // The toggle follows the state the glasses reported, so it turns the display on.
        h.app.display().toggleDisplayOnOff()
        assertTrue(h.takeSent().hasRun(0x1F, 0x0A, 0x01))
    }
}
