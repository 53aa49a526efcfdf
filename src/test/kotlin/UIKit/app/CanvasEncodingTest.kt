/*
 * Checks the commands the canvas buffers queue by draining each queue and decoding it into
 * "opcode:hex" strings. SystemCanvasBuffer and SystemCanvasBuffer118 are given the same calls so
 * their encodings can be compared. MTU_SIZE_TO_SEND is a process-wide setting, so it is changed
 * only inside try/finally.
 */
package UIKit.app

import UIKit.app.data.EvsColor
import UIKit.app.data.EvsColors
import UIKit.app.data.FillStyle
import UIKit.app.global.MTU_SIZE_TO_SEND
import UIKit.internal.canvas.SystemCanvasBuffer
import UIKit.internal.canvas.SystemCanvasBuffer118
import UIKit.widgets.UIElement
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class CanvasEncodingTest {
    private var sdk: SdkHarness? = null
    /**
     * One element is passed as the owner of every draw call.
     */
    private val e = UIElement()

    @BeforeEach
    fun setUp() { sdk = SdkHarness() }

    @AfterEach
    fun tearDown() { sdk?.close() }

    private fun CanvasBuffer.cmds(): List<String> {
        // Sized by dataSize so a single popToFill takes everything queued, and each cmds call
        // shows only commands queued since the last one.
        val bytes = ByteArray(queue.dataSize)
        queue.popToFill(bytes, 0)
        return decodeCommands(bytes).map { it.toString() }
    }

    @Test
    fun `colour is masked to 24 bits and not repeated, an RGB colour is opaque, the pen goes only when it changes, a frame past its deadline is dropped`() {
        val c = SystemCanvasBuffer118()
        c.setColor(0x80FF8000.toInt()); c.setColor(0x80FF8000.toInt()); c.setColor(0x00FF8000)
        c.setPenThickness(3); c.setPenThickness(3)
        // 0x80FF8000 is masked to 0xFF8000 and sent once as 00 80 ff 00; the repeated colour,
        // 0x00FF8000 (equal once masked) and the second identical thickness add nothing.
        assertEquals(listOf("09:0080ff00", "0b:0610"), c.cmds())
        assertEquals(EvsColor.Red.rgba, EvsColors.fromRgb(255, 0, 0))

        // A frame started 1000 ms ago with a 100 ms deadline is dropped, so endFrame returns an
        // empty buffer.
        c.startFrame(System.currentTimeMillis() - 1000)
        c.setColor(0x123456)
        assertEquals(0, c.endFrame(100).size())
        // the glasses never got that colour, so it goes again, and so does the pen
        c.startFrame()
        c.setColor(0x123456); c.setPenThickness(3)
        assertEquals(listOf("09:56341200", "0b:0610"), c.cmds())
    }

    @Test
    fun `rects are culled off the display and when the radius is too large, paths go in chunks repeating the last point`() {
        val c = SystemCanvasBuffer()
        // Culled: x 641 starts past the right edge, x −20 with width 10 ends before 0, and a
        // radius of 6 exceeds half the height of 10.
        assertFalse(c.drawRect(e, 641f, 0f, 10f, 10f))
        assertFalse(c.drawRect(e, -20f, 0f, 10f, 10f))
        assertFalse(c.drawRect(e, 0f, 0f, 10f, 10f, 6f))
        assertTrue(c.drawRect(e, 5f, 6f, 20f, 10f, 5f, FillStyle.fill))
        assertEquals(listOf("0c:00050600140a0501"), c.cmds())

        // 100 points with x = 0..99 and y = 0, so each point's x shows which chunk carried it.
        val line = FloatArray(200) { if (it % 2 == 0) it / 2f else 0f }
        fun chunks(c: CanvasBuffer) = c.drawPath(e, line, 100).let { c.cmds() }.map { s -> s.drop(5).chunked(6).map { it.substring(2, 4).toInt(16) } }
        // 49 points fit a 150-byte packet
        assertEquals(listOf(0..48, 48..96, 96..99).map { it.toList() }, chunks(c))
        val mtu = MTU_SIZE_TO_SEND
        try {
            MTU_SIZE_TO_SEND = 512
            // A 512-byte MTU fits 64 points per chunk, so two chunks cover the 100 points.
            assertEquals(listOf(0..63, 63..99).map { it.toList() }, chunks(SystemCanvasBuffer()))
        } finally {
            MTU_SIZE_TO_SEND = mtu
        }
    }

    @Test
    fun `polygon and ellipse pack their flags, and only the 118 canvas sends session params, in half pixels, angles in degrees`() {
        val base = SystemCanvasBuffer()
        val c118 = SystemCanvasBuffer118()
        for (c in listOf(base, c118)) {
            c.drawPolygon(e, floatArrayOf(0f, 0f, 10f, 0f, 0f, 10f), 3, FillStyle.fill, true)
            c.drawEllipse(e, 10f, 10f, 5f, 4f, FillStyle.fill, 30f)
        }
        assertFalse(base.setSessionParams(10f, 5f))
        assertTrue(c118.setSessionParams(10f, 5f))
        assertEquals(listOf("12:83000000000a0000000a", "0e:000a0a0005041e80"), base.cmds())
        // The 118 canvas doubles the coordinates (0a becomes 14, 05 becomes 0a), sets a different
        // polygon flag byte and alone queues the session parameters.
        assertEquals(listOf("12:c3000000001400000014", "0e:001414000a081e80", "1b:00140a"), c118.cmds())
    }
}
