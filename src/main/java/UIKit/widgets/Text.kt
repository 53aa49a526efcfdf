/*
 * Draws a single line of text in a font resource, anchored at x according to its alignment, so
 * left, center and right text all extend from the same point. Width and height are the font's
 * measurements of the string, cached on every text or font change, unless a size was set from
 * outside. Nothing is drawn until the font resource is ready. Scaling and rotation are ignored.
 */
package UIKit.widgets

import UIKit.app.CanvasBuffer
import UIKit.app.data.Align
import UIKit.app.data.BoundingBox
import UIKit.app.data.FillStyle
import UIKit.app.data.Pivot
import UIKit.app.global.MTU_SIZE_TO_SEND
import UIKit.app.global.os
import UIKit.app.resources.Font
import UIKit.app.resources.FontLarge
import UIKit.app.resources.FontMedium
import UIKit.app.resources.FontSmall

open class Text : UIResourceElement {
    constructor() : super()
    constructor(id: String) : super(id)
    constructor(font: Font) : super() {
        setResource(font)
    }
    constructor(id: String, font: Font) : super(id) {
        setResource(font)
    }

    protected override fun onDraw(canvas: CanvasBuffer) {
        // Nothing, not even the background, is drawn until UIResourceElement.beforeDraw has seen
        // the font uploaded.
        if (!isResourceReady) {
            return
        }

        super.onDraw(canvas)

        canvas.setColor(getForegroundColor())
        canvas.drawText(this, _font, 0f, 0f, _textBytes, _align)
    }

    override fun isDirty(): Boolean {
        if (_font.stockFont != null) {
            // при использовании предустановленных шрифтов проверка
            // состояния ресурсов не нужна
            return super.isDirty()
        }
        // A custom font reports dirty only once it is configured and uploaded, so no redraw is
        // requested before the font can be drawn.
        return _font.wasConfigured() && super.isDirty() && _font.wasUploadedToGlasses()
    }

    val text: String
        get() = _text

    fun setText(text: String): Text {
        var t = text
        // The length cap is the smaller of MTU_SIZE_TO_SEND minus 10 and 128 characters. For
        // example, with a cap of 128, a 200-character string keeps its first 128 characters.
        val maxSize = (MTU_SIZE_TO_SEND - 10).coerceAtMost(128)
        if (t.length > maxSize) {
            t = t.take(maxSize)
        }
        // Setting the same text again, compared after truncation, changes nothing and does not
        // invalidate.
        if (_text == t) {
            return this
        }
        _text = t
        _textBytes = _text.encodeToByteArray()
        cachedMeasuredWidth = _font.getMeasuredContentWidth(_text)
        cachedMeasuredHeight = _font.getMeasuredContentHeight(_text)
        invalidate()
        return this
    }

    val resource: Font
        get() = _font

    /**
     * Unless the size was set from outside, it is the cached measurement of the current text.
     */
    override fun getWidth() = if (_widthWasExternallySet) super.getWidth() else cachedMeasuredWidth
    override fun getHeight() = if (_heightWasExternallySet) super.getHeight() else cachedMeasuredHeight

    override fun getUIResource(): Font {
        return _font
    }

    protected override fun drawBackground(canvas: CanvasBuffer) {
        val backgroundColor = getBackgroundColor()
        if (backgroundColor != null) {
            val w = getWidth()
            // The rectangle starts at the anchor for left alignment, ends at it for right
            // alignment, and straddles it for center: width 40 centered spans -20..20.
            val x = when (_align) {
                Align.left -> 0f
                Align.right -> -w
                Align.center -> -w / 2f
            }
            canvas.setColor(backgroundColor)
            canvas.drawRect(this, x, 0f, w, getHeight(), 0f, FillStyle.fill)
        }
    }

    protected override fun drawBorder(canvas: CanvasBuffer, color: Int, widthPix: Int, cornerRadiusPix: Float) {
        canvas.setColor(color)
        canvas.setPenThickness(widthPix)
        val w = getWidth()
        val x = when (_align) {
            Align.left -> 0f
            Align.right -> -w
            Align.center -> -w / 2f
        }
        canvas.drawRect(this, x, 0f, w, getHeight(), cornerRadiusPix, FillStyle.outline)
    }

    open fun getMeasuredContentWidth(): Float {
        return cachedMeasuredWidth
    }

    open fun getMeasuredContentHeight(): Float {
        return cachedMeasuredHeight
    }

    fun setTextAlign(align: Align): Text {
        _align = align
        invalidate()
        return this
    }

    val textAlign: Align
        get() = _align

    /**
     * x becomes the text's horizontal center, because the alignment switches to center.
     */
    fun setCenter(x: Float): Text {
        _align = Align.center
        super.setX(x)
        return this
    }

    fun setResource(stockFont: Font.StockFont): Text {
        return setResource(getStockFont(stockFont))
    }

    /**
     * Each call builds a new font object for the stock size.
     */
    private fun getStockFont(stockFont: Font.StockFont): Font {
        return when (stockFont) {
            Font.StockFont.Small -> FontSmall()
            Font.StockFont.Medium -> FontMedium()
            Font.StockFont.Large -> FontLarge()
        }
    }

    fun setResource(font: Font): Text {
        // An unconfigured font is refused with an error log, and the current font is kept.
        if (!font.wasConfigured()) {
            os.logger?.error(TAG, "invalid Font " + font)
            return this
        }
        if (font == _font) {
            return this
        }
        _font = font
        _font.loadResource()
        // The new font has to be uploaded again, so readiness is reset and drawing pauses until
        // beforeDraw sees the upload.
        isResourceReady = false
        cachedMeasuredWidth = _font.getMeasuredContentWidth(_text)
        cachedMeasuredHeight = _font.getMeasuredContentHeight(_text)
        // setWidthHeight copies the newly measured size into the base fields but marks both sizes
        // as external. Saving and restoring the flags lets a measured size keep following later
        // text changes.
        val lw = _widthWasExternallySet
        val lh = _heightWasExternallySet
        setWidthHeight(getWidth(), getHeight())
        _widthWasExternallySet = lw
        _heightWasExternallySet = lh
        invalidate()
        return this
    }

    /**
     * These overrides leave the transformer untouched and simply return the element.
     */
    override fun scale(sx: Float, sy: Float): UIElement { return this }
    override fun scale(sx: Float, sy: Float, px: Float, py: Float, pivot: Pivot): UIElement { return this }
    override fun rotate(angleDegrees: Float): UIElement { return this }
    override fun rotate(angleDegrees: Float, px: Float, py: Float, pivot: Pivot): UIElement { return this }

    override fun drawBoundingBox(canvas: CanvasBuffer, color: Int, penThickness: Int) {
        // The caller's color and pen are saved and restored around the outline.
        val currentColor = canvas.color
        val currentPen = canvas.penThickness
        canvas.setColor(color)
        canvas.setPenThickness(penThickness)
        val w = getWidth()
        val x = when (_align) {
            Align.left -> 0f
            Align.right -> -w
            Align.center -> -w / 2f
        }
        canvas.drawRect(this, x, 0f, w, getHeight(), 0f, FillStyle.outline)
        canvas.setColor(currentColor)
        canvas.setPenThickness(currentPen)
    }


    override fun toString(): String {
        return super.toString() + " | " + _text
    }

    override fun calcBoundingBox() {
        super.calcBoundingBox()

        // Shifts the box by the same alignment offset used in drawing, because the base box begins
        // at the anchor x.
        if (_align == Align.center) {
            _transformedBox.topLeftX -= getWidth() / 2
            _transformedBox.bottomRightX -= getWidth() / 2
        } else if (_align == Align.right) {
            _transformedBox.topLeftX -= getWidth()
            _transformedBox.bottomRightX -= getWidth()
        }
    }

    private val TAG = "TextWidget"

    private var _font: Font = FontSmall()
    private var _text: String = ""
    private var _textBytes: ByteArray = ByteArray(0)

    private var _align : Align = Align.left

    private var cachedMeasuredWidth = 0f
    private var cachedMeasuredHeight = 0f
}
