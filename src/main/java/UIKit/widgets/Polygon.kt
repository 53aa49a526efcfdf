/*
 * Stores up to 64 vertices in a fixed array and draws them as an outline, a fill or both. Any
 * vertex change sets geometryChanged, and the next onDraw recomputes convexity once and passes it
 * to the canvas. shrinkToPoints moves the vertices so their bounding box starts at zero and sizes
 * the element to that box.
 */
package UIKit.widgets

import UIKit.app.CanvasBuffer
import UIKit.app.data.FillStyle

@kotlin.ExperimentalStdlibApi
public open class Polygon : FillableElement {

    public constructor(): super() { }
    public constructor(id: String): super(id) { }

    /**
     * 128 floats hold 64 interleaved x,y pairs; addPoint and addMany stop adding once the array is
     * full.
     */
    private val xyPoints = FloatArray(128)
    private var pointsSize = 0
    private var geometryChanged = true
    private var isConvex = true;

    protected override fun onDraw(canvas: CanvasBuffer) {
        super.onDraw(canvas)

        if (geometryChanged) { isConvex = checkConvex(); geometryChanged = false }

        val fgColor = getForegroundColor()
        val fillColor = getFillColor() //can be null

        // The outline is skipped only when a fill of the same color is set, in which case only the
        // fill is drawn.
        if (fillColor == null || fillColor != fgColor ) {
            canvas.setColor(fgColor)
            canvas.setPenStyleInternal(_penThickness, _penShape, _lineStyle)
            canvas.drawPolygon(this, xyPoints, pointsSize, FillStyle.outline, isConvex)
        }
        if (fillColor != null) {
            canvas.setColor(fillColor)
            canvas.drawPolygon(this, xyPoints, pointsSize, FillStyle.fill, isConvex)
        }
    }

    //check is convex with cross products
    private fun checkConvex(): Boolean {
        // Three or fewer vertices are treated as convex without checking.
        if (pointsSize <= 3) return true;

        var res: Float = 0f
        for (i: Int in 0 until pointsSize) {
            val idx0 = 2 * i                        //current P vertice
            val idx1 = 2 * ((i+1) % pointsSize)     //next vertice (vector P -> V)
            val idx2 = 2 * ((i+2) % pointsSize)     //vertice after next (U)
            val px = xyPoints[idx0]
            val py = xyPoints[idx0 + 1]

            val vx = xyPoints[idx1] - px
            val vy = xyPoints[idx1 +1] - py
            val ux = xyPoints[idx2]
            val uy = xyPoints[idx2+1]

            // Each value is the cross product (U − P) × (V − P), whose sign tells which side of
            // edge P->V the vertex U lies on; e.g. P (0,0), V (1,0), U (1,1) gives −1. Every later
            // sign is compared with this first one, and any opposite sign means the polygon is not
            // convex.
            if (i== 0) res = ux * vy - uy * vx + vx * py - vy * px
            else {
                val newres = ux * vy - uy * vx + vx * py - vy * px
                if (newres > 0 && res < 0  ||  newres < 0  &&  res > 0) return false;
            }
        }
        return true
    }

    internal fun shrinkToPoints(): Polygon {
        // Fewer than three vertices leave both the points and the size untouched.
        if (pointsSize < 3) return this
        var minX = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        for (i in 0 until pointsSize) {
            val x = xyPoints[2 * i]; val y = xyPoints[2 * i + 1]
            minX = minOf(minX, x)
            maxX = maxOf(maxX, x)
            minY = minOf(minY, y)
            maxY = maxOf(maxY, y)
        }
        setWidth(maxX - minX)
        setHeight(maxY - minY)
        for (i in 0 until pointsSize) {
            xyPoints[2 * i] -= minX
            xyPoints[2 * i + 1] -= minY
        }
        return this
    }

    public fun addMany(xs: FloatArray, ys: FloatArray, size: Int): Polygon {
        // Rejects the whole call for a zero size or arrays shorter than size; otherwise vertices
        // past the 64-slot capacity are dropped.
        if (size == 0  ||  xs.size < size  ||  ys.size < size) return this
        for (i in 0 until size) {
            val idx = 2 * pointsSize;
            if (idx >= xyPoints.size) break
            xyPoints[idx] = xs[i]
            xyPoints[idx + 1] = ys[i]
            pointsSize++
        }
        invalidate();
        geometryChanged = true;
        return this
    }

    //to get max points check the field above
    public fun getPointsCount(): Int { return pointsSize }

    public fun addPoint(x: Float, y: Float): Polygon {
        // When the array is full, the point is ignored and nothing is invalidated.
        if (2 * pointsSize >= xyPoints.size) return this;
        xyPoints[2 * pointsSize] = x
        xyPoints[2 * pointsSize + 1] = y
        pointsSize++
        invalidate();
        geometryChanged = true;
        return this
    }

    public fun clear(): Polygon {
        pointsSize = 0
        invalidate();
        geometryChanged = true;
        return this;
    }

}
