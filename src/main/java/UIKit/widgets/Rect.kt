/*
 * Draws a rectangle with an optional fill and an outline, square or rounded, and uses a four-point
 * polygon instead when the element is rotated. The fill grows outward by the outline margin, while
 * the outline shrinks inward by the same margin.
 */
package UIKit.widgets

import UIKit.app.CanvasBuffer
import UIKit.app.data.FillStyle

open class Rect : FillableElement {
    constructor() : super()
    constructor(id: String) : super(id)

    /**
     * The fill painted in onDraw covers the element's area, so the plain background is drawn only
     * when there is no fill color.
     */
    protected override fun drawBackground(canvas: CanvasBuffer) {
        if (getFillColor() == null) {
            super.drawBackground(canvas)
        }
    }

    protected override fun onDraw(canvas: CanvasBuffer) {
        super.onDraw(canvas)

        val fillColor = getFillColor()
        val foregroundColor = getForegroundColor()
        val hasRotate = getTransformer().hasRotate()

        if (fillColor != null) {
            // The fill extends by margin on every side: with margin 2 and width 10 it spans
            // -2..12, so it covers the inset outline.
            val minxy = -margin

            val maxw = getWidth() + margin
            val maxh = getHeight() + margin

            canvas.setColor(fillColor)

            // With a rotation the corners are passed as a polygon, and the polygon call takes no
            // corner radius.
            if (hasRotate) {
                canvas.drawPolygon(this, floatArrayOf(
                    minxy, minxy,
                    maxw, minxy,
                    maxw, maxh,
                    minxy, maxh
                ), 4, FillStyle.fill, true)
            } else {
                canvas.drawRect(this, minxy, minxy, maxw - minxy, maxh - minxy, radiusPix, FillStyle.fill)
            }
        }

        // The outline is skipped when the fill already has the foreground color. With margin 2 and
        // width 10, the outline spans 2..8 and uses the element's own pen thickness, shape and
        // line style.
        if (fillColor == null || fillColor != foregroundColor) {
            val maxw = getWidth() - margin
            val maxh = getHeight() - margin

            canvas.setColor(foregroundColor)
            canvas.setPenStyleInternal(_penThickness, _penShape, _lineStyle)

            if (hasRotate) {
                canvas.drawPolygon(this, floatArrayOf(
                    margin, margin,
                    maxw, margin,
                    maxw, maxh,
                    margin, maxh
                ), 4, FillStyle.outline, true)
            } else {
                canvas.drawRect(this, margin, margin, maxw - margin, maxh - margin, radiusPix, FillStyle.outline)
            }
        }
    }

    /**
     * Negative radii are stored as 0; the same clamp applies to the outline margin below.
     */
    fun setRoundedCorners(radiusPix: Float): Rect {
        this.radiusPix = radiusPix.coerceAtLeast(0f)
        return this
    }

    internal fun setOutlineMargin(pix: Float): Rect {
        margin = pix.coerceAtLeast(0f)
        return this
    }

    private var radiusPix = 0f
    private var margin = 0f
}
