/*
 * Exercises the tests handler through the harness: tests are started and stopped by name, run on
 * keep-alive ticks, and their effects are read from the bytes the SDK sends. ready() sets the
 * harness clock to the default screen's last frame before connecting. ackTick() moves the clock to
 * at least platform time and then acknowledges the current frame.
 */
package UIKit.internal.tests

import UIKit.app.SdkHarness
import UIKit.app.global.currentSysRenderId
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.GlassesMessages

class TestsHandlerTest {
    private var sdk: SdkHarness? = null

    @AfterEach
    fun tearDown() { sdk?.close() }

    private fun ready(onState: Int = 0) =
        SdkHarness().also {
            sdk = it
            // the default screen outlives a harness: never tick before the last frame it drew
            it.now = it.app.screens().getTopmostScreen().renderController.lastRenderTs
        }.connectReady(onState = onState)

    /**
     * Counts the offsets where the byte sequence cmd starts, and matches may overlap. An array
     * shorter than cmd gives an empty range and so 0.
     */
    private fun ByteArray.count(vararg cmd: Int) =
        (0..size - cmd.size).count { i -> cmd.indices.all { this[i + it] == cmd[it].toByte() } }

    /** A keep-alive acknowledging the last frame, as glasses that keep up send it, on the platform clock. */
    private fun SdkHarness.ackTick(ms: Long) {
        now = maxOf(now, System.currentTimeMillis())
        // Acknowledges the frame id last rendered, with the clock advanced by ms.
        deliver(GlassesMessages.keepAlive(currentSysRenderId), advanceMs = ms)
    }

    @Test
    fun `power sends power-info requests on ticks at least 2 s apart until stopped`() {
        val h = ready()
        h.app.testsHandler.execTest(true, "power", null)
        assertTrue(h.app.testsHandler.isTestRunning("power"))
        h.takeSent()
        // The clock steps 50, 900, 900, 300, 2000 put the ticks at 50, 950, 1850, 2150 and 4150
        // ms. Only 50, 2150 (2100 past 50) and 4150 (2000 past 2150) send a request.
        val requests = listOf(50L, 900, 900, 300, 2000).map { h.keepAlive(it); h.takeSent().count(0x17, 0x04) }
        assertEquals(listOf(1, 0, 0, 1, 1), requests)

        h.app.testsHandler.execTest(false, "power", null)
        // After stopping, even a 3 s gap sends no 0x17 0x04 request.
        h.keepAlive(3000)
        assertEquals(0, h.takeSent().count(0x17, 0x04))
    }

    @Test
    fun `fuzzy with parameters draws random commands into every frame and leaves with its screen`() {
        val h = ready(onState = 1 shl 10) // display on
        h.ackTick(300)
        h.takeSent()
        h.ackTick(300)
        // Before the fuzz test an acknowledged frame stays under 40 bytes, which sets the baseline
        // for the over-100-byte frames below.
        assertTrue(h.takeSent().size < 40)

        // a range scale of 0.3 keeps random texts within one link packet
        val params = hashMapOf("minCommandsPerFrame" to "30", "maxCommandsPerFrame" to "40", "paramsRangeScaleFactor" to "0.3")
        h.app.testsHandler.execTest(true, "fuzzy", params)
        assertEquals("fuzzyScreen", h.app.screens().getTopmostScreen().name)
        val frames = (1..3).map { h.ackTick(300); h.takeSent() }
        assertTrue(frames.all { it.size > 100 }, frames.map { it.size }.toString())
        // Consecutive frames differ because their commands are drawn at random.
        assertFalse(frames[1].contentEquals(frames[2]))

        h.app.testsHandler.execTest(false, "fuzzy", null)
        assertFalse(h.app.testsHandler.isTestRunning("fuzzy"))
        assertFalse(h.app.screens().getTopmostScreen().name == "fuzzyScreen")
    }

    @Test
    fun `auth reconnects under the test key name and an external test runs once, ticks and stops on unregister`() {
        val h = ready()
        // The auth test asks for a licence under the test key name and drops READY while the
        // channel stays connected.
        h.app.testsHandler.execTest(true, "auth", hashMapOf("params" to "a=1", "clearCache" to "true"))
        assertEquals("test.key", h.context.resources.licenceRequests.last())
        assertTrue(h.channel.isConnected)
        assertFalse(h.app.isReady())
        h.app.testsHandler.execTest(false, "auth", null)
        assertFalse(h.app.testsHandler.isTestRunning("auth"))

        val calls = ArrayList<String>()
        h.app.testsHandler.registerExternalTest(object : SystemTest("ext") {
            override fun start(params: HashMap<String, String>?) { calls += "start:$params" }
            override fun stop(params: HashMap<String, String>?) { calls += "stop" }
            override fun onSystemTick(timestamp: Long) { calls += "tick" }
        })
        // A blank parameter string starts the test with null params. A second start of a running
        // test is ignored, so start is recorded once.
        h.app.testsHandler.execTestWithParams(true, "ext", " ")
        h.app.testsHandler.execTestWithParams(true, "ext", "again")
        // The auth test left the link not ready, so READY is restored before the tick reaches the
        // external test.
        h.connectReady()
        h.keepAlive()
        h.app.testsHandler.unregisterExternalTest("ext")
        // An unknown test name starts nothing and adds no call.
        h.app.testsHandler.execTest(true, "nope", null)
        assertEquals(listOf("start:null", "tick", "stop"), calls)
        assertFalse(h.app.testsHandler.hasRunningTests())
    }
}
