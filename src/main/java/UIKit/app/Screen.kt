package UIKit.app

import UIKit.app.data.Align
import UIKit.app.data.AlignV
import UIKit.app.data.BoundingBox
import UIKit.app.data.EvsColor
import UIKit.app.data.TouchDirection
import UIKit.app.global.COLOR_RENDER_AREA_H
import UIKit.app.global.COLOR_RENDER_AREA_W
import UIKit.app.global.DisplayHeight
import UIKit.app.global.DisplayWidth
import UIKit.app.global.displayBoundingBox
import UIKit.app.global.enforceRenderingBorders
import UIKit.app.global.isDebugLayout
import UIKit.app.global.isShowBorders
import UIKit.app.global.os
import UIKit.app.global.renderingCenterX
import UIKit.app.global.renderingCenterY
import UIKit.app.global.screenOffSetTweakX
import UIKit.app.global.screenOffSetTweakY
import UIKit.app.global.sdkInstance
import UIKit.app.resources.UIResource
import UIKit.app.utils.FastQue
import UIKit.controls.popup.PopupMessage
import UIKit.interfaces.SendPriority
import UIKit.internal.canvas.SystemCanvasBuffer
import UIKit.internal.canvas.createSystemCanvasBuffer
import UIKit.internal.render.ScreenRenderController
import UIKit.internal.render.SystemFrame
import UIKit.widgets.Text
import UIKit.widgets.UIElement
import UIKit.widgets.UIElementsGroup
import UIKit.widgets.UIResourceElement

/**
 * Last assigned screen id
 */
internal var screenStaticId = 0

/**
 * Basic screen object for drawing
 */
@ExperimentalUnsignedTypes
open class Screen {

    enum class ScreenRenderRate(val value: Int) {
        efficient(0), normal(1), animation(2), fast(3), video(4), los(5);

        companion object {
            private val staticValues = values()

            @JvmStatic
            operator fun invoke(value: Int) = staticValues.firstOrNull { it.value == value }

            @JvmStatic
            fun count() = staticValues.size
        }
    }

    private val TAG: String = "BaseScreen"


    /**
     * Root of all elements
     * Groups are used to create tree structure usable for transformations
     */
    private var _root = UIElementsGroup("evs_screen_root")

    /**
     * True is onCreated was called
     */
    private var _wasCreated: Boolean = false

    /**
     * True is onPause was called and onResume wasn't called
     */
    private var _isPaused: Boolean = true

    /**
     * Optional name of this screen
     */
    private var _screenName: String = "EvsScreen"

    /**
     * Unique Id of this screen ( starts from 1 )
     */
    private var _screenId: Int = 0
    val id: Int get() = _screenId

    /**
     * Previous state of SHOW_BORDERS_ENABLED
     */
    private var _prevShowBorderWasOn: Boolean = false

    /**
     * Width of the screen
     */
    private var screenWidth: Float = COLOR_RENDER_AREA_W

    /**
     * Height of the screen
     */
    private var screenHeight: Float = COLOR_RENDER_AREA_H


    private var _prevDebugLayout: Boolean = false

    /**
     * Inits screen size to defaults
     */
    constructor() {
        // Ids start from 1 because the shared counter is incremented before each use.
        _screenId = ++screenStaticId
        renderController = ScreenRenderController(_screenId)
        initInternal()
    }

    /**
     * Inits screen size
     * @param screenWidth Width of the screen
     * @param screenHeight Height of the screen
     */
    constructor(screenWidth: Float, screenHeight: Float) : this() {
        this.screenWidth = screenWidth
        this.screenHeight = screenHeight
    }

    /**
     * Inits screen size to defaults
     * @param name Name of the screen
     */
    constructor(name: String) : this() {
        _screenName = name
    }

    /**
     * Inits screen size
     * @param name Name of the screen
     * @param screenWidth Width of the screen
     * @param screenHeight Height of the screen
     */
    constructor(name: String, screenWidth: Float, screenHeight: Float) : this(screenWidth, screenHeight) {
        _screenName = name
    }

    // ============================================================================
    // finals
    // ============================================================================

    private fun initInternal() {
        _root.setWidthHeight(screenWidth, screenHeight)
        _root.attachToScreen(this)
    }

    /**
     * Name of this screen
     */
    val name: String get() = _screenName


    /**
     * Add UI element to screen.
     * Bottom most drawn first.
     * @param uiElement to add
     */
    fun add(uiElement: UIElement) {
        _root.add(uiElement)
        // Keeps an existing popup above elements added after it.
        if (popMessage != null) {
            popMessage?.setTopmost()
        }
    }

    /**
     * Adds elements into screen
     */
    fun addAll(uiElements: List<UIElement>) {
        _root.addAll(uiElements)
    }

    /**
     * Sets element to topmost position. Element must be added already.
     */
    fun setTopmost(uiElement: UIElement) {
        _root.setTopmost(uiElement)
    }

    /**
     * Sets element to send to back. Element must be added already
     */
    fun sendToBack(uiElement: UIElement) {
        _root.sendToBack(uiElement)
    }

    /**
     * Removes UI element from screen
     * @param uiElement to remove
     */
    fun remove(uiElement: UIElement) {
        _root.remove(uiElement)
    }

    /**
     * Removes all elements from screen.
     */
    fun removeAll() {
        // Clears the list of screen resources together with the elements.
        screenResources.clear()
        _root.removeAll()
    }

    override fun toString(): String {
        return "name: $name, id: $id"
    }

    /**
     * Return UI element of given id
     */
    open fun getElementById(id: String): UIElement? {
        // Searches children depth first, and the first element whose id matches wins.
        for (child in elements) {
            if (child.Id == id) {
                return child
            }
            if (child is UIElementsGroup) {
                val res = child.getElementById(id)
                if (res != null) {
                    return res
                }
            }
        }
        return null
    }

    /**
     * Set this screen rendering rate
     * @param rate
     */
    fun setScreenRenderRate(rate: ScreenRenderRate) {
        renderController.setScreenRenderRate(rate)
    }

    /**
     * @return true if created
     */
    fun wasCreated() = _wasCreated

    /**
     * Checks whether this screen is paused. Paused screen doesn't receive updates
     */
    val isPaused get() = _isPaused

    /**
     * True if created and not paused
     */
    val isResumed get() = _wasCreated && !_isPaused

    /**
     * @returns true if root has elements
     */
    val hasElements get() = _root.hasElements

    /**
     * @returns list of elements attached for this screen
     */
    val elements get() = _root.getElements()

    /**
     * Sets clipping for this screen's _root element.
     * @param shouldClip if true, screen be clipped to this element bounding box
     */
    fun clip(shouldClip: Boolean) = _root.clip(shouldClip)

    internal val renderController: ScreenRenderController


    // ============================================================================
    // Methods
    // ============================================================================

    /**
     * Screen created
     */
    protected open fun onCreate() {
    }

    /**
     * Screen resumed():
     * - reset
     * - start animations
     * - register for notifications
     */
    protected open fun onResume() {
    }

    /**
     * Screen paused
     */
    protected open fun onPause() {
    }

    /**
     * Screen destroyed
     */
    protected open fun onDestroy() {
    }

    /**
     * On touch event received
     */
    protected open fun onTouch(touch: TouchDirection) {

    }

    /**
     * Called each frame to update UI
     */
    protected open fun onUpdateUI(timestampMs: Long) {
    }


    /**
     * Requests resources upload to app
     * @param resources resources to load
     * @return true if request was successful, false otherwise
     */
    fun requestResourcesUpload(resources: List<UIResource>): Boolean {
        os.logger?.debug(TAG, "reportResourceUploadResult $this | cnt=${resources.count()}")
        return (sdkInstance as EvsApp).uploadManager.requestResourcesUpload(this, resources)
    }

    /**
     * Called after resource was fully uploaded
     */
    protected open fun onResourceUploadResult(resource: UIResource) {
    }

    /**
     * Internal use only!
     */
    internal fun reportResourceUploadResult(resource: UIResource) {
        os.logger?.debug(TAG, "reportResourceUploadResult $this | $resource")
        onResourceUploadResult(resource)
    }

    /**
     * @returns true if there are any pending resources to upload
     */
    protected fun isDuringResourceUpload() = (sdkInstance as EvsApp).uploadManager.hasResourcesToUpload()

    /**
     * Called after all managed resources were uploaded
     */
    protected open fun onResourcesUploadEnd() {

    }

    /**
     * Internal use only!
     */
    internal fun reportResourcesUploadEnd() {
        os.logger?.log(TAG, "reportResourcesUploadEnd $this")
        onResourcesUploadEnd()
    }

    /**
     * Called after popup was hidden or removed. For internal handling.
     * Use PopupMessage.onClosed
     */
    protected open fun onPopupClosed(message: PopupMessage) {
    }

    // ============================================================================
    // finals
    // ============================================================================

    /**
     * @return width of the screen
     */
    val width get() = screenWidth()

    /**
     * @return height of the screen
     */
    val height get() = screenHeight()

    /**
     * Shows popup message
     * @returns true if success
     */
    fun showPopup(message: PopupMessage): Boolean {
        // A paused screen refuses popups, and showPopup returns false.
        if (isPaused) {
            return false
        }
        // Only one popup is kept at a time. The old one is hidden, with its animation, before the
        // new one replaces it.
        popMessage?.hide()
        popMessage = ScreenPopupMessage(message)
        popMessage?.show()
        return true
    }

    /**
     * Returns the popup message currently held by this screen, or null
     */
    fun getPopupMessage() = popMessage?.message

    /**
     * Closes popup message
     */
    fun closePopup() {
        popMessage?.hide()
    }

    // ============================================================================
    // open
    // ============================================================================

    /**
     * @return width of the screen
     */
    internal open fun screenWidth() = screenWidth

    /**
     * @return height of the screen
     */
    internal open fun screenHeight() = screenHeight


    // ============================================================================
    // Requires update loop actions
    // ============================================================================

    /**
     * Called to update UI elements before drawing update
     * @param timestamp Current timestamp
     */
    internal fun updateUI(timestamp: Long) {
        // The root must still belong to this screen. If it has been attached to another screen,
        // this screen skips the update instead of touching that screen's tree.
        if (_root.attachedToScreen != this) {
            os.logger?.error(TAG, "updateUI: ooops, someone messed up the tree")
            return
        }

        try {
            onUpdateUI(timestamp)
        } catch (e: Exception) {
            os.logger?.error("Exception", e.stackTraceToString())
        }

        popMessage?.updateUI(timestamp)
        renderController.applyConnectionParams(timestamp)
    }

    internal open fun shouldClearRect() = true

    /**
     * Draws all elements
     * @param timestampMs Timestamp of this frame drawing
     */
    internal fun draw(timestampMs: Long, force: Boolean, systemFrame: SystemFrame) {
        if (_root.attachedToScreen != this) {
            os.logger?.error(TAG, "draw: ooops, someone messed up the tree")
            return
        }

        if (SDK.EXTENDED_LOGS) {
            os.logger?.log(TAG, "starting draw $this")
        }

        var hasAnythingToDraw: Boolean

        val showBorder = isShowBorders
        val dbgLayout = isDebugLayout
        // ---------------
        // TWEAK
        _root.setXY(screenOffsetX, screenOffsetY)

        // ---------------
        // CHECK CONDITIONS
        // ---------------
        val localDirty = force || forceNextDraw || _prevShowBorderWasOn != showBorder || _prevDebugLayout != dbgLayout || dbgLayout
        _prevShowBorderWasOn = showBorder
        _prevDebugLayout = dbgLayout

        val runningAnimations = renderController.hasStartedAnimations()
        // The system frame is added on top of the root only for this frame and is removed again
        // after drawing, so it is never kept in the screen's tree.
        val systemFrameNotEmpty = systemFrame.hasElements || systemFrame.isDirty()

        hasAnythingToDraw = localDirty || systemFrameNotEmpty

        drawList.clear()

        if (systemFrameNotEmpty) {
            _root.setTopmost(systemFrame)
        }

        // The upload manager can ask for another forced frame, and its answer replaces
        // forceNextDraw before the draw runs.
        forceNextDraw = (sdkInstance as EvsApp).uploadManager.resourceUploadStart(this, screenResources, timestampMs)

        // ---------------
        // COLLECT & STATS
        // ---------------
        drawList.push(_root)
        // First pass, depth first: children are pushed in reverse so they pop in list order, which
        // is the bottom-most first drawing order. This pass runs beforeDraw, animations, layout
        // and transform updates, and works out whether anything is dirty.
        while (drawList.isNotEmpty()) {
            val e = drawList.pop()
            e.beforeDraw(timestampMs)
            // beforeDraw can detach the element, so attachment is checked again before animations
            // are applied.
            if (!e.isAttachedToScreen()) {
                // onBeforeDraw may detatch itself
                continue
            }
            if (runningAnimations) {
                e.applyAnimations(timestampMs)
            }

            if (!e.isVisible() || !e.isAttachedToScreen()) {
                // element might get invisible or removed in onBeforeDraw or applyAnimations()
                continue
            }

            if (e is UIElementsGroup) {
                val children = e.getElements()
                for (i in children.size - 1 downTo 0) {
                    drawList.push(children[i])
                }
            }

            val parent = e.getParent()
            var wasChanged = false
            if (parent != null) {
                e.layout(parent.getScreenX(), parent.getScreenY())
                // A parent whose transformed box changed marks its children changed as well.
                // Parents are handled before their children, so the flag passes down the whole
                // tree in one pass.
                e._transformedBoxWasUpdated = e._transformedBoxWasUpdated || parent._transformedBoxWasUpdated
                val pt = parent.getTransformer()
                wasChanged = e.getTransformer().calcTransformMatrix(
                        pt.getTransformMatrix(),
                        pt.isEmpty(),
                        parent._transformWasUpdated
                )
            }
            hasAnythingToDraw = hasAnythingToDraw || e.isDirty()
            if (wasChanged) {
                e._transformedBoxValid = false
            }

            e._transformWasUpdated = wasChanged
        }

        // When nothing is dirty, no frame is sent, and the render controller is still told the
        // draw finished.
        if (!hasAnythingToDraw) {
            if (SDK.EXTENDED_LOGS) {
                os.logger?.log(TAG, "nothing to draw")
            }
            renderController.onDrawFinished(true)
            return
        }

        // ---------------
        // DRAW
        // ---------------
        canvas.startFrame(timestampMs)
        if (shouldClearRect()) {
            // The clear and copy area is fixed at 640 by 400, whatever the screen size, matching
            // the display bounds used in the offset clamps below.
            canvas.clearRect(0f, 0f, DisplayWidth, DisplayHeight)
        }

        var last_clip = BoundingBox()
        drawList.clear()
        if (_root.shouldClip) {
            // if root is clipped, calculate bounding box
            _root._clipBoundingBox = _root.getBoundingBox()
        } else {
            // if root is not clipped use full display
            _root._clipBoundingBox = displayBoundingBox
        }

        drawList.push(_root)
        // Second pass, same order. The canvas clip changes only when an element's clip box differs
        // from the last one applied, and an empty clip skips drawing the element but still walks
        // its children.
        while (drawList.isNotEmpty()) {
            val e = drawList.pop()
            val bb = e._clipBoundingBox
            if (bb != null) {
                if (last_clip != bb) {
                    last_clip = bb
                    canvas.clip(last_clip)
                }
            }

            if (!e.isVisible() || !e.isAttachedToScreen()) {
                continue
            }

            if (last_clip.height() > 0f && last_clip.width() > 0f) {
                e.draw(canvas)
            } else {
                os.logger?.debug("CLIP", ">> clip-skip  | $e")
            }

            if (e is UIElementsGroup) {
                val children = e.getElements()
                for (i in children.size - 1 downTo 0) {
                    val child = children[i]
                    // Each child builds its clip before it is pushed, so the clip box read when it
                    // is popped is current.
                    child.buildClip()
                    drawList.push(child)
                }
            }

        }
        if (systemFrameNotEmpty) {
            _root.remove(systemFrame)
        }

        if (showBorder) {
            _root.drawBoundingBox(canvas, EvsColor.Green.rgba)
        }

        // send frame
        // ---------------
        canvas.copyToScreen(0f, 0f, DisplayWidth, DisplayHeight)
        // This runs after the upload check set forceNextDraw, so a forced frame it requested is
        // cleared once the frame has been sent.
        forceNextDraw = false

        if (SDK.EXTENDED_LOGS) {
            os.logger?.debug(
                    TAG, "sendDat | $this" +
                    " | frameDataSize=${canvas.queue.dataSize}" +
                    " | frameCommandsCount=${canvas.queue.commandsSize}"
            )
        }
        (sdkInstance as EvsApp).screenService.onDrawFinished(canvas)
        val data = canvas.endFrame(renderController.getProcessingDeadline())
        (sdkInstance as EvsApp).commService.sendData(data, screenPriority, false, false)
        renderController.onDrawFinished()
    }

    /**
     * @return true unless an OTA update is in progress
     */
    internal open fun isCompressSupported(): Boolean {
        return !(sdkInstance as EvsApp).otaService.isDuringOta()
    }

    /**
     * Creates the screen if it was not created yet
     */
    internal fun create() {
        if (_wasCreated) {
            return
        }
        os.logger?.log(TAG, "create $this")

        forceNextDraw = true
        renderController.onCreate()
        _root.setWidthHeight(screenWidth(), screenHeight())

        // The created flag is set before onCreate runs, so an exception in onCreate still leaves
        // the screen created, and the root elements are still created after it.
        _wasCreated = true
        try {
            onCreate()
        } catch (e: Exception) {
            os.logger?.warning(TAG, "onCreate exception: $e")
        }

        _root.create()
    }

    /**
     * Screen entering display
     */
    internal fun resume() {
        if (!wasCreated()) {
            os.logger?.warning(TAG, "resume: not created $this")
            return
        }
        if (!_isPaused) {
            os.logger?.log(TAG, "resume: not paused $this")
            return
        }
        os.logger?.log(TAG, "resume $this")
        forceNextDraw = true
        _isPaused = false
        renderController.onResume()
        // A new canvas is made on every resume, with compression turned off while an OTA update
        // runs. draw needs resume to have run first, because canvas is lateinit.
        canvas = createSystemCanvasBuffer("screen", isCompressSupported())
        try {
            onResume()
        } catch (e: Exception) {
            os.logger?.warning(TAG, "onResume exception: $e")
        }
    }

    /**
     * Screen exiting display
     */
    internal fun pause() {
        if (!wasCreated()) {
            os.logger?.warning(TAG, "pause: not created $this")
            return
        }
        if (_isPaused) {
            os.logger?.log(TAG, "pause: already paused $this")
            return
        }
        _isPaused = true
        renderController.onPause()
        pauseInternal()
        os.logger?.log(TAG, "pause $this")
        try {
            onPause()
        } catch (e: Exception) {
            os.logger?.warning(TAG, "onPause exception: $e")
        }
    }

    /**
     * Called when screen removed from active screens
     */
    internal fun destroy() {
        if (!_wasCreated) {
            os.logger?.debug(TAG, "destroy: $this not created - skipping")
            return
        }
        os.logger?.log(TAG, "destroy $this")
        // The created flag is cleared before onDestroy, so a repeated destroy call returns early.
        // removeAll also clears the list of screen resources.
        _wasCreated = false

        try {
            onDestroy()
        } catch (e: Exception) {
            os.logger?.warning(TAG, "onDestroy exception: $e")
        }
        removeAll()
    }

    /**
     * Forwarded touch event
     */
    internal fun touch(touch: TouchDirection) {
        try {
            onTouch(touch)
        } catch (e: Exception) {
            os.logger?.warning(TAG, "onTouch exception: $e")
        }
    }


    // ============================================================================
    // internal
    // ============================================================================

    private val drawList = FastQue<UIElement>(128)

    private var CONNECTION_INTERVAL_IGNORE: Short = 0

    /**
     * List of resources that were attached to this screen
     */
    private val screenResources: ArrayList<UIResourceElement> = ArrayList(8)

    /**
     * Canvas for this screen
     */
    private lateinit var canvas: SystemCanvasBuffer


    /**
     * Forces drawing of the next frame
     */
    internal var forceNextDraw = true

    internal var screenPriority = SendPriority.BestEffort

    private var popMessage: ScreenPopupMessage? = null

    private inner class ScreenPopupMessage(val message: PopupMessage) {
        val popupView = UIElementsGroup()
        private var startTime: Long? = null

        fun setTopmost() {
            if (popupView.isAttachedToScreen()) {
                _root.setTopmost(popupView)
            }
        }

        fun show() {
            popupView.removeAll()
            popupView.add(message.view)
            _root.setTopmost(popupView)
            var h = message.view.getHeight()
            popupView.setWidth(message.view.getWidth())
            // A view that reports no height gets 150 as its height, so the vertical placement
            // below still works on a positive size.
            if (h <= 0f) {
                h = 150f
                os.logger?.warning(TAG, "Override height")
            }
            popupView.setHeight(h)
            // Centres the popup horizontally. For example, a 200 wide popup on a 480 wide screen
            // sits at x = 140.
            popupView.setX((width - popupView.getWidth()) / 2)
            message.view.setY(0f)
            if (message.view is Text) {
                val align = message.view.textAlign
                when (align) {
                    Align.left -> message.view.setX(0f)
                    // For centred text the x is the middle of the popup, which suggests the text x
                    // marks the alignment anchor rather than the left edge.
                    Align.center -> message.view.setX(popupView.getWidth() / 2)
                    Align.right -> message.view.setX((popupView.getWidth()))
                }
            } else {
                message.view.setX(0f)
            }
            startTime = os.resources.timestampMs()
            message.showTs = startTime
            // A centred popup never animates in. Only top and bottom popups slide in from off
            // screen, starting at -height or at the screen height.
            if (message.enterAnimDuration > 0 && message.alignV != AlignV.center) {
                when (message.alignV) {
                    AlignV.center -> {}
                    AlignV.top -> {
                        popupView.setY((-popupView.getHeight())).animator()
                                .translateTo(popupView.getX(), message.marginVertical)
                    }
                    AlignV.bottom -> {
                        popupView.setY(height).animator()
                                .translateTo(
                                        popupView.getX(),
                                        (height - popupView.getHeight()) - message.marginVertical
                                )
                    }
                }

                popupView.animator().duration(message.enterAnimDuration)
                popupView.animator().register(object : Animator.IEvsAnimationListener {
                    override fun animationStarted(uiElement: UIElement) {
                    }

                    override fun animationEnded(uiElement: UIElement) {
                        // Once the slide ends, the animation transform is dropped and the final y
                        // is set directly, so the resting place does not depend on the animator's
                        // state.
                        popupView.resetTransformations()
                        when (message.alignV) {
                            AlignV.center -> {}
                            AlignV.top -> {
                                popupView.setY(message.marginVertical)
                            }
                            AlignV.bottom -> {
                                popupView.setY(
                                        (height - popupView.getHeight()) - message.marginVertical
                                )
                            }
                        }
                    }

                    override fun animationLooped(uiElement: UIElement) {
                    }

                    override fun animationStep(uiElement: UIElement, progress: Double) {
                    }
                }).start()
            } else {
                when (message.alignV) {
                    AlignV.top -> {
                        popupView.setY(message.marginVertical)
                    }
                    AlignV.bottom -> {
                        popupView.setY((height - popupView.getHeight()) - message.marginVertical)
                    }
                    AlignV.center -> {
                        popupView.setY((height - popupView.getHeight()) / 2)
                    }
                }
            }
            os.logger?.log(TAG, "showing popup ${message.view}")
        }

        /**
         * @returns true if popup should be removed
         */
        fun updateUI(currTs: Long): Boolean {
            if (!isShown()) {
                return false
            }
            if (message.timeoutMs > 0) {
                // A shown popup times out after timeoutMs plus 300 ms plus the enter animation
                // time. For example, 2000 ms timeout and 250 ms enter animation hide it 2550 ms
                // after show, or after the last reTriggerTimeout, both of which set showTs.
                if (currTs - (message.showTs ?: startTime!!) > (message.timeoutMs + 300 + message.enterAnimDuration)) {
                    hide()
                    return true
                }
            }
            _root.setTopmost(popupView)
            return false
        }

        /**
         * If withAnimation is false, hides without animation
         */
        fun hide(withAnimation: Boolean = true) {
            os.logger?.log(TAG, "hiding popup ${message.view} | withAnimation=$withAnimation")
            // Clearing startTime first makes isShown() false at once, so updateUI cannot start a
            // second hide while the exit animation runs.
            startTime = null
            message.showTs = null
            // Cancels any running enter animation so that its end listener cannot move the popup
            // back into place after the hide has begun.
            popupView.animator().cancel()
            if (!withAnimation) {
                removeSelf()
                return
            }
            if (message.exitAnimDuration > 0 && message.alignV != AlignV.center) {
                popupView.animator().duration(message.exitAnimDuration)
                when (message.alignV) {
                    AlignV.center -> {}
                    AlignV.top -> {
                        popupView.animator().translateTo(popupView.getX(), (-popupView.getHeight()))
                    }
                    AlignV.bottom -> {
                        popupView.animator().translateTo(popupView.getX(), (height))
                    }
                }
                popupView.animator().register(object : Animator.IEvsAnimationListener {
                    override fun animationStarted(uiElement: UIElement) {
                    }

                    override fun animationEnded(uiElement: UIElement) {
                        removeSelf()
                    }

                    override fun animationLooped(uiElement: UIElement) {
                    }

                    override fun animationStep(uiElement: UIElement, progress: Double) {
                    }
                }).start()
            } else {
                removeSelf()
            }
        }

        /**
         * A popup that is still animating in or out does not count as shown, so updateUI neither
         * times it out nor raises it during an animation.
         */
        fun isShown() = startTime != null && !popupView.animator().isStarted

        fun removeSelf() {
            _root.remove(popupView)
            try {
                popupView.resetTransformations()
                // Clears popMessage only when it still points to this instance. A popup shown in
                // the meantime replaces popMessage, and a late exit animation from the old one
                // must not drop the new one.
                if (popMessage == this) {
                    popMessage = null
                }
                // Both close callbacks run inside the try, so an exception in user code is logged
                // and cannot break the draw or update loop that called removeSelf.
                message.onClosed?.invoke(message)
                onPopupClosed(message)
            } catch (e: Exception) {
                os.logger?.error(TAG, "exception in onHideMessage")
            }
        }
    }

    /**
     * Internal method used to update raw screen resources
     */
    internal fun updateScreenResources(element: UIElement, add: Boolean) {
        if (element is UIResourceElement) {
            if (add) {
                screenResources.add(element)
                os.logger?.debug(TAG, "updateScreenResources ADDED $element")
            } else {
                screenResources.remove(element)
                os.logger?.debug(TAG, "updateScreenResources REMOVED $element")
            }
        }
    }

    private fun pauseInternal() {
        os.logger?.debug(TAG, "resetState $this")
        // The popup is removed at once with no animation, since animations are cancelled and the
        // screen gets no updates while paused.
        popMessage?.hide(false)
        forceNextDraw = true
        _prevShowBorderWasOn = false
        _root.cancelAnimationsTree()
    }

    internal open val screenOffsetX: Float
        get() {
            // Centres the screen on the rendering centre, plus a tweak value. With a centre of 320
            // and a width of 480 the offset is 80. When borders are enforced the offset is clamped
            // to 0 through 640 minus the width.
            val offset = renderingCenterX - width / 2 + screenOffSetTweakX
            if (enforceRenderingBorders) {
                return offset.coerceAtLeast(0f).coerceAtMost(DisplayWidth - width)
            }
            return offset
        }

    internal open val screenOffsetY: Float
        get() {
            // Same as the x offset. With a centre of 200 and a height of 360 the offset is 20,
            // clamped to 0 through 400 minus the height when borders are enforced.
            val offset = renderingCenterY - height / 2 + screenOffSetTweakY
            if (enforceRenderingBorders) {
                return offset.coerceAtLeast(0f).coerceAtMost(DisplayHeight - height)
            }
            return offset
        }

}
