package UIKit.widgets

import UIKit.app.CanvasBuffer
import UIKit.app.data.Direction
import UIKit.app.data.FillStyle

/**
 * A geometric shape that has a specific direction.
 */
class Arrow : FillableElement {
    /**
     * Constructor. Use this constructor to create an [Arrow] in Kotlin file.
     *
     */
    constructor() : super()

    /**
     * The [Arrow] class constructor.
     *
     * @param id the id of the view for setting colors in [OS.systemTheme][ColorTheme]
     *
     */
    constructor(id: String) : super(id)

    /**
     * Direction of the arrow.
     *
     * Default is [right].
     */
    var direction: Direction = Direction.right
        private set

    /**
     * A negative value means unset; the fillPoints functions treat any value <= 0 as automatic.
     */
    private var headLength = -1.0f
    private var bodyLength = -1.0f
    private var bodyWidth = -1.0f

    /**
     * Set arrow info.
     *
     * @param length Length of the body in Pixels
     * @param width Width of the body in Pixels
     *
     * @return [Arrow] this arrow after setting its info.
     */
    fun setArrowBodyInfo(length: Float, width: Float): Arrow {
        bodyLength = length
        bodyWidth = width
        invalidate()
        return this
    }

    /**
     * To change just head length of the arrow body, call this function.
     * If head length is not set, it will be automatically changed with the setting of body length.
     *
     * @param length Length of the head in Pixels, set to 0 for automatic.
     *
     * @return [Arrow] this arrow after setting its info.
     */
    fun setArrowHeadInfo(length: Float): Arrow {
        headLength = length
        invalidate()
        return this
    }

    /**
     * Set the direction of the arrow.
     *
     * @param direction [Direction] the direction.
     *
     * @return [Arrow] this arrow after setting its info.
     */
    fun setDirection(direction: Direction): Arrow {
        this.direction = direction
        invalidate()
        return this
    }

    /**
     * @suppress
     */
    override fun rotate(angleDegrees: Float): UIElement {
        // Rotation is about the element's own center, not its top-left corner.
        return rotate(angleDegrees, this.getWidth() / 2f, this.getHeight() / 2f)
    }

    /**
     * @suppress
     * Given a canvas, draws this Arrow on that.
     * It is recommended that this method not to be called explicitly.
     *
     * @param canvas Abstraction of a canvas or screen to draw the object on
     */
    override fun draw(canvas: CanvasBuffer) {
        super.draw(canvas)
        val fColor = getForegroundColor()
        val fillC = getFillColor()
        if (fillC != null) {
            canvas.setColor(fillC)
            canvas.setPenStyleInternal(_penThickness, _penShape, _lineStyle)
            drawArrow(canvas, FillStyle.fill)
        }
        // The outline is skipped only when the fill color equals the foreground, because it would
        // be invisible against the fill.
        if (fillC == null || fillC != fColor) {
            canvas.setColor(fColor)
            canvas.setPenStyleInternal(_penThickness, _penShape, _lineStyle)
            drawArrow(canvas, FillStyle.outline)
        }
    }

    private fun drawArrow(canvas: CanvasBuffer, fillStyle: FillStyle) {
        // Seven distinct corners plus one closing point that repeats the first, so each array
        // holds 8 entries.
        val points = 7
        val x = FloatArray(points + 1)
        val y = FloatArray(points + 1)
        val r = when (direction) {
            Direction.up -> fillPointsUp(x, y)
            Direction.down -> fillPointsDown(x, y)
            Direction.left -> fillPointsLeft(x, y)
            Direction.right -> fillPointsRight(x, y)
        }
        val pts = FloatArray(2 * x.size)
        x.indices.forEach {
            pts[2 * it] = x[it]
            pts[2 * it + 1] = y[it]
        }
        if (r) {
            // x.size is always 8 here, so the final flag passed to drawPolygon is always false.
            canvas.drawPolygon(this, pts, x.size, fillStyle, x.size <= 3)
        }

    }

    private fun fillPointsRight(x: FloatArray, y: FloatArray): Boolean {
        val bWidth: Float = when {
            // A body width of height - 2 or more is replaced by the default, the same as an
            // unset width; with height 50 that default is 20.
            this.bodyWidth <= 0 -> getHeight() / 2.5f
            this.bodyWidth >= getHeight() - 2 -> getHeight() / 2.5f
            else -> this.bodyWidth
        }
        var headLen = headLength
        var bodyLen = bodyLength
        // When both lengths are unset they split the width evenly. When one is unset it takes what
        // is left: width 100 with head 30 gives body 70. Both set may not add up to width.
        if (bodyLen <= 0 && headLen <= 0) {
            headLen = getWidth() / 2f
            bodyLen = getWidth() / 2f
        } else if (bodyLen <= 0) {
            bodyLen = getWidth() - headLen
        } else if (headLen <= 0) {
            headLen = getWidth() - bodyLen
        }
        var i = 0
        // Points run clockwise from the tip at the right middle through the lower head corner, the
        // body, the upper head corner, and back to the tip.
        x[i] = getWidth()
        y[i++] = getHeight() / 2
        x[i] = getWidth() - headLen
        y[i++] = getHeight()
        x[i] = bodyLen
        y[i++] = (getHeight() / 2f) + (bWidth / 2f)
        x[i] = 0.0f
        y[i++] = (getHeight() / 2f) + (bWidth / 2f)
        x[i] = 0.0f
        y[i++] = (getHeight() / 2f) - (bWidth / 2f)
        x[i] = bodyLen
        y[i++] = (getHeight() / 2f) - (bWidth / 2f)
        x[i] = getWidth() - headLen
        y[i++] = 0.0f
        x[i] = getWidth()
        y[i] = getHeight() / 2
        return true
    }

    private fun fillPointsLeft(x: FloatArray, y: FloatArray): Boolean {
        val bWidth: Float = when { // if width is not set by user.
            this.bodyWidth <= 0 -> getHeight() / 2.5f
            this.bodyWidth >= getHeight() - 2 -> getHeight() / 2.5f // if width bigger than height then cancel in favour of height
            else -> this.bodyWidth
        }
        var headLen = headLength
        var bodyLen = bodyLength
        if (bodyLen <= 0 && headLen <= 0) {
            headLen = getWidth() / 2f
            bodyLen = getWidth() / 2f
        } else if (bodyLen <= 0) {
            bodyLen = getWidth() - headLen
        } else if (headLen <= 0) {
            headLen = getWidth() - bodyLen
        }
        var i = 0
        x[i] = 0.0f
        y[i++] = getHeight() / 2
        x[i] = headLen
        y[i++] = getHeight()
        x[i] = getWidth() - bodyLen
        y[i++] = (getHeight() / 2f) + (bWidth / 2f)
        x[i] = getWidth()
        y[i++] = (getHeight() / 2f) + (bWidth / 2f)
        x[i] = getWidth()
        y[i++] = (getHeight() / 2f) - (bWidth / 2f)
        x[i] = getWidth() - bodyLen
        y[i++] = (getHeight() / 2f) - (bWidth / 2f)
        x[i] = headLen
        y[i++] = 0.0f
        x[i] = 0.0f
        y[i] = getHeight() / 2
        return true
    }

    private fun fillPointsDown(x: FloatArray, y: FloatArray): Boolean {
        val bWidth: Float = when { // if width is not set by user.
            // Vertical arrows take the body width across the element width, not the height.
            this.bodyWidth <= 0 -> getWidth() / 2.5f
            this.bodyWidth >= getWidth() - 2 -> getWidth() / 2.5f // if body width is not smaller than the arrow width then use the default
            else -> this.bodyWidth
        }
        var headLen = headLength
        var bodyLen = bodyLength
        if (bodyLen <= 0 && headLen <= 0) {
            headLen = getHeight() / 2f
            bodyLen = getHeight() / 2f
        } else if (bodyLen <= 0) {
            bodyLen = getHeight() - headLen
        } else if (headLen <= 0) {
            headLen = getHeight() - bodyLen
        }
        var i = 0
        // The tip is at the bottom middle; the body runs from y 0 down to bodyLen, and the head
        // starts at height - headLen.
        y[i] = getHeight()
        x[i++] = getWidth() / 2
        y[i] = getHeight() - headLen
        x[i++] = getWidth()
        y[i] = bodyLen
        x[i++] = (getWidth() / 2f) + (bWidth / 2f)
        y[i] = 0.0f
        x[i++] = (getWidth() / 2f) + (bWidth / 2f)
        y[i] = 0.0f
        x[i++] = (getWidth() / 2f) - (bWidth / 2f)
        y[i] = bodyLen
        x[i++] = (getWidth() / 2f) - (bWidth / 2f)
        y[i] = getHeight() - headLen
        x[i++] = 0.0f
        y[i] = getHeight()
        x[i] = getWidth() / 2
        return true
    }

    private fun fillPointsUp(x: FloatArray, y: FloatArray): Boolean {

        val bWidth: Float = when { // if width is not set by user.
            this.bodyWidth <= 0 -> getWidth() / 2.5f
            this.bodyWidth >= getWidth() - 2 -> getWidth() / 2.5f // if body width is not smaller than the arrow width then use the default
            else -> this.bodyWidth
        }
        var headLen = headLength
        var bodyLen = bodyLength
        if (bodyLen <= 0 && headLen <= 0) {
            headLen = getHeight() / 2f
            bodyLen = getHeight() / 2f
        } else if (bodyLen <= 0) {
            bodyLen = getHeight() - headLen
        } else if (headLen <= 0) {
            headLen = getHeight() - bodyLen
        }
        var i = 0
        // This mirrors the down arrow: the tip is at the top middle and the body spans from height
        // - bodyLen to the bottom.
        y[i] = 0.0f
        x[i++] = getWidth() / 2
        y[i] = headLen
        x[i++] = getWidth()
        y[i] = getHeight() - bodyLen
        x[i++] = (getWidth() / 2f) + (bWidth / 2f)
        y[i] = getHeight()
        x[i++] = (getWidth() / 2f) + (bWidth / 2f)
        y[i] = getHeight()
        x[i++] = (getWidth() / 2f) - (bWidth / 2f)
        y[i] = getHeight() - bodyLen
        x[i++] = (getWidth() / 2f) - (bWidth / 2f)
        y[i] = headLen
        x[i++] = 0.0f
        y[i] = 0.0f
        x[i] = getWidth() / 2
        return true
    }


}
