/*
 * Decides, per screen, when a frame may be rendered and which connection interval and tick rate
 * the glasses link should use. shouldSkipFrame holds frames back when sent frames run too far
 * ahead of acknowledged ones or too little time has passed, pacing both by the rate last sent or
 * else the screen's own rate. applyConnectionParams turns the screen rate, raised to the animation
 * rate while animators run, into an interval and a tick. It stores them in the app's rendering
 * state and queues a critical tick-rate command. onCreate must run first, since it fills the
 * lateinit rendering state, and nothing is applied until onResume clears the paused flag.
 */
package UIKit.internal.render

import UIKit.app.EvsApp
import UIKit.app.Screen
import UIKit.app.SDK
import UIKit.app.global.os
import UIKit.app.global.sdkInstance
import UIKit.interfaces.SendPriority
import UIKit.internal.helpers.GlassesErrorCode
import kotlin.math.max

internal class ScreenRenderController(private val screenId: Int) {


    private val TAG = "RenderController"

    // upper bound for didDrawCounter
    private val DID_DRAW_COUNT_MAX = 10
    // at most 3 frames can get ahead of the rendering device (glasses / emulator) before we skip rendering
    // if more than this number of frames get ahead, we skip rendering
    private val RENDER_ID_MAX_DIFF = 3

    private var tickRateDelta:Int = 0
    private var didDrawCounter:Int = 0

    private var activeAnimators = 0

    private var screenRenderRate: Screen.ScreenRenderRate = Screen.ScreenRenderRate.normal
    private var isPaused = true
    /**
     * Upper limit for any tick rate that is applied; onCreate replaces it with the tick rate of
     * the efficient render rate.
     */
    private var slowTickRate = 500

    /**
     * Counts consecutive frames skipped because acknowledgements lag; it is reset only when a
     * frame is let through, so at most three such skips happen in a row.
     */
    private var waitCounter = 0

    internal var lastRenderTs:Long = 0
        private set

    private lateinit var renderingState:EvsApp.RenderingState

    fun onCreate() {
        os.logger?.log(TAG, "onCreate | screen=$screenId")
        activeAnimators = 0
        isPaused = true
        slowTickRate = (sdkInstance as EvsApp).commService.getTickRateFor(Screen.ScreenRenderRate.efficient)
        renderingState = (sdkInstance as EvsApp).renderingState
    }

    fun onResume() {
        os.logger?.log(TAG, "onResume | screen=$screenId")
        // Resuming restarts draw counting and the tick delta, and clearing the paused flag lets
        // applyConnectionParams act again.
        didDrawCounter = 0
        tickRateDelta = 0
        isPaused = false
    }

    fun onPause() {
        os.logger?.log(TAG, "onPause | screen=$screenId")
        isPaused = true
    }

    fun resetLastRender() {
        lastRenderTs = 0
    }

    fun shouldSkipFrame(timestamp:Long, lastSentFrameRenderId:Int, lastGlassesAckFrameRenderedId:Int): Boolean {
        // A zero timestamp means there is no baseline yet, so the first frame, and the first one
        // after resetLastRender, always renders and becomes the baseline.
        if(lastRenderTs == 0L) {
            lastRenderTs = timestamp
            return false
        }

        var deltaFrames = lastSentFrameRenderId - lastGlassesAckFrameRenderedId
        // Example: sent id 10 and acknowledged id 6 give deltaFrames 4, which is above 3, so the
        // frame is skipped while waitCounter is below 3.
        if(deltaFrames > RENDER_ID_MAX_DIFF && waitCounter < RENDER_ID_MAX_DIFF && deltaFrames > RENDER_ID_MAX_DIFF-1) {
            waitCounter += 1
            if(SDK.PROFILE_FPS) {
                os.logger?.error("FPS", "SKIPPING FRAME... deltaFrames=$deltaFrames waitCounter=$waitCounter")
            }
            return true
        }
        val dt = max(0L, timestamp-lastRenderTs)
        val currentRate = renderingState.sentScreenRenderRate ?: screenRenderRate
        val interval = (sdkInstance as EvsApp).commService.getConnIntervalFor(currentRate)
        val tickRate = (sdkInstance as EvsApp).commService.getTickRateFor(currentRate)
        // At short intervals the gap needed is the tick rate minus at least 20 plus half the
        // interval; with interval 16 and tick 50 that is 50 - 20 + 8 = 38, so a frame 30 ms after
        // the last render is skipped. Longer intervals only need half the interval to pass.
        val skip = if (interval <= 20) dt < tickRate - max(interval, 20) + interval/2 else dt < interval/2
        if(skip) {
            if(SDK.PROFILE_FPS) {
                os.logger?.error("FPS", "SKIPPING FRAME... dt=$dt interval=$interval tickRate=$tickRate")
            }
            return true
        }
        // Only rendered frames move the baseline, so dt keeps growing across skipped frames.
        lastRenderTs = timestamp
        waitCounter = 0
        return false
    }

    fun getProcessingDeadline():Long {
        val currentRate = renderingState.sentScreenRenderRate ?: screenRenderRate
        val tickRate = (sdkInstance as EvsApp).commService.getTickRateFor(currentRate)
        // Allows 60% of the current tick, for example 30 ms for a 50 ms tick.
        return (tickRate * 0.6f).toLong()
    }

    fun onDrawFinished(skipped:Boolean = false) {
        if(!skipped && didDrawCounter < DID_DRAW_COUNT_MAX)
            didDrawCounter += 1
    }

    fun setScreenRenderRate(rate: Screen.ScreenRenderRate) {
        screenRenderRate = rate
    }

    fun animationStarted() {
        activeAnimators+=1
        os.logger?.debug(TAG, "animationStarted $activeAnimators | screen=$screenId")
    }

    fun animationEnded() {
        // Clamped at zero, so an unmatched end call cannot cancel out a later start.
        activeAnimators = (activeAnimators-1).coerceAtLeast(0)
        os.logger?.debug(TAG, "animationEnded $activeAnimators | screen=$screenId")
    }

    fun hasStartedAnimations(): Boolean {
        return activeAnimators > 0
    }

    private fun canSendConnInterval(timestamp: Long) : Boolean {
        // always send if the interval has never been sent
        if (renderingState.lastSentIntervalTs <= 0) {
            os.logger?.log(TAG, "canSendConnInterval - sending first time | screen=$screenId")
            return true
        }
        // Resends are throttled to one per 15 intervals; with a last interval of 20 ms, more than
        // 300 ms must pass. This gate also holds back changes that affect only the tick.
        return (timestamp - renderingState.lastSentIntervalTs) > 15*renderingState.lastSentInterval
    }

    fun applyConnectionParams(timestamp:Long) {
        //ignore while paused
        if(isPaused)
            return

        //while animations run, switch to the animation rate unless the sent rate orders after it
        var refRenderRate = screenRenderRate
        if(activeAnimators > 0) {
            refRenderRate = if(renderingState.sentScreenRenderRate != null)
                if(renderingState.sentScreenRenderRate!!.ordinal <= Screen.ScreenRenderRate.animation.ordinal) Screen.ScreenRenderRate.animation else refRenderRate
                else
                    Screen.ScreenRenderRate.animation
        }

        val interval = (sdkInstance as EvsApp).commService.getConnIntervalFor(refRenderRate)
        if(!canSendConnInterval(timestamp))
            return
        if(!renderingState.canSendAfterError(timestamp))
            return

        val tickRateBase = (sdkInstance as EvsApp).commService.getTickRateFor(refRenderRate)
        // The accumulated delta survives only while the interval and the sent rate stay the same
        // and the delta is not negative; any change restarts from the base tick.
        tickRateDelta = if (renderingState.lastSentInterval == interval && tickRateDelta >= 0 && refRenderRate == renderingState.sentScreenRenderRate) tickRateDelta else 0
        var tickRate = tickRateBase + tickRateDelta
        // No tick slower than the efficient-rate tick is ever sent.
        if(tickRate >= slowTickRate)
            tickRate = slowTickRate
        val sendInterval = renderingState.lastSentInterval != interval
        val sendTick = renderingState.lastSentTick != tickRate
        // A recorded send error forces both values to be sent again even when they match the
        // stored ones.
        val lastSendError = renderingState.hasError()
        //we have nothing to set, so return
        if(!sendInterval && !sendTick && !lastSendError)
            return

        // State is stored before the command is queued, so the next call compares against these
        // values.
        renderingState.sentScreenRenderRate = refRenderRate
        //remember the sent tick
        if(sendTick || lastSendError) {
            renderingState.lastSentTickTs = timestamp
            renderingState.lastSentTick = tickRate
        }
        //remember the sent interval
        if(sendInterval || lastSendError) {
            renderingState.lastSentIntervalTs = timestamp
            renderingState.lastSentInterval = interval
            (sdkInstance as EvsApp).commService.updateConnectionInterval(interval)
        }
        os.logger?.log(TAG, "applyConnectionParams($refRenderRate): tick=${tickRate} ms | interval=${interval} ms | lastSendFailed=${lastSendError} | screen=$screenId")
        // Clearing the error here means a failed send is retried only after reportTickRateError
        // records a new one.
        renderingState.resetError()
        (sdkInstance as EvsApp).addToCanvasSendIfNeeded(SendPriority.Critical) {
            it.setTickRate(tickRate.toShort(), interval.toShort())
        }
    }

    internal fun reportTickRateError(errorCode: GlassesErrorCode, additionalInfo: Byte, timestamp: Long) {
        os.logger?.log(TAG, "reportTickRateError: $errorCode | $additionalInfo | screen=$screenId")
        // Only the timestamp is kept, while the error code and extra byte are just logged; the
        // next applyConnectionParams then sends both values again once canSendAfterError allows
        // it.
        renderingState.reportError(timestamp)
    }
}
