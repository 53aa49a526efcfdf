/*
 * Keeps a stack of screens and decides which single screen is active, drives the per-tick
 * rendering of that topmost screen into a shared SystemFrame, and queues control commands (session
 * offsets, display clears, cache requests and RTT requests) through the app's canvas send path.
 * Connection callbacks reset the frame-id counters, onReady and onSystemTick pause or resume the
 * topmost screen and resend session params, and renderNow must run inside the app tick. State is
 * shared through globals such as READY, the rendering center and the sent and acked frame ids,
 * plus the local forceDraw flag that forces a full redraw after any stack change or resume.
 */
package UIKit.internal.services

import UIKit.app.EvsApp
import UIKit.app.SDK
import UIKit.app.Screen
import UIKit.app.data.TouchDirection
import UIKit.app.global.READY
import UIKit.app.global.connectionId
import UIKit.app.global.currentSysRenderId
import UIKit.app.global.lastGlassesAckFrameRenderedId
import UIKit.app.global.lastSentFrameRenderId
import UIKit.app.global.os
import UIKit.app.global.screenOffSetTweakX
import UIKit.app.global.screenOffSetTweakY
import UIKit.app.global.sdkInstance
import UIKit.app.global.enforceRenderingBorders as sdkEnforceRenderingBorders
import UIKit.app.global.renderingCenterX as sdkRenderingCenterX
import UIKit.app.global.renderingCenterY as sdkRenderingCenterY
import UIKit.app.tech.RttInfo
import UIKit.interfaces.SendPriority
import UIKit.internal.canvas.SystemCanvasBuffer
import UIKit.internal.helpers.SlotType
import UIKit.internal.render.ScreensStack
import UIKit.internal.render.SystemFrame
import UIKit.services.IEvsScreenService
import kotlin.random.Random

@ExperimentalUnsignedTypes
internal class ScreenService : BaseService(), IEvsScreenService {
    private val TAG = "ScreenService"

    //region PUBLIC INTERFACE
    internal fun onConnected() {
        if(connectionId == 0) {
            //Reset only on first connection, on reconnection we don't should do that
            backStack.topMostScreen.renderController.resetLastRender()
        }
        // The frame-id counters are reset on every connection, first or not; -1 means no frame
        // sent or acknowledged yet, and shouldSkipFrame in renderNow compares against these
        // values.
        lastSentFrameRenderId = -1
        currentSysRenderId = 0
        lastGlassesAckFrameRenderedId = -1
    }
    override fun onReady(readyTs:Long) {
        systemFrame.onReady()
        // Zeroing the timestamp makes the next sendSessionParamsIfNeeded send unconditionally,
        // because its first condition only checks for 0.
        lastSentRenderingPosTs = 0
        sendSessionParamsIfNeeded(readyTs)
    }

    private var lastSentRenderingPosTs = 0L
    private var lastSentRenderingCenterX = 0f
    private var lastSentRenderingCenterY = 0f
    /**
     * Sends when nothing has been sent yet, or when more than 5000 ms have passed and the center
     * differs from the last sent one; a change within 5000 ms waits for a later tick, since
     * onSystemTick calls this every tick.
     */
    private fun sendSessionParamsIfNeeded(timestampMs:Long) {
        if(!READY)
            return;

        if(lastSentRenderingPosTs == 0L || (timestampMs - lastSentRenderingPosTs > 5000 &&
            (lastSentRenderingCenterX != sdkRenderingCenterX ||
            lastSentRenderingCenterY != sdkRenderingCenterY))) {
            val w_half = 640f / 2f
            val h_half = 400f / 2f

            // The offset from a 640x400 center is clamped: dx to [-220, 220] and dy to [-100,
            // 100]. For example, centerX 600 gives 280, which is clamped to 220.
            val valid_diff = w_half - 100

            val dx = (sdkRenderingCenterX - w_half).coerceAtMost(valid_diff).coerceAtLeast(-valid_diff)
            val dy = (sdkRenderingCenterY - h_half).coerceAtMost(h_half - 100).coerceAtLeast(-(h_half - 100))

            (sdkInstance as EvsApp).addToCanvasSendIfNeeded(SendPriority.High, true) { cmd ->
                cmd.setSessionParams(dx, dy)
            }

            // These values are recorded only when a send is queued, so the next call compares
            // against what was actually sent.
            lastSentRenderingPosTs = timestampMs
            lastSentRenderingCenterX = sdkRenderingCenterX
            lastSentRenderingCenterY = sdkRenderingCenterY

            os.logger?.debug(TAG, "sendSessionParamsIfNeeded cx=${sdkRenderingCenterX} (${sdkRenderingCenterX - w_half}), cy=$sdkRenderingCenterY (${sdkRenderingCenterY - h_half})")
            os.logger?.warning(TAG, "sendSessionParamsIfNeeded dx=$dx, dy=$dy")
        }
    }

    override fun onFailedToConnect() {
        //A failed connection is handled like a disconnect
        onDisconnected()
    }

    override fun onDisconnected() {
        // Drops a pending RTT callback so that rttMeasureDrawOnce can register a new one after
        // reconnecting.
        this.rttOnArrivedCbOnce = null
        this.rttShouldRequestOnce = false
        systemFrame.onDisconnected()
        pauseScreen()
    }

    override fun getTopmostScreen(): Screen = backStack.topMostScreen

    override fun addScreen(screen: Screen) {
        addScreenInternal(screen, false)
    }

    override fun removeScreen(screen: Screen) {
        removeScreenInternal(screen, false)
    }

    /**
     * Returns null when the top is the default screen or an OTA blocks removal.
     */
    override fun removeTopmostScreen(): Screen? {
        val screen = getTopmostScreen()
        if(removeScreenInternal(screen, false)) {
            return screen
        } else {
            return null
        }
    }

    /**
     * The setter is ignored until systemStatusData exists. With border enforcement on, the value
     * is clamped to [0, display width]. The value is persisted to preferences and forces a full
     * redraw.
     */
    override var renderingCenterX: Float
        get() = sdkRenderingCenterX
        set(centerX) {
        if((sdkInstance as EvsApp).systemStatusData == null) {
            os.logger?.warning(TAG, "setRenderingCenterX: not ready")
            return
        }
        val newCenterX = if(sdkEnforceRenderingBorders) {
            centerX.coerceAtLeast(0f).coerceAtMost((sdkInstance as EvsApp).displayService.width())
        } else {
            centerX
        }
        sdkRenderingCenterX = newCenterX
        os.logger?.log(TAG, "setRenderingCenterX = $sdkRenderingCenterX (enforce=$sdkEnforceRenderingBorders)")
        os.preferences.renderingCenterX = newCenterX

        invalidateNextDraw()
    }


    /**
     * Same rules as renderingCenterX, clamped to [0, display height].
     */
    override var renderingCenterY: Float
        get() = sdkRenderingCenterY
        set(centerY) {
        if((sdkInstance as EvsApp).systemStatusData == null) {
            os.logger?.warning(TAG, "setRenderingCenterY: not ready")
            return
        }
        val newCenterY = if(sdkEnforceRenderingBorders) {
            centerY.coerceAtLeast(0f).coerceAtMost((sdkInstance as EvsApp).displayService.height())
        } else {
            centerY
        }
        sdkRenderingCenterY = newCenterY
        os.logger?.log(TAG, "setRenderingCenterY = $sdkRenderingCenterY (enforce=$sdkEnforceRenderingBorders)")
        os.preferences.renderingCenterY = newCenterY

        invalidateNextDraw()
    }


    /**
     * Changing the flag does not re-clamp the centers already stored; it only affects later setter
     * calls.
     */
    override var enforceRenderingBorders: Boolean
        get() = sdkEnforceRenderingBorders
        set(enforceBorders) {
        os.logger?.log(TAG, "setEnforceRenderingBorders = $enforceBorders")
        sdkEnforceRenderingBorders = enforceBorders
    }

    //endregion

    //region PROTECTED INTERFACE
    internal fun invalidateNextDraw() {
        forceDraw = true
    }

    internal fun isReadyForRendering() : Boolean {
        return READY && (sdkInstance as EvsApp).displayService.isDisplayOn()
    }

    private fun tweakScreenPosition() {
        val r = Random(os.resources.timestampMs())
        //Random shift in the range [-PIXELS_MOVE_ON_BOOT, PIXELS_MOVE_ON_BOOT)
        val dx = r.nextInt(2 * PIXELS_MOVE_ON_BOOT) - PIXELS_MOVE_ON_BOOT
        val dy = r.nextInt(2 * PIXELS_MOVE_ON_BOOT) - PIXELS_MOVE_ON_BOOT
        screenOffSetTweakX = dx.toFloat()
        screenOffSetTweakY = dy.toFloat()
        os.logger?.log(TAG, "tweakScreenPosition dx=$dx, dy=$dy")
    }

    /**
     * The default screen is never pushed, and an OTA blocks the push unless forceAdd is set.
     * Re-adding the current top does nothing. Otherwise the screen is removed from wherever it
     * sits and pushed on top, so it appears in the stack once.
     */
    internal fun addScreenInternal(screen:Screen, forceAdd:Boolean) {
        if(backStack!!.isDefaultScreen(screen))
            return

        if(!forceAdd && (sdkInstance as EvsApp).otaService.isDuringOta()) {
            os.logger?.warning(TAG, "addScreen: skipping - during OTA : $screen");
            return
        }

        if(backStack.topMostScreen == screen) {
            os.logger?.log(TAG, "+ addScreen: already on top: $screen")
            return
        }

        backStack.tryRemoveItem(screen)
        // The old top is paused before the push so that only the new top is resumed.
        pauseScreen()
        backStack.push(screen)
        // Before READY the screen stays uncreated; markAsReady or onSystemTick later creates it
        // through resumeScreen.
        if(READY && !backStack.topMostScreen.wasCreated()) {
            backStack.topMostScreen.create()
        }
        if(isReadyForRendering()) //If we was previously paused then display resume
            resumeScreen()
    }

    /**
     * Returns true once it passes the default-screen and OTA checks, whether or not tryRemoveItem
     * found the screen. The screen is paused and destroyed only when it was actually removed.
     */
    internal fun removeScreenInternal(screen:Screen, forceRemove:Boolean) : Boolean {
        if(backStack.isDefaultScreen(screen))
            return false

        if(!forceRemove && (sdkInstance as EvsApp).otaService.isDuringOta()) {
            os.logger?.warning(TAG, "removeScreen: skipping - during OTA: $screen");
            return false
        }

        // Forces a full redraw of whichever screen ends up on top.
        forceDraw = true
        os.logger?.log(TAG, "removeScreen: $screen")

        if(backStack!!.tryRemoveItem(screen)) {
            screen.pause()
            screen.destroy()
        }

        // The screen now exposed on top may never have been created if it was pushed before READY.
        if(READY && !backStack.topMostScreen.wasCreated()) {
            backStack.topMostScreen.create()
        }
        if(isReadyForRendering()) //If we was previously paused then display resume
            resumeScreen()

        return true
    }

    override fun stop() {
        super.stop()
        backStack.terminate()
    }

    /**
     * Every early exit for a running screen reports onDrawSkipped to systemFrame. Before READY, or
     * outside a tick, it only logs and returns.
     */
    internal fun renderNow(timestamp: Long) {
        if(!READY) {
            os.logger?.debug("UI", "NOT READY FOR RENDERING (READY=${READY})")
            return
        }

        if(!(sdkInstance as EvsApp).duringTick) {
            os.logger?.error("UI", "renderNew can be call only during tick")
            return
        }
        val topmostScreen = backStack.topMostScreen
        if(!topmostScreen.isPaused) {
            // The render controller decides from the last sent and last acknowledged frame ids
            // whether to send this frame.
            val shouldSkip = topmostScreen.renderController.shouldSkipFrame(timestamp, lastSentFrameRenderId, lastGlassesAckFrameRenderedId)

            if(shouldSkip) {
                systemFrame.onDrawSkipped(timestamp)
                return
            }

            topmostScreen.updateUI(timestamp)

            //If topMost screen was changed during update
            if(topmostScreen != backStack.topMostScreen) {
                // updateUI may push or remove screens; drawing the stale screen is avoided by
                // skipping this tick.
                systemFrame.onDrawSkipped(timestamp)
                return
            }

            // Draw exceptions are logged and swallowed, and forceDraw is still cleared afterwards.
            try {
                topmostScreen.draw(timestamp, forceDraw, systemFrame)
            } catch (e: Exception) {
                os.logger?.error("Exception", e.stackTraceToString())
            }
            forceDraw = false;
        } else {
            systemFrame.onDrawSkipped(timestamp)
        }
    }

    /**
     * Resuming always forces the first drawn frame to be a full redraw and notifies systemFrame
     * after the screen resumes.
     */
    internal fun resumeScreen() {
        forceDraw = true
        os.logger?.log(TAG, "resumeScreen: " + backStack.topMostScreen);
        backStack.topMostScreen.create()
        backStack.topMostScreen.resume()
        systemFrame.onResume()
    }

    internal fun pauseScreen() {
        os.logger?.log(TAG, "pauseScreen: " + backStack.topMostScreen);
        backStack.topMostScreen.pause()
        systemFrame.onPause()
    }

    /**
     * Pausing and resuming follow isReadyForRendering. On a pause the display is also cleared.
     * Session params are checked every tick in both cases.
     */
    override fun onSystemTick(timestamp:Long) {
        if(isReadyForRendering()) {
            if(backStack.topMostScreen.isPaused) {
                os.logger?.log(TAG, "AUTO RESUME for ${backStack.topMostScreen} | ${(sdkInstance as EvsApp).display().isDisplayOn()}");
                resumeScreen()
            }
        } else {
            if(!backStack.topMostScreen.isPaused) {
                os.logger?.log(TAG, "AUTO PAUSE for ${backStack.topMostScreen} | ${(sdkInstance as EvsApp).display().isDisplayOn()}");
                pauseScreen()
                sendClearDisplay()
            }
        }

        sendSessionParamsIfNeeded(timestamp)
    }

    /**
     * Clears the full 640x400 area and copies it to the screen, so nothing stale stays visible
     * while paused.
     */
    private fun sendClearDisplay() {
        (sdkInstance as EvsApp).addToCanvasSendIfNeeded(SendPriority.High) { cmd ->
            cmd.clearRect(0f, 0f, 640f, 400f)
            cmd.copyToScreen(0f, 0f, 640f, 400f)
        }
    }

    //endregion

    //region PRIVATE INTERFACE
    private var backStack = ScreensStack()
    private val PIXELS_MOVE_ON_BOOT = 5
    private var forceDraw = false;



    /**
     * Does nothing before systemStatusData exists. SlotType.all requests both image and font info
     * in one queued command batch at High priority.
     */
    internal fun syncCacheRequest(type:SlotType) {
        if((sdkInstance as EvsApp).systemStatusData == null) {
            return
        }

        os.logger?.log(TAG, "syncCache - $type")

        (sdkInstance as EvsApp).addToCanvasSendIfNeeded(SendPriority.High) { cmd ->
            if(type == SlotType.image || type == SlotType.all) {
                cmd.requestCacheInfo(SlotType.image, -1)
                os.logger?.log(TAG, "syncCache - requesting images")
            }
            if(type == SlotType.font || type == SlotType.all) {
                cmd.requestCacheInfo(SlotType.font,-1)
                os.logger?.log(TAG, "syncCache - requesting font")
            }
        }
    }

    /**
     * Same shape as syncCacheRequest, but it queues clear requests at Critical priority.
     */
    internal fun clearCacheRequest(type:SlotType) {
        if((sdkInstance as EvsApp).systemStatusData == null) {
            return
        }

        os.logger?.log(TAG, "clearCacheRequest - $type")

        (sdkInstance as EvsApp).addToCanvasSendIfNeeded(SendPriority.Critical) { cmd ->
            if(type == SlotType.image || type == SlotType.all) {
                cmd.requestToClearCacheInfo(SlotType.image, -1)
                os.logger?.log(TAG, "clearCacheRequest - requesting images")
            }
            if(type == SlotType.font || type == SlotType.all) {
                cmd.requestToClearCacheInfo(SlotType.font,-1)
                os.logger?.log(TAG, "clearCacheRequest - requesting font")
            }
        }
    }
    //endregion

    internal fun touch(touch: TouchDirection) {
        // Touch input goes only to the topmost screen, and only while it is not paused.
        val topMost = getTopmostScreen()
        if(!topMost.isPaused)
            topMost.touch(touch)
    }

    private var rttShouldRequestOnce = false
    private var rttOnArrivedCbOnce: ((RttInfo) -> Unit)? = null
    /**
     * Only one measurement can be pending. Calls made while a callback is waiting are ignored, and
     * their callback is never invoked.
     */
    internal fun rttMeasureDrawOnce(onRttArrived:(RttInfo)->Unit) {
        //If already waiting for rtt then return
        if(this.rttOnArrivedCbOnce != null)
            return

        rttShouldRequestOnce = true
        rttOnArrivedCbOnce = onRttArrived
    }

    /**
     * Requests RTT when a one-shot request is pending or RTT_SUPPORT is set. The frame id is
     * truncated to a byte, so 300 becomes 44.
     */
    internal fun onDrawFinished(canvas: SystemCanvasBuffer) {
        if(rttShouldRequestOnce || SDK.RTT_SUPPORT) {
            rttShouldRequestOnce = false;
            val ts = os.resources.timestampMs()
            canvas.requestRTT(lastSentFrameRenderId.toByte(), ts)
        }
    }

    /**
     * The callback runs at most once per request. Its exceptions are logged, and it is cleared
     * afterwards so that a new measurement can be registered.
     */
    internal fun onRttArrived(rttInfo:RttInfo) {
        rttInfo.log()

        if(rttOnArrivedCbOnce != null) {
            try {
                rttOnArrivedCbOnce!!(rttInfo)
            } catch (e: Exception) {
                os.logger?.error("Exception", e.stackTraceToString())
            }
            rttOnArrivedCbOnce = null
        }
    }

    /**
     * When the display is not ready, only the connection params are applied to the top screen's
     * render controller. The screen is resumed later by onSystemTick.
     */
    internal fun markAsReady(timestamp: Long) {
        if(isReadyForRendering()) {
            os.logger?.log(TAG, "markAsReady - resuming screen")
            resumeScreen()
        } else {
            os.logger?.log(TAG, "markAsReady - applyConnectionParams only")
            backStack.topMostScreen.renderController.applyConnectionParams(timestamp)
        }
    }


    /**
     * Shared frame state that receives the ready, pause, resume, disconnect and skipped-draw
     * notifications and is passed to each draw call.
     */
    internal var systemFrame = SystemFrame()

    init {
        backStack = ScreensStack()
    }

}
