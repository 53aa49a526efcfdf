/*
 * Checks widgets by the drawing commands of their first frame. frameOf() puts them on a full
 * screen, ticks once and keeps only the drawing ops, and the assertions read positions, sizes and
 * angles from the command bodies. Coordinates in the commands are in half pixels, so a widget
 * value of 10 appears as 20. Rect commands carry x, y, width and height, ellipses carry a centre
 * and radii, and polygon and path commands carry a count byte followed by points.
 */
package UIKit.widgets

import UIKit.app.Cmd
import UIKit.app.FullScreen
import UIKit.app.SdkHarness
import UIKit.app.data.Align
import UIKit.app.data.BoundingBox
import UIKit.app.data.EvsColor
import UIKit.app.ready
import UIKit.app.resources.Font
import UIKit.app.sentCommands
import UIKit.app.tick
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class WidgetsTest {
    private var sdk: SdkHarness? = null

    @AfterEach
    fun tearDown() { sdk?.close() }

    /** The drawing commands of the first frame of a FullScreen (no offset) holding [elements], in half pixels. */
    private fun frameOf(vararg elements: UIElement): List<Cmd> {
        val h = SdkHarness().also { sdk = it }.ready()
        h.app.screens().addScreen(FullScreen().apply { elements.forEach { add(it) } })
        h.tick()
        return h.sentCommands().filter { it.op !in listOf(0x02, 0x03, 0x18) }
    }

    /**
     * Reads n point pairs that start at offset 1, after the count byte at offset 0, with each pair
     * 3 bytes after the last.
     */
    private fun Cmd.points(n: Int) = (0 until n).flatMap { xy(1 + 3 * it) }
    /**
     * Bounding box as rounded pixel corners: left, top, right, bottom.
     */
    private fun box(e: UIElement) = e.getBoundingBox().run { listOf(topLeftX, topLeftY, bottomRightX, bottomRightY).map { Math.round(it) } }

    @Test
    fun `rect, ellipse and arcs draw fill and outline where their boxes are`() {
        val rect = Rect().apply { setDimensions(10f, 20f, 100f, 50f); setFillColor(EvsColor.Red); setRoundedCorners(5f) }
        val ellipse = Ellipse().setEllipseInfo(100f, 100f, 30f, 20f)
        val arc = Arc().setArcInfo(300f, 100f, 20f, 0f, 180f)
        val arc2 = Arc2().apply { setArcInfo(400f, 100f, 20f, 0f, 180f); setArc2Info(90f, EvsColor.Blue.rgba) }
        val c = frameOf(rect, ellipse, arc, arc2)

        // 0x09 sets the colour read at offset 0: red before the rect fill, white before the
        // outlines, ellipse and arcs, and blue before the Arc2 remainder.
        assertEquals(listOf(0x09, 0x0C, 0x09, 0x0B, 0x0C, 0x0E, 0x10, 0x10, 0x10, 0x09, 0x10, 0x10), c.map { it.op })
        assertEquals(listOf(0xFF0000, 0xFFFFFF, 0x0000FF), listOf(c[0], c[2], c[9]).map { it.u32(0) })
        // The rect at 10,20 sized 100x50 with corner radius 5 becomes 20,40 200,100 with radius
        // 10, and its last byte is 1 for the fill and 0 for the outline below.
        assertEquals(listOf(20, 40, 200, 100, 10, 1), c[1].xy(0) + c[1].xy(3) + listOf(c[1].u8(6), c[1].u8(7)))
        assertEquals(listOf(20, 40, 200, 100, 10, 0), c[4].xy(0) + c[4].xy(3) + listOf(c[4].u8(6), c[4].u8(7)))
        // The ellipse centre 100,100 with radii 30 and 20 is sent doubled, as 200,200 and 60,40.
        assertEquals(listOf(200, 200, 60, 40, 0), c[5].xy(0) + c[5].xy(3) + c[5].u16(6))
        assertEquals(listOf(30f, 20f, 100f, 100f), listOf(ellipse.radiusX, ellipse.radiusY, ellipse.centerX, ellipse.centerY))
        // The box spans the centre minus and plus each radius: 70..130 by 80..120.
        assertEquals(listOf(70, 80, 130, 120), box(ellipse))
        // 0..180 clockwise from 12 o'clock crosses the device's 0, so it goes in two pieces; angles stay in degrees
        assertEquals(listOf(600, 200, 270, 360, 0, 90), c[6].xy(0) + c[6].xy(6) + c[7].xy(6))
        // Arc2 splits at 90: the first piece in the foreground colour, the rest in the secondary one
        assertEquals(listOf(listOf(0, 90), listOf(270, 360), listOf(0, 0)), listOf(c[8], c[10], c[11]).map { it.xy(6) })
    }

    @Test
    fun `text measures itself with its font, aligns its box and draws with its font slot`() {
        val text = Text().setResource(Font.StockFont.Large).setText("HI").setTextAlign(Align.center)
        text.setXY(320f, 100f)
        val cmd = frameOf(text).single { it.op == 0x08 }

        assertEquals(listOf(44f, 43f), listOf(text.getWidth(), text.getHeight()))
        // The command holds the font slot, the anchor 320,100 doubled, then two more bytes. The
        // bounding box instead starts half the 44-pixel width left of the anchor, at 298.
        assertEquals(listOf(2, 640, 200, 1, 2), listOf(cmd.u8(0)) + cmd.xy(1) + listOf(cmd.u8(4), cmd.u8(5)))
        assertEquals("HI", String(cmd.body, 6, 2))
        assertEquals(BoundingBox(298f, 100f, 342f, 143f), text.getBoundingBox())
    }

    @Test
    fun `line, polyline, polygon, path and arrow send their points`() {
        val polygon = Polygon().addPoint(0f, 0f).addPoint(20f, 0f).addPoint(0f, 20f).apply { setXY(100f, 0f); setFillColor(EvsColor.Green) }
        val path = Path().moveTo(0f, 0f).lineTo(10f, 0f).lineTo(10f, 10f).close().moveTo(50f, 0f).lineTo(60f, 0f)
        val c = frameOf(Line(10f, 10f, 50f, 30f), Polyline(floatArrayOf(0f, 0f, 10f, 0f, 10f, 10f)).apply { setXY(5f, 5f) },
            polygon, path, Arrow().apply { setDimensions(200f, 0f, 40f, 20f) })

        // The line's ends 10,10 and 50,30 go as 20,20 and 100,60.
        assertEquals(listOf(20, 20, 100, 60), c.single { it.op == 0x0F }.let { it.xy(0) + it.xy(3) })
        val paths = c.filter { it.op == 0x0D }
        assertEquals(listOf(3, 4, 2), paths.map { it.u8(0) })
        // The polyline at 5,5 adds its offset to each point, so 0,0 10,0 10,10 becomes 5,5 15,5
        // 15,15, then doubled.
        assertEquals(listOf(10, 10, 30, 10, 30, 30), paths[0].points(3))
        // close() repeats the first point, so the first subpath goes as four points that end back
        // at 0,0, and the second moveTo starts a separate path command.
        assertEquals(listOf(0, 0, 20, 0, 20, 20, 0, 0), paths[1].points(4))
        assertEquals(listOf(100, 0, 120, 0), paths[2].points(2))
        // polygon headers carry fill, convex and the point count; the outline goes first, then the fill
        val polys = c.filter { it.op == 0x12 }
        // 0x43 and 0xC3 differ only in the 0x80 bit, which is set for the fill that follows the
        // outline. Their low bits give the count 3, and the arrow's 0x08 gives 8 points.
        assertEquals(listOf(0x43, 0xC3, 0x08), polys.map { it.u8(0) })
        // The polygon points 0,0 20,0 0,20 are shifted by its position 100,0 and doubled.
        assertEquals(listOf(200, 0, 240, 0, 200, 40), polys[0].points(3))
        // the arrow's outline starts at its tip on the right, goes to the head's lower corner and back to the tip
        assertEquals(listOf(480, 20, 440, 40), polys[2].points(2))
        assertEquals(listOf(480, 20), polys[2].points(8).takeLast(2))
    }

    @Test
    fun `a path set from an array takes more points and shrinks to them`() {
        // The two array points plus lineTo give 5,5 9,8 7,10, and shrinkToPoints fits the size to
        // their extent: 9-5 = 4 wide and 10-5 = 5 high.
        val path = Path().setPath(floatArrayOf(5f, 5f, 9f, 8f), FloatArray(0), 2).lineTo(7f, 10f).shrinkToPoints()

        assertEquals(listOf(4f, 5f), listOf(path.getWidth(), path.getHeight()))
        // The points are sent relative to the corner 5,5, as 0,0 4,3 2,5, then doubled.
        assertEquals(listOf(0, 0, 8, 6, 4, 10), frameOf(path).single { it.op == 0x0D }.points(3))
    }

    @Test
    fun `an outline margin insets the outline and widens the fill evenly, turned or not`() {
        val flat = Rect().apply { setDimensions(10f, 20f, 100f, 50f); setOutlineMargin(2f) }
        val turned = Rect().apply { setDimensions(300f, 100f, 100f, 50f); setFillColor(EvsColor.Red); setOutlineMargin(2f); rotate(180f) }
        val c = frameOf(flat, turned)

        // the flat outline runs 2 pixels inside the box on every side
        assertEquals(listOf(24, 44, 192, 92), c.single { it.op == 0x0C }.let { it.xy(0) + it.xy(3) })
        // the turned fill reaches 2 pixels past the box on every side, 298..402 by 98..152
        assertEquals(listOf(804, 304, 596, 304, 596, 196, 804, 196), c.first { it.op == 0x12 }.points(4))
    }

    @Test
    fun `rotate, scale and translate move the drawn points and bounding boxes, and a group passes its transform on`() {
        val turned = Rect().apply { setDimensions(100f, 100f, 100f, 50f); rotate(90f) }
        val grown = Rect().apply { setDimensions(300f, 200f, 100f, 50f); scale(2f) }
        val child = Rect().setDimensions(5f, 5f, 10f, 10f)
        val group = UIElementsGroup().apply { setDimensions(500f, 0f, 100f, 100f); add(child); translateBy(10f, 20f) }
        val c = frameOf(turned, grown, group)

        // the rotated rect goes as a polygon of its turned corners
        assertEquals(listOf(350, 150, 350, 350, 250, 350, 250, 150), c.single { it.op == 0x12 }.points(4))
        // Scale 2 about the centre 350,225 turns 300,200 at 100x50 into 250,175 at 200x100. The
        // child lands at the group's 500,0 plus its own 5,5 plus the 10,20 translation, which is
        // 515,25.
        assertEquals(listOf(listOf(500, 350, 400, 200), listOf(1030, 50, 20, 20)), c.filter { it.op == 0x0C }.map { it.xy(0) + it.xy(3) })
        assertEquals(listOf(125, 75, 175, 175), box(turned))
        assertEquals(listOf(250, 175, 450, 275), box(grown))
        assertEquals(listOf(515, 25, 525, 35), box(child))
    }
}
