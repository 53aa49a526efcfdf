package UIKit.app

import UIKit.app.data.Pivot
import UIKit.app.data.Point
import UIKit.app.global.os
import UIKit.widgets.UIElement

/**
 * The `Animator` class provides a simple and powerful way to create animations for UI elements. It supports various types of animations, such as translation, rotation, scaling, and blinking. The `Animator` class is designed to work with any `UIElement` and provides a `IEvsAnimationListener` interface to receive callbacks during the animation lifecycle.
 *
 * @param uiElement The `UIElement` to animate.
 */
class Animator(private val uiElement: UIElement) {
    /**
     * Tag passed to os.logger so every message from this class can be filtered together.
     */
    private val TAG = "Animator"

    /**
     * Used when duration() is never called, and restored by endAnimationInternal so a reused
     * Animator starts from the same default.
     */
    private val DEFAULT_DURATION_MS = 1000

    /**
     * Render timestamp of the frame in which start() ran; render() skips that exact frame so the
     * first step is applied one frame later.
     */
    private var startFrameTs: Long = 0
    var isStarted = false
        get() = field; private set
    /**
     * -1 marks "not yet started timing"; the first rendered frame calls replay(), which sets it to
     * the current time.
     */
    private var startTime: Long = -1 // time barriers
    private var durationMs = DEFAULT_DURATION_MS // time barriers

    /**
     * How far from end we are: 0.0 - start, 1.0 - end.
     */
    var progress: Float = 0f; private set

    // Rendering
    private var firstRender = true // to call animationStarted only once

    // Rotation
    private var angleStart: Float? = null
    private var angleEnd: Float? = null
    /**
     * Last interpolated values, exposed through currentAngle and the other current getters; they
     * stay null until the first rendered step.
     */
    private var angleCurrent: Float? = null
    private var angleCenterX: Float? = null
    private var angleCenterY: Float? = null
    private var anglePivot: Pivot? = null

    // Scale
    private var scaleXStart: Float? = null
    private var scaleXEnd: Float? = null
    private var scaleXCurrent: Float? = null
    private var scaleYStart: Float? = null
    private var scaleYEnd: Float? = null
    private var scaleYCurrent: Float? = null

    // Translate
    private var xStart: Float? = null
    private var xEnd: Float? = null
    private var xCurrent: Float? = null
    private var yStart: Float? = null
    private var yEnd: Float? = null
    private var yCurrent: Float? = null
    /**
     * RelativeToSelf makes start() add the element position to xEnd and yEnd, so translateBy
     * offsets become absolute coordinates.
     */
    private var translateType: Pivot?  = null // Element or parent relative?

    // Params
    private var _reverse = false
    private var _bounce = false
    /**
     * If repeat, bounce and reverse are all set, render() checks repeat first, so it wins over the
     * other two.
     */
    private var _repeat = false

    // events
    private var _listener: IEvsAnimationListener? = null

    //
    // Blinking
    //
    private var blinkIntervalOnMs = 0L
    private var blinkIntervalOffMs = 0L
    /**
     * Set to the start frame timestamp in start(), not in blink(), so the first toggle is timed
     * from the frame the animation begins in.
     */
    private var blinkLastChangeTs = 0L // last change timestamp
    /**
     * Visibility captured at start and restored when the animation ends, so blinking never leaves
     * the element hidden.
     */
    private var blinkVisibilityInitialState = false

    //
    // Misc stuff
    //
    /**
     * Set when `start()` was requested before the element was attached to a screen.
     *
     * This is internal value only for Animator / Screen and shouldn't be used outside.
     */
    internal var wasStartRequested = false; private set
    val currentAngle: Float?
        get() = angleCurrent

    val currentScaleX: Float?
        get() = scaleXCurrent

    val currentScaleY: Float?
        get() = scaleYCurrent

    val currentX: Float?
        get() = xCurrent

    val currentY: Float?
        get() = yCurrent

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Commands - start / reverse / repeat / bounce / cancel / blink
    //
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////////////

    fun start(): Animator {
        // Every builder method returns early like this, so parameters cannot change while an
        // animation is running.
        if (isStarted) {
            return this
        }
        // Defer the startup - start will be called automatically once screen is ready
        if (uiElement.attachedToScreen == null) {
            os.logger?.warning(TAG, ">> start | $uiElement : not attached to screen - will start when attached")
            // Start is deferred; start() must run again once the element is attached, and this
            // flag records that it was requested.
            wasStartRequested = true
            return this
        }
        // Notifies the render controller; endAnimation pairs this with animationEnded, so every
        // successful start must reach endAnimation.
        uiElement.attachedToScreen!!.renderController.animationStarted()
        os.logger?.debug(TAG, ">> start | $uiElement")

        // Reset any previous transformations
        uiElement.resetTransformations()

        // Remember current state
        val t = uiElement.getTransformer()
        xStart = uiElement.getX() + t.translateXSelf
        yStart = uiElement.getY() + t.translateYSelf
        angleStart = t.rotationSelf
        scaleXStart = t.scaleXSelf
        scaleYStart = t.scaleYSelf

        // If translating relative to self, turn the offsets into coordinates by adding the element position
        if (translateType == Pivot.RelativeToSelf) {
            // Example: translateBy(10, 0) on an element at x = 50 gives xEnd = 60.
            xEnd?.let { xEnd = it + uiElement.getX() }
            yEnd?.let { yEnd = it + uiElement.getY() }
        }

        startFrameTs = uiElement.attachedToScreen!!.renderController.lastRenderTs

        if (blinkIntervalOnMs > 0L) {
            // Only captured when blinking is configured, matching the restore in
            // endAnimationInternal.
            blinkVisibilityInitialState = uiElement.isVisible()
            blinkLastChangeTs = startFrameTs
        }

        isStarted = true
        wasStartRequested = false
        return this
    }

    fun rotate(angleDegrees: Float): Animator {
        if (isStarted) {
            return this
        }
        angleEnd = angleDegrees
        // Clearing the centre makes handleRotate use the pivot-less rotate(angle) overload.
        angleCenterX = null
        angleCenterY = null
        return this
    }

    fun rotate(angleDegrees: Float, px: Float, py: Float, pivot: Pivot): Animator {
        if (isStarted) {
            return this
        }
        angleEnd = angleDegrees
        angleCenterX = px
        angleCenterY = py
        anglePivot = pivot
        return this
    }

    fun rotate(angleDegrees: Float, px: Float, py: Float): Animator {
        if (isStarted) {
            return this
        }
        angleEnd = angleDegrees
        angleCenterX = px
        angleCenterY = py
        anglePivot = Pivot.RelativeToSelf
        return this
    }

    fun scaleX(scaleFactor: Float): Animator {
        if (isStarted) {
            return this
        }
        scaleXEnd = scaleFactor
        return this
    }

    fun scaleY(scaleFactor: Float): Animator {
        if (isStarted) {
            return this
        }
        scaleYEnd = scaleFactor
        return this
    }

    fun scale(scaleFactor: Float): Animator {
        if (isStarted) {
            return this
        }
        scaleYEnd = scaleFactor
        scaleXEnd = scaleFactor
        return this
    }

    fun duration(ms: Int): Animator {
        if (isStarted) {
            return this
        }
        // Negative values become 0; a zero duration makes progress jump straight to 1 on the first
        // step.
        this.durationMs = ms.coerceAtLeast(0)
        return this
    }

    fun translateBy(dx: Float, dy: Float): Animator {
        if (isStarted) {
            return this
        }
        translateType = Pivot.RelativeToSelf
        xEnd = dx
        yEnd = dy
        return this
    }

    fun translateTo(x: Float, y: Float): Animator {
        if (isStarted) {
            return this
        }
        translateType = Pivot.RelativeToParent
        xEnd = x
        yEnd = y
        return this
    }

    /**
     * Will set `reverse` mode. Ignored if isStarted already.
     */
    fun reverse(): Animator {
        if (isStarted) {
            return this
        }

        _reverse = true
        return this
    }

    /**
     * Will set `bounce` mode. This will result in target repeating its start position and state.
     *
     * Ignored if isStarted already. Reverse is automatically set.
     */
    fun bounce(): Animator {
        if (isStarted) {
            return this
        }

        _bounce = true
        // Bounce also turns reverse on, although render() handles bounce before reverse, so the
        // reverse flag has no effect here.
        return reverse()
    }

    /**
     * Will set `repeat` mode. This will result in target sharply repeating its start position and state.
     *
     * Ignored if isStarted already.
     */
    fun repeat(): Animator {
        if (isStarted) {
            return this
        }

        _repeat = true
        return this
    }

    fun register(listener: IEvsAnimationListener): Animator {
        // Allowed while running; only one listener is kept, and a new one replaces the previous.
        _listener = listener
        return this
    }

    fun unregister() : Animator {
        _listener = null
        return this
    }

    /**
     * Blinking stays configured after the animation ends, because endAnimationInternal does not
     * clear the intervals.
     */
    fun isBlinking() = isStarted && (blinkIntervalOnMs > 0)

    /**
     * Define blinking - in case of symmetric interval. Ignored if isStarted already.
     *
     * Does NOT drop blinking immediately if passed ZERO.
     */
    fun blink(intervalMs: Long) = this.blink(intervalMs, intervalMs)

    /**
     * Define blinking with off time different than on time [ms]. Ignored if isStarted already.
     *
     * Does NOT drop blinking immediately if passed ZERO.
     */
    fun blink(intervalOffMs: Long, intervalOnMs: Long): Animator {
        // A zero on either interval ignores the call and leaves any earlier intervals in place.
        if (isStarted || intervalOnMs == 0L || intervalOffMs == 0L) {
            return this
        }

        blinkIntervalOnMs = intervalOnMs
        blinkIntervalOffMs = intervalOffMs
        // Do not set blinkLastChangeTs yet
        return this
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    //   RENDERING
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Assumes that ALL parameters (start, end, duration, direction etc) are set now.
     *
     * Advances the animation for the given frame timestamp. Nothing is done in the frame the animation was started in.
     */
    internal fun render(timestampMs: Long) {
        // Requires the element to still be attached to a screen; the !! throws otherwise.
        if (startFrameTs == uiElement.attachedToScreen!!.renderController.lastRenderTs) {
            os.logger?.debug(TAG, "render | skipping")
            return
        }
        if (startTime == -1L) { // first frame for this animation
            os.logger?.debug(TAG, "render | start")
            replay()
        }

        // Init progress and vars
        val dt = (timestampMs - startTime)
        // Example: durationMs 1000 and 250 ms elapsed give progress 0.25; it is capped at 1 but
        // not floored.
        progress = if (durationMs <= 0) 1f else (dt.toFloat() / durationMs).coerceAtMost(1f)

        // Handle events: start, stop
        if (firstRender) {
            // Fires only once, on the first frame that is not skipped, and not again when the
            // animation loops.
            animationStarted()
        }

        // Animate
        handleTranslate(progress)
        handleRotate(progress)
        handleScale(progress)
        // Blinking runs on wall time, independent of progress, and keeps going across loops.
        handleBlink(progress, timestampMs)

        // Fire step event
        _listener?.animationStep(uiElement, progress.toDouble())

        // Looper logic
        if (progress >= 1.0) {
            if (_repeat) {
                // Repeat never ends on its own; only cancel() stops it.
                _listener?.animationLooped(uiElement) // Will be called BEFORE replay
                replay()
            } else if (_bounce) {
                _listener?.animationLooped(uiElement) // Will be called BEFORE replay ()
                // Bounce swaps start and end on every pass, so the element moves back and forth
                // until cancelled.
                replay(true)
            } else if (_reverse) {
                _listener?.animationLooped(uiElement) // Will be called BEFORE replay ()
                // Cleared so the reversed pass plays once and the next completion ends the
                // animation.
                _reverse = false // one replay
                replay(true)
            } else {
                endAnimation()
            }
        }
    }

    /**
     * Estimates the position for the given timestamp. Does not affect ongoing animation, if any.
     *
     * Estimates the position here, but applying it will happen later in rendering call.
     */
    fun estimatePositionAt(timestamp: Long): Point {
        val dt = (timestamp - startTime)
        // Before the first rendered frame, startTime is -1 and the element has not moved yet, so
        // the current position is returned.
        if (startTime == -1L || dt < 0 || (xEnd == null && yEnd == null)) {
            return Point(uiElement.getX(), uiElement.getY())
        }
        // Mirrors the progress formula in render() but in Double, so the estimate matches the next
        // applied frame.
        val progress = if (durationMs <= 0) 1.0 else (dt.toDouble() / durationMs).coerceAtMost(1.0)
        val isDoX = xEnd != null && xStart != null && xEnd != xStart
        val isDoY = yEnd != null && yStart != null && yStart != yEnd

        // Check if we actually going to move
        if (isDoX || isDoY) {
            val x = if (isDoX) calcStartToEndValue(xStart, xEnd, progress.toFloat(), uiElement.getX()) else uiElement.getX()
            val y = if (isDoY) calcStartToEndValue(yStart, yEnd, progress.toFloat(), uiElement.getY()) else uiElement.getY()
            return Point(x, y)
        }
        return Point(uiElement.getX(), uiElement.getY())
    }

    /**
     * Stops animations immediately. Ignored if no animation is in play.
     */
    fun cancel(): Animator {
        if (!isStarted) {
            return this
        }

        os.logger?.debug(TAG, "cancel | $uiElement")
        // Fires animationEnded on the listener even if animationStarted was never delivered.
        endAnimation()
        return this
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Private API
    //
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Swaps or restarts animation. Used for looping. It also resets `startTime`
     */
    private fun replay(swap: Boolean = false) {
        if (swap) {
            // Swap start / end (and items in larger transforms)
            angleEnd?.let {
                // Swaps only properties that have an end value, so untouched properties keep their
                // null pair.
                angleEnd = angleStart
                angleStart = it
            }
            xEnd?.let {
                xEnd = xStart
                xStart = it
            }
            yEnd?.let {
                yEnd = yStart
                yStart = it
            }
            scaleXEnd?.let {
                scaleXEnd = scaleXStart
                scaleXStart = it
            }
            scaleYEnd?.let {
                scaleYEnd = scaleYStart
                scaleYStart = it
            }
        }
        // Restarts the timing from now, so every loop runs the full duration.
        startTime = os.resources.timestampMs() // resets data
        progress = 0.0f
    }

    private fun endAnimationInternal() {
        os.logger?.debug(TAG, "reset | $uiElement")
        startFrameTs = 0
        startTime = -1
        isStarted = false
        // -1 marks "not running", which progress never takes during rendering.
        progress =  -1.0F
        firstRender = true
        // Clearing this prevents a deferred start from firing after the animation was cancelled or
        // ended.
        wasStartRequested = false

        // Repeater
        _reverse = false
        _bounce = false
        _repeat = false

        xStart = null
        xEnd = null
        xCurrent = null
        yStart = null
        yEnd = null
        yCurrent = null

        angleStart = null
        angleEnd = null
        angleCurrent = null
        angleCenterX = null
        angleCenterY = null

        scaleXStart = null
        scaleXEnd = null
        scaleXCurrent = null
        scaleYStart = null
        scaleYEnd = null
        scaleYCurrent = null

        // Blinking
        if (blinkIntervalOnMs > 0L) {
            // Restores the visibility captured at start, whatever state the last toggle left.
            uiElement.setVisibility(blinkVisibilityInitialState)
            blinkLastChangeTs = 0L
            blinkVisibilityInitialState = false
        }

        durationMs = DEFAULT_DURATION_MS
        _reverse = false
        _bounce = false
    }

    private fun handleRotate(progress: Float) {
        if (angleEnd == null || angleStart == angleEnd) {
            return
        }

        // Example: start 0, end 90 and progress 0.5 give 45 degrees.
        val angle = calcStartToEndValue(angleStart, angleEnd, progress, 0f)
        angleCurrent = angle
        val cx = angleCenterX
        val cy = angleCenterY
        if (cx == null || cy == null) {
            uiElement.rotate(angle)
        } else {
            // anglePivot is set by both centre-taking rotate overloads, so it is non-null whenever
            // a centre is set.
            uiElement.rotate(angle, cx, cy, anglePivot!!)
        }
    }

    private fun animationStarted() {
        firstRender = false
        _listener?.animationStarted(uiElement)
    }

    private fun handleScale(progress: Float) {
        if (scaleXEnd == null && scaleYEnd == null) {
            return
        }

        // Init params
        val isDoX = scaleXEnd != null && scaleXStart != null && scaleXStart != scaleXEnd
        val isDoY = scaleYEnd != null && scaleYStart != null && scaleYStart != scaleYEnd

        // Check if we actually going to scale
        if (isDoX || isDoY) {
            // An axis without a change is passed as 1.0, which resets any scale on that axis.
            val scaleX = if (isDoX) calcStartToEndValue(scaleXStart, scaleXEnd, progress, 1.0f) else 1.0f
            val scaleY = if (isDoY) calcStartToEndValue(scaleYStart, scaleYEnd, progress, 1.0f) else 1.0f
            scaleXCurrent = scaleX
            scaleYCurrent = scaleY
            uiElement.scale(scaleX, scaleY)
        }
    }

    private fun handleTranslate(progress: Float) {
        if (xEnd == null && yEnd == null) {
            return
        }

        // Init params
        val isDoX = xEnd != null && xStart != null && xEnd != xStart
        val isDoY = yEnd != null && yStart != null && yStart != yEnd

        // Check if we actually going to move
        if (isDoX || isDoY) {
            // An axis without a change keeps the element's current coordinate.
            val x = if (isDoX) calcStartToEndValue(xStart, xEnd, progress, uiElement.getX()) else uiElement.getX()
            val y = if (isDoY) calcStartToEndValue(yStart, yEnd, progress, uiElement.getY()) else uiElement.getY()
            xCurrent = x
            yCurrent = y
            uiElement.translateTo(x, y)
        }
    }

    private fun calcStartToEndValue(s: Float?, e: Float?, p: Float, defaultValue: Float): Float {
        return if (s == null || e == null) {
             defaultValue
        } else {
            s + (e - s) * p
        }
    }

    private fun endAnimation() {
        // The listener is captured first because endAnimationInternal runs before it; it is called
        // last so the listener sees a fully reset Animator and may call start() again.
        val l = _listener
        // Safe call, because cancel() can run after the element is detached.
        uiElement.attachedToScreen?.renderController?.animationEnded()
        endAnimationInternal()
        l?.animationEnded(uiElement)
    }

    private fun handleBlink(progress: Float, timestampMs: Long) {
        if (blinkIntervalOnMs == 0L) {
            return
        }

        // When the on and off times differ, the element's current visibility picks which interval
        // applies.
        val ts = if (blinkIntervalOnMs == blinkIntervalOffMs) {
            blinkIntervalOnMs
        }  else {
            if (uiElement.isVisible()) {
                blinkIntervalOnMs
            } else {
                blinkIntervalOffMs
            }
        }
        // Check if time to blink already
        if (timestampMs - blinkLastChangeTs > ts) {
            uiElement.setVisibility(!uiElement.isVisible())
            blinkLastChangeTs = timestampMs // reset for next blinking
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Callback interface
    //
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Interface implemented by all objects interested to know when animations actually start and end.
     */
    interface IEvsAnimationListener {

        /**
         * Fired when animation actually starts, on its first rendered frame.
         */
        fun animationStarted(uiElement: UIElement) {}

        /**
         * Fired when animation actually ends or is cancelled.
         *
         * This event is published to follow the `animationStarted` event.
         */
        fun animationEnded(uiElement: UIElement) {}

        /**
         * Fired when animation looped.
         *
         * Called before the animation is replayed in 'repeat', 'bounce' or 'reverse' mode.
         */
        fun animationLooped(uiElement: UIElement) {}

        /**
         * Fired on every rendered frame of the animation with the current progress.
         */
        fun animationStep(uiElement: UIElement, progress: Double) {}
    }
}
