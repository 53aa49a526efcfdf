/*
 * Keeps an editable list of up to 64 points as interleaved x,y floats, supports insertion and
 * removal at any index, and draws them as one open path with the foreground pen. Each edit
 * invalidates the element; getX and getY throw for indices outside 0 until size.
 */
package UIKit.widgets

import UIKit.app.CanvasBuffer

@kotlin.ExperimentalStdlibApi
public open class Polyline: UIElement{

    private val TAG = "Polyline"
    private val MAX_POINTS = 64
    private val xys = ArrayList<Float>(2 * MAX_POINTS)
    private var size = 0

    public val maxPoints: Int
        get() = MAX_POINTS

    public constructor(): super() {}
    public constructor(id: String): super(id) {}

    public constructor(_xys: FloatArray, id: String): super(id) {
        // An empty array, or one longer than 128 floats, leaves the polyline empty.
        if (_xys.size == 0 || _xys.size > 2 * MAX_POINTS) return
        for (i in _xys.indices) xys.add(_xys[i])
        size = _xys.size / 2
    }

    public constructor(_xys: FloatArray): super() {
        if (_xys.size == 0 || _xys.size > 2 * MAX_POINTS) return
        for (i in _xys.indices) xys.add(_xys[i])
        size = _xys.size / 2
    }

    protected override fun onDraw(canvas: CanvasBuffer) {
        super.onDraw(canvas)
        canvas.setColor(this.getForegroundColor())
        canvas.setPenStyleInternal(_penThickness, _penShape, _lineStyle)

        // The list is copied into a FloatArray on every draw, since drawPath takes a primitive
        // array.
        val pts = FloatArray(xys.size)
        for (i in xys.indices) pts[i] = xys[i]
        canvas.drawPath(this, pts, size)
    }

    public fun add(x: Float, y: Float): Polyline { return addAt(size, x, y) }

    public fun addAt(index: Int, x: Float, y: Float): Polyline {
        if (size == MAX_POINTS) return this

        // The index is clamped to 0..size, so out-of-range inserts go to the start or the end;
        // e.g. index 9 with 3 points inserts at float index 6, the end.
        val iToAdd = 2 * index.coerceAtLeast(0).coerceAtMost(size)

        xys.add(iToAdd, x)
        xys.add(iToAdd + 1, y)

        size++
        invalidate()
        return this
    }

    public fun removeAt(index: Int): Polyline {
        if (index < 0  ||  index >= size) return this
        xys.removeAt(2 * index)
        // After x at 2*index is removed, y shifts down into the same slot, so the same position
        // removes it.
        xys.removeAt(2 * index); //no error
        size--
        invalidate()
        return this
    }

    public fun removeLast(): Polyline {
        // On an empty polyline this passes -1, which removeAt ignores.
        removeAt(this.size - 1);
        return this;
    }

    public fun removeFirst(): Polyline {
        removeAt(0)
        return this;
    }

    public fun size(): Int {
        return this.size
    }

    public fun getX(index: Int): Float {
        if (index < 0  ||  index >= size) throw IndexOutOfBoundsException("got " + index + ", size is " + size);
        return xys[2 * index]
    }

    public fun getY(index: Int): Float {
        if (index < 0  ||  index >= size) throw IndexOutOfBoundsException("got " + index + ", size is " + size);
        return xys[2 * index + 1]
    }

    public fun clear(): Polyline {
        xys.clear()
        size = 0
        invalidate()
        return this
    }
}
