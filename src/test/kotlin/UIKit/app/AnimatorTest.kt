/*
 * Exercises element animations through SdkHarness. Each test shows elements on a new screen,
 * advances time with tick and reads either the sent drawing commands or the element's bounding box
 * to see where an animation placed it. Listener callbacks are collected into lists so their order
 * and count can be compared. Cancelling, restarting and pausing a screen are checked for what they
 * leave behind on the element and the screen's render controller.
 */
package UIKit.app

import UIKit.app.data.Point
import UIKit.interfaces.SendPriority
import UIKit.widgets.Rect
import UIKit.widgets.UIElement
import UIKit.widgets.UIElementsGroup
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AnimatorTest {
    /**
     * Kept in a field so tearDown closes the harness even when an assertion fails midway.
     */
    private var sdk: SdkHarness? = null

    @AfterEach
    fun tearDown() { sdk?.close() }

    private fun shown(vararg elements: UIElement): Pair<SdkHarness, Screen> {
        val h = SdkHarness().also { sdk = it }.ready()
        val screen = Screen().apply { elements.forEach { add(it) } }
        h.app.screens().addScreen(screen)
        // Two ticks let the first frames of the new screen go out, and sentCommands(null) reads
        // them for every priority, so later reads see only what the animation causes.
        h.tick(); h.tick()
        h.sentCommands(null)
        return h to screen
    }

    /** The element's left edge on the default screen, which sits at x = 80. */
    private fun x(e: UIElement) = e.getBoundingBox().topLeftX - 80f

    @Test
    fun `a rect translated over a second moves in successive frames and its listener hears start and end`() {
        val rect = Rect().setDimensions(10f, 20f, 40f, 20f)
        val (h, _) = shown(rect)
        val heard = ArrayList<String>()
        rect.animator().translateTo(210f, 20f).duration(1000).register(object : Animator.IEvsAnimationListener {
            override fun animationStarted(uiElement: UIElement) { heard += "started" }
            override fun animationEnded(uiElement: UIElement) { heard += "ended" }
        }).start()

        val xs = ArrayList<Int>()
        // Sent coordinates here are twice the screen value, so halving and subtracting the
        // screen's left edge gives the rect's x; the final 210 arrives as (210 + 80)·2 = 580.
        repeat(6) { h.tick(250); xs += h.sentCommands().filter { it.op == 0x0C }.map { it.xy(0)[0] / 2 - 80 } }
        // Ticks of 250 ms over a 1000 ms animation must give at least three strictly rising
        // positions, the first already past the starting x of 10.
        assertTrue(xs.size >= 3 && xs.first() > 10 && xs.zipWithNext().all { (a, b) -> a < b }, "$xs")
        assertEquals(210, xs.last())
        assertEquals(listOf("started", "ended"), heard)
    }

    @Test
    fun `translateBy is made absolute at start, a start before attaching waits for it, repeat beats bounce beats reverse`() {
        val (h, screen) = shown()
        val rect = Rect().setDimensions(100f, 20f, 10f, 10f)
        val heard = ArrayList<String>()
        val listener = object : Animator.IEvsAnimationListener {
            override fun animationLooped(uiElement: UIElement) { heard += "loop" }
            override fun animationEnded(uiElement: UIElement) { heard += "end" }
        }
        // Started before the rect is on a screen, so the animation only becomes active once it is
        // added.
        rect.animator().translateBy(50f, 0f).duration(-5).register(listener).start()
        assertFalse(rect.hasAnimation())
        screen.add(rect)
        assertTrue(rect.hasAnimation())
        h.tick()
        // a duration of 0 or less ends on the first frame
        assertEquals(listOf(150f, 0f), listOf(x(rect), if (rect.hasAnimation()) 1f else 0f))
        assertEquals(listOf("end"), heard)

        fun run(ticks: Int, setup: Animator.() -> Animator): List<Float> {
            heard.clear()
            rect.animator().setup().start()
            return List(ticks) { h.tick(); x(rect) }.also { rect.cancelAnimations() }
        }
        // With zero duration, reverse reaches 200 on the first tick and returns to 100 on the
        // second, reporting one loop and then the end.
        assertEquals(listOf(200f, 100f), run(2) { translateTo(200f, 20f).duration(0).reverse() })
        assertEquals(listOf("loop", "end"), heard)
        assertEquals(listOf(200f, 100f, 200f), run(3) { translateTo(200f, 20f).duration(0).bounce() })
        assertEquals(listOf("loop", "loop", "loop", "end"), heard)
        // With repeat set as well, bounce no longer swings back, so x stays at 200.
        assertEquals(listOf(200f, 200f), run(2) { translateTo(200f, 20f).duration(0).repeat().bounce() })

        run(1) { rotate(90f).scale(2f).duration(0) }
        // Rounded to absorb float error: rotate gives 90 and scale 2 doubles the width from 10 to
        // 20.
        assertEquals(listOf(90f, 20f), listOf(rect.getTransformer().rotate, rect.getBoundingBox().width()).map { Math.round(it).toFloat() })
        // the next start resets them
        run(1) { blink(100).duration(0) }
        assertEquals(listOf(0f, 10f), listOf(rect.getTransformer().rotate, rect.getBoundingBox().width()).map { Math.round(it).toFloat() })

        rect.animator().translateTo(300f, 60f).duration(100_000).start()
        // Before the first tick the estimate stays at the current position, however far ahead the
        // time asked for is.
        assertEquals(Point(100f, 20f), rect.animator().estimatePositionAt(Long.MAX_VALUE / 2))
        h.tick()
        assertEquals(Point(100f, 20f), rect.animator().estimatePositionAt(0))
        assertEquals(Point(300f, 60f), rect.animator().estimatePositionAt(Long.MAX_VALUE / 2))
    }

    @Test
    fun `blinking shows in the frames and cancel restores visibility, animations raise the tick rate, a pause cancels the tree`() {
        val rect = Rect().setDimensions(10f, 20f, 40f, 20f)
        // The rect sits two groups deep, so cancelling and the screen pause have to reach it
        // through the tree.
        val (h, screen) = shown(UIElementsGroup().apply { add(UIElementsGroup().apply { add(rect) }) })
        h.tick(300)
        rect.animator().blink(200).duration(100_000).start()
        assertTrue(screen.renderController.hasStartedAnimations())
        // starting redraws the rect; it hides after 200 ms and the next frame shows it gone (null: no frame)
        val rects = List(3) { h.tick(150); h.sentCommands().takeIf { it.isNotEmpty() }?.count { it.op == 0x0C } }
        // One rect command on the frame that starts the blink, no frame at the next tick, then a
        // frame with no rect once it is hidden.
        assertEquals(listOf(1, null, 0), rects)
        rect.cancelAnimations()
        assertTrue(rect.isVisible())
        assertFalse(screen.renderController.hasStartedAnimations())

        h.tick(600)
        h.sentCommands(null)
        rect.animator().translateBy(5f, 0f).duration(100_000).start()
        h.tick(600)
        val rate = h.sentCommands(SendPriority.Critical).single { it.op == 0x14 }
        // The Critical frame carries exactly one 0x14 command, read as two 16-bit fields, 60 and
        // 30.
        assertEquals(listOf(60, 30), listOf(rate.u16(0), rate.u16(2)))

        // Adding a new screen pauses the old one, which cancels the animations in its tree and
        // clears the started flag.
        h.app.screens().addScreen(Screen())
        assertFalse(rect.hasAnimation())
        assertFalse(screen.renderController.hasStartedAnimations())
    }
}
