package UIKit.widgets

import UIKit.app.Animator
import UIKit.app.CanvasBuffer
import UIKit.app.Screen
import UIKit.app.data.BoundingBox
import UIKit.app.data.EvsColor
import UIKit.app.data.FillStyle
import UIKit.app.data.LineStyle
import UIKit.app.data.PenShape
import UIKit.app.data.Pivot
import UIKit.app.global.isDebugLayout
import UIKit.app.global.os
import UIKit.internal.helpers.EvsTransformer

/**
 * A widget that can be animated and transformed.
 */
open class UIElement {
    private val TAG = "UIElement"

    /**
     * The element's unitless width (not including any transformation).
     * In most cases, this should not be set explicitly. The [UIElementsGroup] will fill in a default width.
     * NOTE: See also [setWidth] and [setDimensions].
     */
    private var width: Float = 0f

    /**
     * The element's unitless height (not including any transformation).
     * In most cases, this should not be set explicitly. The [UIElementsGroup] will fill in a default height.
     * NOTE: See also [setHeight] and [setDimensions].
     */
    private var height: Float = 0f

    /**
     * x position relative to parent, before transformation
     */
    private var px: Float = 0f

    /**
     * y position relative to parent, before transformation
     */
    private var py: Float = 0f
    /**
     * The element starts dirty so that its first frame is drawn.
     */
    private var _isDirty = true
    private var _isVisible = true

    // parent stuff, only relevant if member of a collection
    private var parentX: Float = 0f //snapshot
    private var parentY: Float = 0f //snapshot
    private var _parent: UIElementsGroup? = null

    /**
     * This is set once by create and never cleared.
     */
    private var wasElementCreated: Boolean = false

    /**
     * This holds the last timestamp handled by beforeDraw and is used to skip repeat calls.
     */
    private var beforeDrawTs: Long = 0

    // border drawn around the element when enabled
    private var borderEnabled = false
    private var borderPenSize = 1
    private var borderColor = EvsColor.White.rgba
    private var borderCornerRadius: Float = 0f

    private var animator: Animator? = null

    private var transformer = EvsTransformer(this)

    internal var _foregroundColor: Int = EvsColor.White.rgba
        private set

    internal var _backgroundColor: Int? = null
        private set

    internal var _penThickness: Int = 1
        private set

    internal var _penShape: PenShape = PenShape.flat
        private set

    internal var _lineStyle: LineStyle = LineStyle.solid
        private set

    /**
     * by default, widgets will draw regardless of where they are; calling [clip] with true will cause the widget to
     * only render elements when intersecting with the element's bounding box.
     */
    internal var shouldClip: Boolean = false
        private set

    internal var _transformedBox = BoundingBox() //cached
    internal var _transformedBoxValid = false
    internal var _transformWasUpdated = true
    internal var _transformedBoxWasUpdated = true

    internal var _widthWasExternallySet = false

    internal var _heightWasExternallySet = false

    // clip box built from the parent's clip box and, when clipping, this element's bounding box; see buildClip
    internal var _clipBoundingBox: BoundingBox? = null

    // arbitrary user data attached to the element
    var tag: Any? = null

    /**
     * The element's ID.
     */
    var Id: String = ""
        private set

    /**
     * Track helper; set and removed when attaching to and detaching from a [Screen]
     * NOTE: Once added to [Screen], this must not be changed until the item is removed
     */
    var attachedToScreen: Screen? = null
        private set

    /**
     * Creates an [UIElement] with a generated ID
     */
    constructor() {
        // An element built without an ID gets a generated one.
        Id = UUID()
    }

    /**
     * @param id a unique string identifier for your use
     */
    constructor(id: String) {
        Id = id
    }

    internal fun buildClip() {
        if (_parent == null) {
            _clipBoundingBox = null
            return
        }
        // This reads the parent's clip box as it stands, so the parent's buildClip must run before
        // this one or a stale box is inherited.
        val parentClipBB = _parent!!._clipBoundingBox
        if (shouldClip) {
            val bb = getBoundingBox()
            // The untransformed cached box is cloned because calcBoundingBox may later overwrite
            // the fields of that same object, which would move this clip box with it.
            _clipBoundingBox = if (parentClipBB != null) parentClipBB.intersect(bb, true) else bb.clone()
        } else
            _clipBoundingBox = parentClipBB
    }

    /**
     * Advances the element's animations, if started, to the given time.
     */
    internal open fun applyAnimations(timestampMs: Long) {
        if (animator == null || !wasCreated()) return
        if (animator!!.isStarted)
            animator!!.render(timestampMs)
    }

    /**
     * Lets the element do work before drawing. Runs at most once per timestamp.
     *
     * @return true if work was done
     */
    internal open fun beforeDraw(timestampMs: Long): Boolean {
        // Each timestamp is handled at most once. Because beforeDrawTs starts at 0, a first call
        // with timestamp 0 counts as already handled.
        if (!isVisible() || !wasCreated() || beforeDrawTs == timestampMs)
            return false; // hidden, not created, or already handled for this timestamp
        // The timestamp is recorded before the hook runs, so a hook that throws is not re-run for
        // the same timestamp, and true is still returned.
        beforeDrawTs = timestampMs
        try {
            onBeforeDraw(timestampMs)
        } catch (e: Exception) {
            // Exceptions from the hook are logged and not propagated, so one element cannot stop
            // the frame.
            os.logger?.error("Exception", e.stackTraceToString())
        }
        return true
    }

    /**
     * Override to do work before drawing.
     */
    protected open fun onBeforeDraw(timestampMs: Long) {
    }

    protected open fun drawBackground(canvas: CanvasBuffer) {
        // A null background means transparent, and nothing is drawn.
        val bgColor = getBackgroundColor() ?: return
        canvas.setColor(bgColor)
        // With rotation the background is drawn as a four-corner polygon in local coordinates;
        // otherwise a plain rectangle is enough.
        if (getTransformer().hasRotate()) {
            canvas.drawPolygon(
                this, floatArrayOf(
                    0f, 0f,
                    getWidth(), 0f,
                    getWidth(), getHeight(),
                    0f, getHeight(),
                ),
                4,
                FillStyle.fill,
                true
            )
        } else
            canvas.drawRect(
                this,
                0f,
                0f,
                getWidth(),
                getHeight(),
                0f,
                FillStyle.fill
            )

    }

    /**
     * returns the parent element or null. Note that a UIElement is not a member of a parent until it's been added
     * @return [UIElementsGroup] or null
     */
    open fun getParent(): UIElementsGroup? {
        return _parent
    }

    /**
     * Sets border style according to parameter values.
     * See [showBorder] to turn the border on or off.
     */
    fun setBorderStyle(
        color: Int,
        widthPix: Int,
        cornerRadiusPix: Float
    ): UIElement {
        if (borderColor != color || borderPenSize != widthPix || borderCornerRadius != cornerRadiusPix) {
            borderColor = color
            borderPenSize = widthPix
            borderCornerRadius = cornerRadiusPix
            invalidate()
        }
        return this
    }

    /**
     * show or hide the widget border
     */
    fun showBorder(show: Boolean): UIElement {
        if (borderEnabled != show) {
            borderEnabled = show
            invalidate()
        }
        return this
    }

    fun addToScreen(screen: Screen): UIElement {
        screen.add(this)
        return this
    }

    fun addToGroup(group: UIElementsGroup): UIElement {
        group.add(this)
        return this
    }

    internal open fun draw(canvas: CanvasBuffer) {
        try {
            onDraw(canvas)
        } catch (e: Exception) {
            os.logger?.error(TAG, "onDraw exception ${e.message}")
            os.logger?.error("Exception", e.stackTraceToString())
        }
        // The border is drawn after onDraw so it lies on top of the content. It is drawn even if
        // onDraw threw.
        if (borderEnabled)
            drawBorder(canvas, borderColor, borderPenSize, borderCornerRadius)
        if (isDebugLayout)
            drawBoundingBox(canvas)
        // The dirty flag is cleared even when onDraw failed, so a failing element is not redrawn
        // until something invalidates it again.
        _isDirty = false
    }

    protected open fun drawBorder(
        canvas: CanvasBuffer,
        color: Int,
        widthPix: Int,
        cornerRadiusPix: Float
    ) {
        canvas.setColor(color)
        canvas.setPenStyleInternal(widthPix, PenShape.flat, LineStyle.solid)
        // The corner radius is applied only on the unrotated rectangle path; a rotated border
        // always has square corners.
        if (getTransformer().hasRotate()) {
            canvas.drawPolygon(
                this, floatArrayOf(
                    0f, 0f,
                    getWidth(), 0f,
                    getWidth(), getHeight(),
                    0f, getHeight(),
                ),
                4,
                FillStyle.outline,
                true
            )
        } else
            canvas.drawRect(
                this,
                0f,
                0f,
                getWidth(),
                getHeight(),
                cornerRadiusPix,
                FillStyle.outline
            )
    }

    /**
     * DO NOT CALL. Called from draw
     * @param canvas that can be used for drawing
     */
    protected open fun onDraw(canvas: CanvasBuffer) {
        drawBackground(canvas)
    }

    internal open fun drawBoundingBox(canvas: CanvasBuffer, color: Int = EvsColor.White.rgba, penThickness: Int = 2) {
        // The canvas colour and pen are saved and restored so the debug outline does not change
        // later drawing.
        val currentColor = canvas.color
        val currentPen = canvas.penThickness
        canvas.setColor(color)
        canvas.setPenThickness(penThickness)
        val b = getBoundingBox()
        // The bounding box is already in screen coordinates, so it is drawn without the element or
        // its transform.
        canvas.drawRectInternal(b.topLeftX, b.topLeftY, b.width(), b.height(), 0f, FillStyle.outline)
        canvas.setColor(currentColor)
        canvas.setPenThickness(currentPen)
    }

    internal open fun create() {
        if (wasElementCreated)
            return
        if (!_widthWasExternallySet) {
            // With no parent, the default size is 0.
            setWidth(getParent()?.getWidth() ?: 0f)
            // setWidth marks the width as externally set, so the flag is cleared again; a width
            // taken from the parent (or 0 with no parent) must not count as one the caller chose.
            _widthWasExternallySet = false
        }
        if (!_heightWasExternallySet) {
            setHeight(getParent()?.getHeight() ?: 0f)
            _heightWasExternallySet = false
        }
        try {
            onCreate()

        } catch (e: Exception) {
            os.logger?.error("Exception", e.stackTraceToString())
        }
        // This is set even when onCreate throws, so a failed onCreate is never retried and create
        // stays a one-time step.
        wasElementCreated = true
    }

    fun hasParent(): Boolean { return _parent != null; }

    fun isAttachedToScreen(): Boolean { return attachedToScreen != null; }

    fun wasCreated(): Boolean {
        return wasElementCreated
    }

    fun removeSelf() {
        getParent()?.remove(this)
    }

    /**
     * Do initialization work here
     */
    protected open fun onCreate() {
    }

    /**
     * Can be called multiple times when an element gets detached and attached multiple times
     */
    protected open fun onAttachedToScreen() {
    }

    /**
     * notice to support any required de-initialization
     */
    protected open fun onBeforeDetachFromScreen() {

    }

    /**
     * @return A debug-friendly string that includes the element type and element ID
     */
    override fun toString(): String {
        return "${this::class.simpleName}: $Id"
    }

    /**
     * Stores the parent's screen position and calls [onLayout].
     */
    internal open fun layout(screenX: Float, screenY: Float) {
        parentX = screenX
        parentY = screenY
        onLayout()
    }

    /**
     * Layout-specific behavior happens when called
     */
    protected open fun onLayout() {

    }

    open fun isDirty(): Boolean {
        return _isDirty
    }

    /**
     * Every visual change goes through here, marking the element for redraw and the cached
     * bounding box for recalculation.
     */
    open fun invalidate(): UIElement {
        _isDirty = true
        _transformedBoxValid = false
        _transformWasUpdated = true
        return this
    }

    open fun setVisibility(isVisible: Boolean): UIElement {
        if (_isVisible != isVisible) {
            _isVisible = isVisible
            invalidate()
            // A hidden element is skipped when dirt is counted, so its parent redraws the frame.
            _parent?.invalidate()
        }
        return this
    }

    open fun isVisible(): Boolean {
        return _isVisible
    }

    /**
     * Absolute position
     */
    open fun getScreenX() = getX() + parentX

    /**
     * Absolute position
     */
    open fun getScreenY() = getY() + parentY

    open fun getX() = px

    open fun setX(x: Float): UIElement {
        if (px != x) {
            px = x; invalidate()
        }
        return this
    }

    open fun getY() = py

    open fun setY(y: Float): UIElement {
        if (py != y) {
            py = y; invalidate()
        }
        return this
    }

    open fun setXY(x: Float, y: Float): UIElement {
        if (px != x || py != y) {
            px = x
            py = y
            invalidate()
        }
        return this
    }

    open fun getWidth(): Float = width

    open fun setWidth(width: Float): UIElement {
        if (this.width != width) {
            this.width = width
            _widthWasExternallySet = true
            invalidate()
        }
        return this
    }

    open fun setHeight(height: Float): UIElement {
        if (this.height != height) {
            this.height = height
            _heightWasExternallySet = true
            invalidate()
        }
        return this
    }

    open fun setWidthHeight(width: Float, height: Float) : UIElement {
        if (this.width != width || this.height != height) {
            this.width = width
            this.height = height
            _widthWasExternallySet = true
            _heightWasExternallySet = true
            invalidate()
        }
        return this
    }

    /**
     * Set position and dimensions in one operation. Positions are relative to the parent UIElement.
     */
    open fun setDimensions(x: Float, y: Float, width: Float, height: Float) : UIElement {
        if (this.width != width || this.height != height || px != x || py != y) {
            px = x
            py = y
            this.width = width
            this.height = height
            _widthWasExternallySet = true
            _heightWasExternallySet = true
            invalidate()
        }
        return this
    }

    open fun getHeight(): Float = height

    open fun setForegroundColor(color: EvsColor): UIElement = setForegroundColor(color.rgba)

    open fun setForegroundColor(color: Int): UIElement {
        if (_foregroundColor != color) {
            _foregroundColor = color
            invalidate()
        }
        return this
    }

    open fun getForegroundColor(): Int {
        return _foregroundColor
    }

    /**
     * Clears the background so it's transparent.
     */
    open fun clearBackgroundColor(): UIElement {
        if (_backgroundColor != null )
        {
            _backgroundColor = null
            invalidate()
        }
        return this
    }

    open fun setBackgroundColor(color: EvsColor): UIElement {
        return setBackgroundColor(color.rgba)
    }

    open fun setBackgroundColor(color: Int): UIElement {
        if (_backgroundColor == null || _backgroundColor != color) {
            _backgroundColor = color
            invalidate()
        }
        return this
    }

    fun clip(shouldClip: Boolean): UIElement {
        if (this.shouldClip != shouldClip) {
            this.shouldClip = shouldClip
            invalidate()
        }
        return this
    }

    open fun getBackgroundColor(): Int? {
        return _backgroundColor
    }

    fun setPenThickness(thicknessPixels: Int): UIElement {
        _penThickness = thicknessPixels
        return this
    }

    fun getPenThickness(): Int {
        return _penThickness
    }

    fun setPenShape(shape: PenShape): UIElement {
        _penShape = shape
        return this
    }

    fun getPenShape() = _penShape

    fun setLineStyle(lineStyle: LineStyle): UIElement {
        _lineStyle = lineStyle
        return this
    }

    fun getLineStyle() = _lineStyle

    //------------------------------------------------------------------------------------------------------------------
    // Bounding Box
    //------------------------------------------------------------------------------------------------------------------

    /**
     * Returns the axis-aligned bounding box in screen coordinates. Do not modify the state of the returned value.
     */
    fun getBoundingBox(): BoundingBox {
        // invalidate clears _transformedBoxValid, so any change to position, size or transform
        // forces a recalculation here.
        if (!_transformedBoxValid || _transformedBoxWasUpdated) {
            calcBoundingBox()
            _transformedBoxValid = true
            _transformedBoxWasUpdated = false
        }

        // This is the cached instance. The rotated or scaled path of calcBoundingBox rewrites its
        // fields in place, so a held reference changes on the next recalculation.
        return _transformedBox
    }

    internal open fun calcBoundingBox() {
        // With no transform the box is the screen origin plus the size. For example, x=10 under
        // parentX=100 with width 50 spans 110 to 160.
        if (transformer.isEmpty()) {
            val sx = getScreenX()
            val sy = getScreenY()
            _transformedBox = BoundingBox(sx, sy, sx + getWidth(), sy + getHeight())
            return
        }
        // The four corners are in element-local coordinates. Each array is fresh because transform
        // rewrites it in place.
        val p = arrayOf(
            floatArrayOf(0f, 0f),
            floatArrayOf(getWidth(), 0f),
            floatArrayOf(getWidth(), getHeight()),
            floatArrayOf(0f, getHeight())
        )
        //transform the corners and take their extents
        var minX = Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        // The negative of MAX_VALUE is the lowest float; Float.MIN_VALUE is the smallest positive
        // value and would be wrong here.
        var maxX = -Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        for (pt: FloatArray in p) {
            transformer.transform(pt)
            if (pt[0] < minX) minX = pt[0]
            if (pt[0] > maxX) maxX = pt[0]
            if (pt[1] < minY) minY = pt[1]
            if (pt[1] > maxY) maxY = pt[1]
        }
        // The cached box is updated in place, unlike the untransformed path, which replaces it.
        _transformedBox.topLeftX = minX
        _transformedBox.topLeftY = minY
        _transformedBox.bottomRightX = maxX
        _transformedBox.bottomRightY = maxY
    }

    fun animator(): Animator {
        // The animator is created lazily on first use; cancelAnimations and hasAnimation do not
        // create one.
        if (animator == null) animator = Animator(this)
        return animator!!
    }

    fun cancelAnimations(): UIElement {
        if (animator != null) {
            animator!!.cancel()
        }
        return this
    }

    fun startAnimations(): UIElement {
        animator().start()
        return this
    }

    open fun hasAnimation(): Boolean {
        // An animator that exists but has not been started does not count.
        return if (animator != null && animator!!.isStarted)
            true
        else
            false
    }

    // ------------------------------- Transformers
    internal fun getTransformer(): EvsTransformer {
        return transformer
    }

    /**
     * Rotates around px,py.
     * @param pivot if RelativeToParent, px and py are relative to the parent element, else relative to this element.
     */
    open fun rotate(degrees: Float, px: Float, py: Float, pivot: Pivot = Pivot.RelativeToSelf): UIElement {
        val pxFinal = when (pivot) {
            Pivot.RelativeToSelf -> px
            // A parent-relative pivot is shifted into local coordinates. For example, px=60 with
            // getX()=10 gives 50.
            Pivot.RelativeToParent -> px - getX()
        }
        val pyFinal = when (pivot) {
            Pivot.RelativeToSelf -> py
            Pivot.RelativeToParent -> py - getY()
        }

        transformer.rotate(degrees, pxFinal, pyFinal)
        invalidate()
        return this
    }

    /**
     * rotate around the element's center
     */
    open fun rotate(degrees: Float): UIElement {
        // The centre is taken from the current size; a later resize does not move a pivot that was
        // already applied.
        transformer.rotate(degrees, getWidth() / 2, getHeight() / 2)
        invalidate()
        return this
    }

    /**
     * scale uniformly around the element's center
     */
    fun scale(sx: Float): UIElement {
        return scale(sx, sx)
    }

    /**
     * Scale around the element's center.
     */
    open fun scale(sx: Float, sy: Float): UIElement {
        transformer.scale(sx, sy, getWidth() / 2, getHeight() / 2)
        invalidate()
        return this
    }

    fun scale(s: Float, px: Float, py: Float, pivot: Pivot = Pivot.RelativeToSelf) : UIElement {
        return scale(s, s, px, py, pivot)
    }

    /**
     * Scales around px,py.
     * @param pivot if RelativeToParent, px and py are relative to the parent element, else relative to this element.
     */
    open fun scale(sx: Float, sy: Float, px: Float, py: Float, pivot: Pivot = Pivot.RelativeToSelf): UIElement {
        val pxFinal = when (pivot) {
            Pivot.RelativeToSelf -> px
            Pivot.RelativeToParent -> px - getX()
        }
        val pyFinal = when (pivot) {
            Pivot.RelativeToSelf -> py
            Pivot.RelativeToParent -> py - getY()
        }

        transformer.scale(sx, sy, pxFinal, pyFinal)
        invalidate()
        return this
    }

    open fun translateBy(xDelta: Float, yDelta: Float): UIElement {
        // Zero deltas leave the transform and the dirty state untouched.
        if (xDelta != 0f || yDelta != 0f) {
            transformer.translate(xDelta, yDelta)
            invalidate()
        }
        return this
    }

    open fun translateTo(x: Float, y: Float): UIElement {
        // The delta is measured from the untransformed position (getX/getY), not from any earlier
        // translation; it replaces the transformer's offset, so a target back at x,y clears it.
        val xDelta = x - getX()
        val yDelta = y - getY()
        if (xDelta != transformer.translateXSelf || yDelta != transformer.translateYSelf) {
            transformer.translate(xDelta, yDelta)
            invalidate()
        }
        return this
    }

    open fun resetTransformations() {
        transformer.reset()
        invalidate()
    }


    internal fun setParent(parent: UIElementsGroup?) {
        this._parent = parent
    }

    internal open fun attachToScreen(screen: Screen) {
        // An element belongs to one screen at a time. Attaching it to a second screen is refused
        // and only logged, with no state change.
        if (attachedToScreen != null && attachedToScreen != screen) {
            os.logger?.error(
                TAG,
                "attachedToScreen: ${this} is already attached to $attachedToScreen. Can't attach to $screen"
            )
            return
        }
        // Re-attaching to the same screen is a no-op, and onAttachedToScreen is not called again.
        if (attachedToScreen == screen) return //everything is good.
        attachedToScreen = screen
        screen.updateScreenResources(this, true)
        // The clip box is dropped on attach and is left to buildClip to rebuild.
        _clipBoundingBox = null
        try {
            onAttachedToScreen()
        } catch (e: Exception) {
            os.logger?.warning(
                TAG,
                "onAttachedToScreen exception $this: ${e.message}"
            )
        }

        // A start that was requested before the element was attached is carried out now.
        animator?.let {
            if (it.wasStartRequested) {
                os.logger?.debug(TAG, "$this starting animation delayed")
                it.start()
            }
        }
    }

    internal open fun detachFromScreen() {
        if (attachedToScreen == null) return
        try {
            // The hook runs first, while attachedToScreen is still set. Animations are then
            // cancelled and screen resources released before the reference is cleared.
            onBeforeDetachFromScreen()
        } catch (e: Exception) {
            os.logger?.warning(
                TAG,
                "onBeforeDetachFromScreen exception $this: ${e.message}"
            )
        }
        cancelAnimations()
        attachedToScreen?.updateScreenResources(this, false)
        attachedToScreen = null
    }
}


private var counterUUID : Long = 0

internal fun UUID(): String {
    // The counter wraps to 1 before the increment, so ids start again at "2" after Long.MAX_VALUE.
    if (counterUUID == Long.MAX_VALUE) counterUUID = 1
    ++counterUUID
    return counterUUID.toString()
}
