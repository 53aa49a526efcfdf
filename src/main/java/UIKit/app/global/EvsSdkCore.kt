/*
 * Holds SDK-wide state as top-level declarations: display and render-area sizes, frame ID bounds,
 * frame-tracking counters, tunable rendering values and debug flags. Two holders are swapped
 * lazily. os starts as a stub until setOsGlobalServices builds real services from an IEvsContext.
 * sdkInstance returns a stub-backed field until its first read creates an EvsApp.
 */
package UIKit.app.global

import UIKit.app.EvsApp
import UIKit.app.data.BoundingBox
import UIKit.app.interfaces.IEvsApp
import UIKit.interfaces.IEvsContext

const val COLOR_DISPLAY_W = 640.0f

const val COLOR_DISPLAY_H = 400.0f

const val COLOR_RENDER_AREA_W = 480.0f

const val COLOR_RENDER_AREA_H = 360.0f

const val FRAME_ID_MIN = 0

const val FRAME_ID_MAX = 256

//Variables

var connectionId: Int = 0

var lastSentFrameRenderId: Int = -1

var currentSysRenderId: Int = 0

var lastGlassesAckFrameRenderedId: Int = -1

const val DisplayWidth=640.0f
const val DisplayHeight = 400.0f
val displayBoundingBox = BoundingBox(
        0.0f,0.0f,
        DisplayWidth, DisplayHeight)

/*************** EVS PROPERTIES *****/

var READY=false

/************** EVS CONFIGURABLE *****/

 var renderingCenterX: Float = 320.0f
 var renderingCenterY: Float= 200.0f

var screenOffSetTweakX = 0.0f
var screenOffSetTweakY = 0.0f

 var enforceRenderingBorders: Boolean=true

var glassesBrightness: Float = 200.0f

var MTU_SIZE_TO_SEND: Int = 150

/************** DEBUG EVS CONFIGURABLE *****/

var isShowBorders=false
var isDebugLayout=false
var isDebugLogLevel=false

private var evsSdkCore: IEvsApp = EvsAppStub()


var os: OsCoreServices = OsCoreServicesStub()
    /**
     * Only code in this file, such as setOsGlobalServices, can replace it; other callers can only
     * read it.
     */
    private set

private var initSDKCalled = false

fun setOsGlobalServices(ctx: IEvsContext){
    os = OsCoreServices(ctx.getResourcesManager(),
            ctx.getPersistentPreferences(),
            ctx.getClientUIManager(),
            ctx.getSensorsFusionManager()
    )
}

val sdkInstance: IEvsApp get() {

    // After the first read, every read returns the same EvsApp and skips the setup below.
    if(initSDKCalled) return evsSdkCore


    /**
     * Initialize Evs Sdk cores
     */

    println("--Init Native SDK--")

    initSDKCalled = true
    evsSdkCore = EvsApp()

    return evsSdkCore
}
