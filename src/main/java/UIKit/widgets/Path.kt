/*
 * Builds one or more sub-paths of interleaved x,y floats and draws each with the foreground pen.
 * moveTo starts a new sub-path, while addPoint, lineTo and close extend the last one, creating it
 * if none exists. Every point updates a shared running bounding box and point count.
 * shrinkToPoints uses these to resize the element and shift all points so the box starts at zero.
 * Each sub-path holds at most MAX_POINTS points.
 */
package UIKit.widgets

import UIKit.app.CanvasBuffer
import UIKit.app.global.os

@kotlin.ExperimentalStdlibApi
public open class Path : UIElement {

    private val TAG = "PathWidget"
    private val MAX_POINTS = 64

    public val sequentialPathMaxPoints: Int
        get() = MAX_POINTS

    /**
     * Sub-paths in drawing order; the last one is extended by addPoint, lineTo and close.
     */
    private val paths = ArrayList<SinglePath>(2)
    private var pointCount = 0

    //bounding box
    private var minX = Float.POSITIVE_INFINITY
    /**
     * With minX, these start at opposite infinities so the first point sets all four bounds; clear
     * restores them.
     */
    private var maxX = Float.NEGATIVE_INFINITY
    private var minY = Float.POSITIVE_INFINITY
    private var maxY = Float.NEGATIVE_INFINITY

    public constructor(): super() {}
    public constructor(id: String): super(id) {}

    protected override fun onDraw(canvas: CanvasBuffer) {
        super.onDraw(canvas)
        canvas.setColor(getForegroundColor())
        canvas.setPenStyleInternal(_penThickness, _penShape, _lineStyle)
        for (p: SinglePath in paths)
            canvas.drawPath(this, p.xys, p.size)
    }

    public fun close(): Path {
        // Appends a copy of the last sub-path's first point to close the shape; a sub-path with
        // fewer than two points is left alone.
        if (getPointsCount() == 0) return this
        val p = assurePath(false)
        if (p.size < 2) return this
        add(p, p.xys[0], p.xys[1])
        return this
    }

    public fun addPoint(x: Float, y: Float): Path {
        val p = assurePath(false)
        add(p, x, y);
        return this
    }

    public fun lineTo(x: Float, y: Float): Path { //synonym for 'addPoint'
        val p = assurePath(false)
        add(p, x, y);
        return this
    }

    public fun moveTo(x: Float, y: Float): Path { //create a new path
        val p = assurePath(true)
        add(p, x, y);
        return this
    }

    private fun add(p: SinglePath, x: Float, y: Float) {
        // At the cap the point is logged and dropped, leaving the bounds and the count unchanged.
        if (p.size == MAX_POINTS) {
            os.logger?.warning(TAG, "path is too long " + this)
            return
        }
        p.add(x, y);

        //update bounding box
        minX = minOf(minX, x)
        maxX = maxOf(maxX, x)
        minY = minOf(minY, y)
        maxY = maxOf(maxY, y)

        pointCount++
        invalidate()
    }

    /**
     * The ys argument is not read; xys holds interleaved x,y pairs.
     */
    public fun setPath(xys: FloatArray, ys: FloatArray, size: Int, clonePoints: Boolean = true): Path {
        // Always adds a new sub-path, truncated to MAX_POINTS, and folds its points into the
        // bounding box and the count.
        val sp = SinglePath(xys, size, clonePoints)
        paths.add(sp)
        pointCount += sp.size
        for (i in 0 until sp.size) {
            minX = minOf(minX, sp.xys[2 * i])
            maxX = maxOf(maxX, sp.xys[2 * i])
            minY = minOf(minY, sp.xys[2 * i + 1])
            maxY = maxOf(maxY, sp.xys[2 * i + 1])
        }
        invalidate()

        return this
    }

    private fun assurePath(forceNew: Boolean): SinglePath {
        var path: SinglePath
        if (forceNew  ||  paths.size == 0) {
            path = SinglePath()
            paths.add(path)
        } else path = paths.last()
        return path
    }

    public fun getPointsCount(): Int { return pointCount }

    private inner class SinglePath {
        var size: Int = 0
        var xys: FloatArray

        constructor() {
            xys = FloatArray(2 * MAX_POINTS)
        }

        constructor(_xys: FloatArray, _size: Int, clonePoints: Boolean) {
            if (_size > MAX_POINTS) os.logger?.warning(TAG, "path ctor: too many points " + this + " (" + _size + "/" + MAX_POINTS + ")")
            // Without cloning, the caller's array is used directly, so shrinkToPoints shifts the
            // caller's values too.
            size = _size.coerceAtMost(MAX_POINTS)
            if (clonePoints) {
                val arr = FloatArray(size * 2)
                for (i in 0 until size * 2) arr[i] = _xys[i]
                xys = arr
            } else xys = _xys
        }
        fun add(x: Float, y: Float) {
            // An array taken by setPath may hold just its points; it is widened to the cap first.
            if (xys.size < 2 * size + 2) xys = xys.copyOf(2 * MAX_POINTS)
            xys[2 * size] = x
            xys[2 * size + 1] = y
            size++
        }
    }

    public fun clear(): Path {
        paths.clear()
        pointCount = 0;

        minX = Float.POSITIVE_INFINITY
        maxX = Float.NEGATIVE_INFINITY
        minY = Float.POSITIVE_INFINITY
        maxY = Float.NEGATIVE_INFINITY

        invalidate()
        return this
    }

    internal fun shrinkToPoints(): Path {
        // With zero or one point there is nothing to measure.
        if (this.getPointsCount() <= 1) return this
        // Example: points (2,3) and (10,7) give an 8x4 size and become (0,0) and (8,4), and the
        // box is then stored as starting at zero.
        setWidth(maxX - minX)
        setHeight(maxY - minY)
        for (p in paths) {
            for (i in 0 until p.size) {
                p.xys[2 * i] -= minX
                p.xys[2 * i + 1] -= minY
            }
        }
        maxX -= minX; minX = 0f
        maxY -= minY; minY = 0f
        return this
    }

}
