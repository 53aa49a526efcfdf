package UIKit.internal.helpers

import UIKit.app.data.BoundingBox
import kotlin.experimental.and
import kotlin.experimental.or

class PointsClipper {

    /**
     * Outcode bits may be combined: a point beyond a corner sets one horizontal and one vertical
     * bit.
     */
    private var INSIDE: Byte = 0 // 0000
    private val LEFT: Byte = 1   // 0001
    private val RIGHT: Byte = 2  // 0010
    private val BOTTOM: Byte = 4 // 0100
    private val TOP: Byte = 8    // 1000

    /**
     * Compute the bit code for a point (x, y) using the clip rectangle
     * bounded diagonally by (xMin, yMin), and (xMax, yMax)
     */
    fun computeCode(clipRect: BoundingBox, x: Float, y: Float): Byte {
        // initialized as being inside of clip window
        var code = INSIDE

        // Points exactly on an edge count as inside.
        if (x < clipRect.topLeftX) // to the left of clip window
            code = (code or LEFT)
        else if (x > clipRect.bottomRightX) // to the right of clip window
            code = (code or RIGHT)

        // Screen coordinates grow downward, so y below topLeftY is above the window and gets TOP.
        if (y < clipRect.topLeftY) // above the clip window
            code = (code or TOP)
        else if (y > clipRect.bottomRightY) // below the clip window
            code = (code or BOTTOM)

        return code
    }

    /**
     * Cohen–Sutherland clipping algorithm clips a line from
     * P0 = (x0, y0) to P1 = (x1, y1) against a rectangle with
     * diagonal from (xMin, yMin) to (xMax, yMax).
     */
    @Throws(Exception::class)
    fun clipLine(clipRect: BoundingBox, points: kotlin.FloatArray): Boolean {
        // The array is both input and output, so its layout must stay fixed at four values.
        if (points.size != 4)
            throw Exception("Points array must have 4 values in format [x1,y1, x2,y2]")

        var x0 = points[0]
        var y0 = points[1]
        var x1 = points[2]
        var y1 = points[3]

        // compute outCodes for P0, P1, and whatever point lies outside the clip rectangle
        var outCode0 = computeCode(clipRect, x0, y0)
        var outCode1 = computeCode(clipRect, x1, y1)
        var isClippedLineFound = false

        do {
            // Kotlin infix or/and bind tighter than ==, so this compares the combined code with
            // INSIDE.
            if (outCode0 or outCode1 == INSIDE) {
                // bitwise OR is 0: both points inside window: draw
                isClippedLineFound = true
                break
            } else if (outCode0 and outCode1 != INSIDE) {
                // bitwise AND is not 0: both points share an outside zone (LEFT, RIGHT, TOP, or BOTTOM)
                // so both must be outside window; exit
                break
            } else {
                // failed both tests, so calculate the line segment to clip
                // from an outside point to an intersection with clip edge
                var x = 0.0f
                var y = 0.0f

                // At least one endpoint is outside the clip rectangle; pick it.
                val outCodeOut = if (outCode0 != INSIDE) outCode0 else outCode1

                // Now find the intersection point;
                // use formulas:
                //   slope = (y1 - y0) / (x1 - x0)
                //   x = x0 + (1 / slope) * (ym - y0), where ym is yMin or yMax
                //   y = y0 + slope * (xm - x0), where xm is xMin or xMax
                // No need to worry about divide-by-zero because, in each case, the
                // outCode bit being tested guarantees the denominator is non-zero
                if (outCodeOut and TOP != INSIDE) {           // Line clips top edge of clip rectangle
                    // The TOP bit means y0 and y1 lie on opposite sides of topLeftY, so y1 - y0 is
                    // non-zero.
                    x = x0 + (x1 - x0) * (clipRect.topLeftY - y0) / (y1 - y0)
                    y = clipRect.topLeftY
                } else if (outCodeOut and BOTTOM != INSIDE) { // Line clips bottom edge of clip rectangle
                    x = x0 + (x1 - x0) * (clipRect.bottomRightY - y0) / (y1 - y0)
                    y = clipRect.bottomRightY
                } else if (outCodeOut and RIGHT != INSIDE) {  // Line clips right edge of clip rectangle
                    y = y0 + (y1 - y0) * (clipRect.bottomRightX - x0) / (x1 - x0)
                    x = clipRect.bottomRightX
                } else if (outCodeOut and LEFT != INSIDE) {   // Line clips left edge of clip rectangle
                    y = y0 + (y1 - y0) * (clipRect.topLeftX - x0) / (x1 - x0)
                    x = clipRect.topLeftX
                } else {
                    // Not reached while outCodeOut is non-zero, since one of the four bits must be
                    // set.
                    x = Float.NaN
                    y = Float.NaN
                }

                // Now we move _outside_ point to intersection point to clip
                // and get ready for next pass.
                if (outCodeOut == outCode0) {
                    x0 = x
                    y0 = y
                    outCode0 = computeCode(clipRect, x0, y0)
                } else {
                    x1 = x
                    y1 = y
                    outCode1 = computeCode(clipRect, x1, y1)
                }
            }
        } while (true)

        // write back the (possibly clipped) endpoints
        points[0] = x0
        points[1] = y0
        points[2] = x1
        points[3] = y1

        return isClippedLineFound
    }
}
