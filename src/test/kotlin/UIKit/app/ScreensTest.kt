/*
 * Checks what screens put on the wire. Each test makes a harness READY with the display on, adds
 * screens or elements, delivers keep-alive ticks, and decodes the BestEffort bytes the glasses
 * received into commands. It then compares their opcodes and packed coordinates. With firmware
 * 118, coordinates are half-pixels, so a screen point is sent as twice its display position. The
 * rendering centre and the border flag are globals that outlive a harness, so tearDown restores
 * them.
 */
package UIKit.app

import UIKit.addons.IEvsDeveloperService
import UIKit.app.data.AlignV
import UIKit.app.data.EvsColor
import UIKit.app.data.TouchDirection
import UIKit.app.global.currentSysRenderId
import UIKit.app.global.enforceRenderingBorders
import UIKit.app.global.renderingCenterX
import UIKit.app.global.renderingCenterY
import UIKit.controls.popup.PopupMessage
import UIKit.internal.helpers.Stack
import UIKit.internal.ui.SystemUIElement
import UIKit.interfaces.SendPriority
import UIKit.widgets.Rect
import UIKit.widgets.Text
import UIKit.widgets.UIElementsGroup
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.GlassesMessages

class ScreensTest {
    private var sdk: SdkHarness? = null

    @AfterEach
    fun tearDown() {
        sdk?.close()
        // These globals are set by some tests and are not owned by the harness, so without this
        // reset a later test would start from a moved or unclamped centre.
        renderingCenterX = 320f; renderingCenterY = 200f; enforceRenderingBorders = true
    }

    /**
     * Appends "name:event" for every lifecycle callback and touch, so a test can assert the exact
     * order the screen stack calls them in.
     */
    private class LoggingScreen(val log: MutableList<String>, n: String) : Screen(n) {
        override fun onCreate() { log += "$name:create" }
        override fun onResume() { log += "$name:resume" }
        override fun onPause() { log += "$name:pause" }
        override fun onDestroy() { log += "$name:destroy" }
        override fun onTouch(touch: TouchDirection) { log += "$name:$touch" }
    }

    private fun rect() = Rect().setDimensions(10f, 20f, 100f, 50f)
    /**
     * Joins the pairs at bytes 0 and 3, which for the 0x0C command read as x, y, width, height.
     */
    private fun Cmd.box() = xy(0) + xy(3)

    @Test
    fun `a screen with a text and a rect added through screens() reaches the glasses in the next frame`() {
        val h = SdkHarness().also { sdk = it }.ready()
        h.app.screens().addScreen(object : Screen() {
            override fun onCreate() {
                add(rect().setForegroundColor(EvsColor.Green))
                add(Text().setText("Hi").setXY(30f, 40f))
            }
        })
        h.tick()

        val frame = h.sentCommands()
        // One frame as sent, in the order its commands reach the glasses; the colour, the rect box
        // and the text follow from the elements, and the 0x02 command closes the frame.
        assertEquals(listOf(0x03, 0x18, 0x09, 0x0B, 0x0C, 0x09, 0x08, 0x02), frame.map { it.op })
        assertEquals(0x00FF00, frame[2].u32(0))
        // the default 480x360 screen sits at (80, 20); the 118 canvas sends half pixels
        assertEquals(listOf(180, 80, 200, 100), frame[4].box())
        // The text at (30, 40) lands at ((80+30)*2, (20+40)*2) = (220, 120).
        assertEquals(listOf(220, 120), frame[6].xy(1))
        assertEquals("Hi", String(frame[6].body, 6, frame[6].u8(5)))
        assertEquals(currentSysRenderId, frame[7].u8(0))
        // The closing command carries the system render id and the whole 1280x800 half-pixel area,
        // which is the 640x400 display.
        assertEquals(listOf(0, 0, 1280, 800), frame[7].xy(1) + frame[7].xy(4))
    }

    @Test
    fun `the stack creates screens once READY, pauses the one below, moves a re-added screen up and keeps the default`() {
        val h = SdkHarness().also { sdk = it }
        val log = ArrayList<String>()
        val a = LoggingScreen(log, "a")
        val b = LoggingScreen(log, "b")
        val screens = h.app.screens()
        screens.addScreen(a)
        // Before READY the stack holds the screen but does not create it; creation waits for
        // ready() below.
        assertFalse(a.wasCreated())
        h.ready()
        screens.addScreen(b)
        // Re-adding a screen already in the stack moves it to the top and resumes it, without
        // creating it again: the log shows b paused and a resumed.
        screens.addScreen(a)
        assertSame(a, screens.getTopmostScreen())
        // The input goes only to the topmost screen and is logged as a:tap.
        h.deliver(GlassesMessages.inputEvent(1, 3))
        assertSame(a, screens.removeTopmostScreen())
        screens.removeScreen(b)

        assertEquals(listOf("a:create", "a:resume", "a:pause", "b:create", "b:resume", "b:pause", "a:resume", "a:tap",
            "a:pause", "a:destroy", "b:resume", "b:pause", "b:destroy"), log)
        // Once every added screen is gone, removing returns null, while getTopmostScreen still
        // gives the default screen, resumed.
        assertNull(screens.removeTopmostScreen())
        assertFalse(screens.getTopmostScreen().isPaused)
        // Stack itself keeps duplicates: popping the second "a" leaves "b" on top, unlike the
        // screen stack, which moves a screen.
        assertEquals("b", Stack<String>().apply { push("a"); push("b"); push("a"); pop() }.peek())
    }

    @Test
    fun `frames are paced - a late frame is dropped, close and unacked ticks are skipped, ids wrap at 256, the rate goes out`() {
        val h = SdkHarness().also { sdk = it }.ready()
        val rect = rect()
        val screen = Screen().apply { add(rect) }
        h.app.screens().addScreen(screen)
        // Setting the clock a second in the past makes this keep-alive arrive late, so its frame
        // is dropped and nothing is sent.
        h.now = System.currentTimeMillis() - 1000
        h.keepAlive()
        assertTrue(h.sentCommands().isEmpty())

        rect.setX(20f); h.tick()
        // the dropped frame's colour and pen are sent again
        assertEquals(listOf(0x09, 0x0B, 0x0C), h.sentCommands().map { it.op }.filter { it in 0x09..0x0C })
        // A keep-alive only 5 ms after the previous tick is too close, so no frame goes.
        rect.setX(30f); h.keepAlive(advanceMs = 5)
        assertTrue(h.sentCommands().isEmpty())
        h.tick()
        // The frame carries the latest x: (80+30)*2 = 220. The skipped value of 20 is never sent.
        assertEquals(220, h.sentCommands().single { it.op == 0x0C }.xy(0)[0])

        // the glasses keep acking frame 0: three frames more go, then three ticks wait for each one
        val frames = List(8) { rect.setX(40f + it); h.keepAlive(); h.sentCommands().isNotEmpty() }
        assertEquals(listOf(true, false, false, false, true, false, false, false), frames)

        currentSysRenderId = 255
        rect.setX(60f); h.tick()
        // With the system id at 255, the next frame's id wraps to 0 in the 0x02 command's first
        // byte.
        assertEquals(0, h.sentCommands().single { it.op == 0x02 }.u8(0))

        screen.setScreenRenderRate(Screen.ScreenRenderRate.fast)
        h.tick(600)
        // The rate change goes at Critical priority, not BestEffort, so it is read with that
        // filter.
        val rate = h.sentCommands(SendPriority.Critical).single { it.op == 0x14 }
        assertEquals(listOf(30, 30), listOf(rate.u16(0), rate.u16(2)))
    }

    @Test
    fun `only dirty screens are sent, a hidden element leaves the frame, clips intersect their parents', debug layout outlines boxes`() {
        val h = SdkHarness().also { sdk = it }.ready()
        val nested = UIElementsGroup().apply { setDimensions(80f, 0f, 50f, 30f); clip(true); add(Rect().setDimensions(0f, 0f, 30f, 30f)) }
        val group = UIElementsGroup().apply { setDimensions(100f, 50f, 100f, 60f); clip(true); add(Rect().setDimensions(-20f, 10f, 50f, 20f)); add(nested) }
        val dot = Rect().setDimensions(0f, 0f, 10f, 10f)
        h.app.screens().addScreen(Screen().apply { add(group); add(dot) })
        h.tick()
        val display = listOf(0, 0, 1280, 800)
        // The display clip comes first and last. The group clip is (80+100, 20+50)*2 with size
        // 200x120. The nested clip starts at x 180+80 = 260 but is cut at the group's right edge,
        // 280, leaving 20x30 at (260, 70), which is sent as 520, 140, 40, 60.
        assertEquals(listOf(display, listOf(360, 140, 200, 120), listOf(520, 140, 40, 60), display),
            h.sentCommands().filter { it.op == 0x18 }.map { it.box() })

        repeat(3) { h.tick() }
        h.sentCommands()
        h.tick()
        // Once the earlier frames are acked and nothing has changed, a tick sends no frame at all.
        assertTrue(h.sentCommands().isEmpty())
        dot.setVisibility(false); h.tick()
        // With the dot hidden, only the two rects inside the groups are still drawn.
        assertEquals(2, h.sentCommands().count { it.op == 0x0C })

        val dev = h.app.getAddOn("EVS_ADDON_DEVELOPER") as IEvsDeveloperService
        dev.isDebugLayout = true
        repeat(2) {
            h.tick()
            // Debug layout adds an outline with the group's box to every frame, not just the
            // first.
            assertTrue(h.sentCommands().any { it.op == 0x0C && it.box() == listOf(360, 140, 200, 120) })
        }
        dev.isDebugLayout = false
        dev.setShowBorders(true); h.tick()
        val frame = h.sentCommands()
        // Borders outline the whole 480x360 screen at (80, 20) in half-pixels, drawn in green,
        // with byte 7 equal to 0.
        assertTrue(frame.any { it.op == 0x0C && it.box() == listOf(160, 40, 960, 720) && it.u8(7) == 0 })
        assertTrue(frame.any { it.op == 0x09 && it.u32(0) == 0x00FF00 })
    }

    @Test
    fun `below firmware 114 no clip goes, and below 118 coordinates are whole pixels and no session params go`() {
        val h = SdkHarness().also { sdk = it }.ready(fwVersion = 110)
        // At firmware 110 no 0x1B command goes at any priority, which is why the filter is null.
        assertTrue(h.sentCommands(null).none { it.op == 0x1B })
        h.app.screens().addScreen(Screen().apply { add(rect()) })
        h.tick()
        val frame = h.sentCommands()
        assertTrue(frame.none { it.op == 0x18 })
        // Whole pixels: the rect is at (80+10, 20+20) and keeps its 100x50 size.
        assertEquals(listOf(90, 40, 100, 50), frame.single { it.op == 0x0C }.box())
    }

    @Test
    fun `the rendering centre is ignored before a status, clamped, persisted, moves the screen and goes as session params`() {
        val h = SdkHarness().also { sdk = it }
        val screens = h.app.screens()
        val before = screens.renderingCenterX
        screens.renderingCenterX = before + 50f
        // Before any status arrives, the setter leaves the centre unchanged.
        assertEquals(before, screens.renderingCenterX)
        h.ready()
        screens.addScreen(Screen().apply { add(rect()) })
        h.tick()
        h.sentCommands(null)
        screens.renderingCenterX = 700f
        screens.renderingCenterY = 450f
        // The centre is clamped to 640 and 400, and Y is also written to the context's
        // preferences.
        assertEquals(listOf(640f, 400f), listOf(screens.renderingCenterX, h.context.preferences.renderingCenterY))
        h.tick(5100)
        val sent = h.sentCommands(null)
        // the screen's offset is clamped to (160, 40); dx and dy are capped at 220 and 100
        assertEquals(listOf(340, 120), sent.single { it.op == 0x0C }.xy(0))
        // The session params carry the capped offsets, doubled: 220*2 and 100*2.
        assertEquals(listOf(440, 200), sent.single { it.op == 0x1B }.xy(0))

        screens.enforceRenderingBorders = false
        screens.renderingCenterX = 700f
        h.tick()
        // With borders off, x 700 is kept and the 480-wide screen starts at 700-240 = 460. Y stays
        // at the 400 clamped earlier, giving 400-180 = 220. Sent as ((460+10)*2, (220+20)*2) =
        // (940, 480).
        assertEquals(listOf(940, 480), h.sentCommands().single { it.op == 0x0C }.xy(0))
        screens.addScreen(FullScreen().apply { add(rect()) })
        h.tick()
        // A FullScreen ignores the centre and sits at the origin: (0+10)*2, (0+20)*2.
        assertEquals(listOf(20, 40), h.sentCommands().single { it.op == 0x0C }.xy(0))
    }

    @Test
    fun `the system frame draws over the screen from the first frame`() {
        val h = SdkHarness().also { sdk = it }.ready()
        h.app.screens().addScreen(Screen().apply { add(rect()) })
        h.app.screenService.systemFrame.add(SystemUIElement("note").apply {
            setWidthHeight(100f, 40f); add(Rect().setDimensions(0f, 0f, 100f, 40f))
        })
        h.tick()
        // the note is centred on the 640x400 display
        assertEquals(listOf(listOf(180, 80), listOf(540, 360)), h.sentCommands().filter { it.op == 0x0C }.map { it.xy(0) })
        // elements that time out together all leave
        val frame = h.app.screenService.systemFrame
        // An addTs of 0 with a 1 ms timeout makes both elements already expired at the next tick.
        repeat(2) { frame.add(SystemUIElement("gone$it", timeoutMs = 1).apply { addTs = 0 }) }
        h.tick()
        assertEquals(listOf("note"), frame.getElements().map { it.Id })
    }

    @Test
    fun `popups show one at a time centred, time out and call onClosed, and reTriggerTimeout restarts the timeout`() {
        val h = SdkHarness().also { sdk = it }.ready()
        val screen = Screen()
        h.app.screens().addScreen(screen)
        h.tick()
        val closed = ArrayList<String>()
        fun popup(name: String) = PopupMessage(Rect().setWidthHeight(200f, 100f), AlignV.center, 1000) { closed += name }
        assertTrue(screen.showPopup(popup("first")))
        h.tick()
        // The popup is centred on the display, not on the screen: ((640-200)/2, (400-100)/2) =
        // (220, 150), sent doubled.
        assertEquals(listOf(440, 300), h.sentCommands().single { it.op == 0x0C }.xy(0))

        val second = popup("second")
        screen.showPopup(second)
        // Showing a second popup closes the first at once and runs its onClosed callback.
        assertEquals(listOf("first"), closed)
        assertSame(second, screen.getPopupMessage())
        second.showTs = second.showTs!! - 10_000
        second.reTriggerTimeout()
        h.tick()
        // reTriggerTimeout restarts the timeout from now, so pushing showTs back by 10 s
        // beforehand does not close the popup.
        assertTrue(second.isVisible)
        second.showTs = second.showTs!! - 10_000
        h.tick()
        // Pushed back again without a re-trigger, the 1000 ms timeout has passed, so the tick
        // closes the popup and clears it from the screen.
        assertEquals(listOf("first", "second"), closed)
        assertNull(screen.getPopupMessage())
    }
}
