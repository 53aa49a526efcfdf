/*
 * Runs the link to the glasses: it starts and stops a fixed list of services, splits each incoming
 * byte buffer into opcode messages, and drives the connection through its phases (system status,
 * authentication, cache sync) until it is ready. `setup` must run before `start`, and `stop`
 * clears the context, so `setup` is needed again before the next `start`. Each incoming buffer is
 * one tick. Commands queued while the tick is in progress build up in two canvas buffers, one
 * critical and one high priority, and are sent together when the tick ends. The connection
 * timestamps, the cached system status and the READY flag are shared by the parsers, the tick
 * logic and the service callbacks.
 */
package UIKit.app

import UIKit.addons.IEvsAddOn
import UIKit.addons.IEvsDeveloperService
import UIKit.app.data.DisplayState
import UIKit.app.data.GlassesType
import UIKit.app.data.PowerButtonAction
import UIKit.app.data.ProximityActionType
import UIKit.app.data.SafeListeners
import UIKit.app.data.TouchDirection
import UIKit.app.data.toHex
import UIKit.app.global.*
import UIKit.app.interfaces.IEvsApp
import UIKit.app.interfaces.IEvsLogger
import UIKit.app.interfaces.IEvsSystemLogger
import UIKit.app.tech.DeviceType
import UIKit.app.tech.InputType
import UIKit.app.tech.RttInfo
import UIKit.app.tech.SensorCalibrationDataType
import UIKit.app.tech.SystemEti
import UIKit.app.tech.SystemStatus
import UIKit.interfaces.buildDescription
import UIKit.interfaces.IEvsContext
import UIKit.interfaces.IEvsSetup
import UIKit.interfaces.SendPriority
import UIKit.interfaces.platformName
import UIKit.internal.helpers.toBinaryString
import UIKit.internal.canvas.SystemCanvasBuffer
import UIKit.internal.canvas.createSystemCanvasBuffer
import UIKit.internal.helpers.FontSlot
import UIKit.internal.helpers.GlassesErrorCode
import UIKit.internal.helpers.OpCode
import UIKit.internal.helpers.ResourceBinaryCache
import UIKit.internal.helpers.ResourceUploadManager
import UIKit.internal.helpers.Sku
import UIKit.internal.helpers.SlotType
import UIKit.internal.helpers.dataUtils
import UIKit.internal.managers.GlassesEventsHandler
import UIKit.internal.services.AuthService
import UIKit.internal.services.BaseService
import UIKit.internal.services.CommService
import UIKit.internal.services.DeveloperService
import UIKit.internal.services.DisplayService
import UIKit.internal.services.GlassesService
import UIKit.internal.services.IEvsOtaInternalService
import UIKit.internal.services.OtaService
import UIKit.internal.services.ScreenService
import UIKit.internal.services.SensorsService
import UIKit.internal.services.TechnicianService
import UIKit.internal.tests.TestsHandler
import UIKit.services.AppErrorCode
import UIKit.services.IEvsAppEvents
import UIKit.services.IEvsAuthService
import UIKit.services.IEvsCommunicationService
import UIKit.services.IEvsDisplayService
import UIKit.services.IEvsGlassesStateService
import UIKit.services.IEvsOtaService
import UIKit.services.IEvsScreenService
import UIKit.services.IEvsSensorsService

import zalrafen.common.system.context.notifications.AppleNotificationService

@kotlin.ExperimentalUnsignedTypes
class EvsApp() : IEvsApp(), IEvsSetup {

    /**
     * After this many milliseconds without a system info request, the tick asks for one again.
     * That is 300000 ms, or 5 minutes, once the link is READY.
     */
    internal val SYSTEM_INFO_MAX_INTERVAL_MS = 300000
    private val TAG: String = "EvsApp"
    /**
     * Gap in milliseconds between ETI info requests made by the tick. The tick only asks while no
     * ETI data has arrived yet.
     */
    private val ETI_INFO_MAX_INTERVAL_MS = 2000
    /**
     * Milliseconds to wait for the first system status after it was requested. After that,
     * assureConnectionProcess tries to reconnect.
     */
    private var TIMEOUT_MS_SYSSTATUS = 1500
    /**
     * Milliseconds allowed from authService.authStartTs until authentication must be done.
     */
    private var TIMEOUT_MS_AUTH = 1500
    /**
     * Milliseconds allowed from authService.authOKTs until the upload manager must report the
     * cache ready.
     */
    private val TIMEOUT_MS_CACHE = 2500
    /**
     * Each timeout may trigger a reconnect while commService.reconnectAttemptsCount is below this
     * number. At this number the link is dropped and a SyncError is reported instead.
     */
    private val MAX_CONN_ESTABLISH_ATTEMPTS = 5
    /**
     * Start options that turn proximity off or on in applyOptions. If neither is given, proximity
     * is turned on.
     */
    private val OPT_PROX_OFF = "proximityOff"
    private val OPT_PROX_ON = "proximityOn"


    // Members
    private var evsContext: IEvsContext? = null
    /**
     * Built in init from screenService and authService. It is also in the services list, so it
     * gets the same start, tick and stop calls as the other services.
     */
    private var glassesEventsHandler: GlassesEventsHandler
    private var lastTickTs = 0L
    private var firstTickTs = 0L
    private var lastReconnectTime = 0L
    private var lastETIInfoRequest = 0L
    private var connectTs = 0L
    /**
     * lateinit: these buffers are first created in start. Calling onConnected, handleNewData or
     * the canvas helpers before start would hit uninitialized properties.
     */
    private lateinit var systemCanvasBufferCritical : SystemCanvasBuffer
    private lateinit var systemCanvasBufferHigh : SystemCanvasBuffer
    /**
     * Keyed by add-on name. registerAddOn keeps the first entry for a name, and setup empties the
     * map before it registers again.
     */
    private var addons = HashMap<String, IEvsAddOn>()
    /**
     * App event listeners. They get onReady, onError, onBeginAuth and onBeforeRendering. stop
     * removes all of them.
     */
    private val listeners : SafeListeners<IEvsAppEvents> = SafeListeners()
    /**
     * Start, tick, ready, disconnect and stop calls go through this list in insertion order.
     * replaceOtaService and setup may change its contents.
     */
    private val services = ArrayList<BaseService>()
    /**
     * Timestamp at which markAsReady ran. It is 0 whenever the link is not ready.
     */
    internal var readyTs: Long = 0
        private set
    internal var lastSysInfoRequest: Long = 0
        private set
    internal var lastSystemEtiData: SystemEti? = null
        private set
    internal var sku: Sku? = null
        private set
    internal var systemStatusData: SystemStatus? = null
        private set
    /**
     * True between a successful start and the next stop. start and startExt refuse to run while it
     * is set.
     */
    internal var isStarted = false
        private set
    /**
     * Set while handleNewData is parsing a buffer. While it is set, addToCanvasSendIfNeeded only
     * queues commands and leaves sending to the end of the tick.
     */
    internal var duringTick = false
        private set
    /**
     * Options given to startExt. Services get them on start, and showUI and hasOption read them.
     * stop resets them to an empty set.
     */
    internal var options : HashSet<String> = HashSet()
        private set

    /**
     * Can be swapped for another implementation through replaceOtaService, which also swaps the
     * entry in the services list.
     */
    internal var otaService : IEvsOtaInternalService = OtaService()
        private set
    internal val authService = AuthService(this)
    internal val technician = TechnicianService()
    /**
     * Render timing and error throttling per connection. onConnected resets it, and markAsReady
     * sets its next interval timestamp.
     */
    internal val renderingState = RenderingState()
    internal val uploadManager = ResourceUploadManager()
    internal val binaryCache = ResourceBinaryCache()
    internal val testsHandler = TestsHandler()
    internal val commService : CommService = CommService()
    internal val displayService : DisplayService = DisplayService()
    internal val glassesService : GlassesService = GlassesService()
    internal val screenService : ScreenService = ScreenService()
    internal val sensorsService : SensorsService = SensorsService()
    /**
     * Only created in setup on the "ios" platform when notification support is on. Otherwise it
     * stays null and incoming notification messages are consumed but not delivered.
     */
    internal var appleNotificationService: AppleNotificationService? = null

    // in
    private var inOpcode_keepAlive: Byte = 0x00
    /**
     * Values of the first byte of each message in an incoming buffer. handleNewData picks a parser
     * by this byte.
     */
    private val inOpcode_inputEvent: Byte = 0x01
    private val inOpcode_systemStatus: Byte = 0x02
    private val inOpcode_cacheStatus: Byte = 0x03
    private val inOpcode_errorCode: Byte = 0x04
    private val inOpcode_sensorEvent: Byte = 0x05
    private val inOpcode_systemEti: Byte = 0x06
    private val inOpcode_powerInfo: Byte = 0x07
    private val inOpcode_tinySystemStatus: Byte = 0x08
    private val inOpcode_sensorCalibrationData: Byte = 0x09
    private val inOpcode_ANCS: Byte = 0x0A
    private val inOpcode_cacheAllStatus: Byte = 0x0B
    private val inOpcode_RTT: Byte = 0x1A


    /**
     * The list order set here is the order in which every service is started, ticked, readied and
     * stopped. glassesEventsHandler comes last.
     */
    init {
        glassesEventsHandler = GlassesEventsHandler(screenService, authService)
        services.add(otaService as OtaService)
        services.add(commService)
        services.add(displayService)
        services.add(glassesService)
        services.add(screenService)
        services.add(sensorsService)
        services.add(testsHandler)
        services.add(authService)
        services.add(glassesEventsHandler)
    }

    /**
     * Fills the buffer for the given priority and never sends it. The commands go out with the
     * next frame, which is sent either at the end of a tick or by a later addToCanvasSendIfNeeded.
     */
    internal fun addToCachedCanvas(priority: SendPriority, fillBuffer: (SystemCanvasBuffer) -> Unit) {
        val cmd = if (priority == SendPriority.Critical) systemCanvasBufferCritical else systemCanvasBufferHigh
        fillBuffer(cmd)
    }

    /**
     * Critical priority writes into the critical buffer, and any other priority writes into the
     * high buffer. When no tick is running, the frame is ended and sent at once. During a tick the
     * commands wait for handleNewData to end the frame.
     */
    internal fun addToCanvasSendIfNeeded(priority: SendPriority, force : Boolean = false, fillBuffer: (SystemCanvasBuffer) -> Unit) {
        val cmd = if (priority == SendPriority.Critical) systemCanvasBufferCritical else systemCanvasBufferHigh
        fillBuffer(cmd)
        if (!duringTick) {
            commService.sendData(cmd.endFrame(), priority, force, true)
        }
    }

    override val SDKVersion: String get() {
        return SDK_VER
    }

    override fun registerAppEvents(listener: IEvsAppEvents) {
        listeners.add(listener)
    }

    override fun unregisterAppEvents(listener: IEvsAppEvents) {
        listeners.remove(listener)
    }

    internal fun appleNotificationInternalService(): AppleNotificationService? = appleNotificationService

    override fun comm(): IEvsCommunicationService = commService

    override fun glasses(): IEvsGlassesStateService = glassesService

    override fun auth(): IEvsAuthService {
        return authService
    }

    override fun display(): IEvsDisplayService {
       return displayService
    }

    override fun screens() : IEvsScreenService {
        return screenService
    }

    override fun sensors(): IEvsSensorsService {
        return sensorsService
    }

    override fun ota(): IEvsOtaService {
        return otaService
    }

    /**
     * Needs a context from setup and must not already be started. The buffers are created before
     * services start, because services and onConnected write into them.
     */
    override fun start() : Boolean {
        if (isStarted || evsContext == null) { os.logger?.warning(TAG,"start: already started") ; return false}
        systemCanvasBufferCritical = createSystemCanvasBuffer("critical")
        systemCanvasBufferHigh = createSystemCanvasBuffer("high")

        // Brightness, rendering center, border display, debug log level and debug layout are
        // loaded from stored preferences before any service starts.
        glassesBrightness = os.preferences.brightness.toFloat()
        // -1 means no stored value
        val cx = os.preferences.renderingCenterX
        if (cx != -1.0f) {
            renderingCenterX = cx
        }
        val cy = os.preferences.renderingCenterY
        if (cy != -1.0f) {
            renderingCenterY = cy
        }
        isShowBorders = os.preferences.isShowBordersActive()
        // The developer add-on is only there after setup has registered it. A null cast result
        // simply skips setting the log level.
        val devService = this.getAddOn("EVS_ADDON_DEVELOPER") as IEvsDeveloperService?
        devService?.isDebugLogLevel = os.preferences.loadBool("debugLogLevel", false)
        isDebugLayout = os.preferences.isDebugLayout
        READY = false
        readyTs = 0

        // Options can turn on extended logs and turn off zlib support. These are global flags, so
        // they stay changed after stop.
        if (options.contains("EXTENDED_LOGS")) SDK.EXTENDED_LOGS = true

        if (options.contains("disableZlib")) SDK.ZIP_SUPPORT = false

        // The comm channel comes from the context set in setup, together with the stored glasses
        // device id and name. It must be set up before the services start.
        commService.setup(evsContext!!.getCommChannel(), os.preferences.configuredGlassesDeviceId, os.preferences.configuredGlassesName)

        // Each service gets the same options set. The order follows the services list built in
        // init and setup.
        for (service in services) service.start(options)

        isStarted = true

        if (SDK.TECH_SUPPORT) {
            os.logger?.log(TAG, "=========   app start   =========")
            os.logger?.log(TAG, "Build Description: $buildDescription")
            for (it in options) {
                os.logger?.log(TAG, "option: $it")
            }

            os.logger?.log(TAG, "=================================")
        }

        // Proximity options and the auth service options are applied only after isStarted is true,
        // so a failure earlier in start leaves neither applied.
        applyOptions()
        authService.setAppOptions(options)
        return true
    }

    /**
     * Options are replaced only after the checks pass. A rejected call leaves the options of the
     * running session as they were.
     */
    override fun startExt(options : HashSet<String>) : Boolean {
        if (isStarted || evsContext == null) { os.logger?.warning(TAG,"startExt: already started") ; return false}
        this.options = options
        return start()
    }

    /**
     * Returns false if the app was never started. Each service is stopped inside its own try, so
     * one failing service does not keep the later ones in the list from stopping.
     */
    override fun stop(): Boolean {
        if (!isStarted) return false
        isStarted = false

        println("EvsApp --> STOP")
        os.logger?.log(TAG, "stop")

        for (service in services) {
            try {
                service.stop()
            }catch (ex: Exception){
                os.logger?.error("Exception", ex.stackTraceToString())
            }

        }
        // Runs the disconnect cleanup after the services are stopped. It resets status fields,
        // calls onDisconnected on each service and cancels pending uploads.
        onDisconnected()

        binaryCache.clear()
        // Listeners are removed after the disconnect handling. They must be registered again after
        // the next start.
        listeners.clear()
        technician.stop()

        READY = false
        readyTs = 0
        // The context is terminated and dropped, so another start is refused until setup is called
        // again.
        evsContext?.terminate()
        evsContext = null
        options = HashSet()
        println("EvsApp --> STOP -- DONE")
        return true
    }

    /**
     * Called when a new link is up. connectionId goes up by one for each link, and the tick timers
     * start from zero.
     */
    internal fun onConnected() {
        os.logger?.log(TAG, "onConnected")

        ++connectionId
        lastSysInfoRequest = 0
        lastTickTs = 0
        firstTickTs = 0
        // Both frames are restarted so that no commands from the previous link go out on this one.
        systemCanvasBufferCritical.startFrame()
        systemCanvasBufferHigh.startFrame()
        renderingState.reset()
        connectTs = os.resources.timestampMs()
        screenService.onConnected()
        displayService.onConnected()
        // Asks for the system status right away. Until it arrives, assureConnectionProcess keeps
        // the app in the waiting phase, and its timeout is measured from this request.
        requestSystemInfoInternal()
        otaService.onConnected()
    }

    /**
     * failedToConnect chooses which service callback runs: onFailedToConnect or onDisconnected.
     * Either way the status, SKU, ETI data, timestamps and frame ids are reset, and the caches are
     * cleared.
     */
    internal fun onDisconnected(failedToConnect: Boolean = false) {
        os.logger?.log(TAG, "onDisconnected (fail to connect = $failedToConnect)")
        os.systemLogger?.logger("SYS")?.log("comm","disconnected")

        READY = false
        readyTs = 0
        lastSentFrameRenderId = -1
        lastGlassesAckFrameRenderedId = -1
        systemStatusData = null
        sku = null
        lastSystemEtiData = null
        connectTs = 0
        firstTickTs = 0
        lastSysInfoRequest = 0
        if (failedToConnect){
            for (service in services) service.onFailedToConnect()
        }
        else{
            for (service in services) service.onDisconnected()
        }

        clearCaches()
    }

    /**
     * Skipped during authentication. Otherwise the request timestamp is stored, which the tick
     * uses both for the periodic refresh and for the status timeout, and the request is queued at
     * high priority with force set.
     */
    internal fun requestSystemInfoInternal() {
        if (authService.isDuringAuth) {
            os.logger?.debug(TAG, "requestSystemInfo - Skipping, during auth")
            return
        }
        os.logger?.log(TAG, "requestSystemInfo - Internal")
        lastSysInfoRequest = os.resources.timestampMs()
        addToCanvasSendIfNeeded(SendPriority.High, true) { it.requestSystemInfo() }
    }

    private fun clearCaches() {
        os.logger?.log(TAG, "clearCaches")

        // Uploads queued or in flight hold slots of the old link. Each is reported failed to its
        // screen; the resources of a screen's own elements are queued again on the next link.
        (sdkInstance as EvsApp).uploadManager.resourceUploadCancel(true)
        (sdkInstance as EvsApp).uploadManager.clear()
    }

    /**
     * Sends a shutdown command at critical priority. It only does so when the link is READY.
     */
    internal fun shutdown() {
        if (!READY) return
        os.logger?.log(TAG, "shutdown")
        addToCanvasSendIfNeeded(SendPriority.Critical) { it.shutdown() }
    }

    /**
     * One call handles one received buffer. Messages are parsed one after another, and each
     * handler returns how many bytes it used. For example, bytes 00 05 01 01 02 are a keep-alive
     * that uses 2 bytes, then an input event that uses 3. Parsing stops at an unknown opcode or
     * when a handler returns 0. The rest of the buffer is then ignored.
     */
    internal fun handleNewData(timestamp : Long, data: ByteArray) {
        if (SDK.EXTENDED_LOGS) os.logger?.warning(TAG, "************** handleNewData: ${data.size} bytes | data=${data.toHex()}")

        var i = 0
        var prevIn: Byte = -1
        // From here until the end of parsing, canvas commands made by handlers and services are
        // only queued. They are sent together below.
        duringTick = true

        try {
            while (i < data.size) {
                val inOpcode = data[i]
                var usedBytes = 0
                when {
                    inOpcode == inOpcode_keepAlive -> {
                        usedBytes = handleKeepAlive(data, i, timestamp)
                    }
                    inOpcode == inOpcode_inputEvent -> {
                        usedBytes = handleInputEvent(data, i, timestamp)
                    }
                    inOpcode == inOpcode_systemStatus -> {
                        usedBytes = handleSystemStatus(data, i, timestamp)
                    }
                    inOpcode == inOpcode_tinySystemStatus -> {
                        usedBytes = handleTinySystemStatus(data, i, timestamp)
                    }
                    inOpcode == inOpcode_systemEti -> {
                        usedBytes = handleSystemEti(data, i)
                    }
                    inOpcode == inOpcode_cacheStatus -> {
                        usedBytes = handleCacheStatus(data, i)
                    }
                    inOpcode == inOpcode_cacheAllStatus -> {
                        usedBytes = handleCacheAllStatus(data, i)
                    }
                    inOpcode == inOpcode_errorCode -> {
                        usedBytes = handleOpCodeCommandResult(data, i, timestamp)
                    }
                    inOpcode == inOpcode_sensorEvent -> {
                        usedBytes = handleOpCodeSensorEvent(data, i)
                    }
                    inOpcode == inOpcode_powerInfo -> {
                        usedBytes = handleOpCodePowerInfoEvent(data, i)
                    }
                    inOpcode == inOpcode_RTT -> {
                        usedBytes = handleOpCodeRTTEvent(data, i)
                    }
                    inOpcode == inOpcode_sensorCalibrationData -> {
                        usedBytes = handleSensorCalibration(data, i)
                    }
                    inOpcode == inOpcode_ANCS -> {
                        usedBytes = handleAppleNotification(data, i)
                    }
                    else -> {
                        os.logger?.error(TAG, "got invalid message code '" + inOpcode.toString(16) + "' from glasses (prev " + prevIn + ")")
                        break
                    }
                }
                // A handler returns 0 when the message is too short or cannot be parsed. Without
                // this check, the loop would never move forward.
                if (usedBytes == 0) {
                    os.logger?.error(TAG, "ooopppsss usedBytes=0")
                    break
                }
                i += usedBytes
                prevIn = inOpcode
            }
        }catch (ex: Exception){
            os.logger?.error("Exception", ex.stackTraceToString())
        }

        // Cleared before the buffers are sent, so the tick flag is reset even when a handler
        // threw.
        duringTick = false

        // End frames and send what was queued during the tick
        val critical = systemCanvasBufferCritical.queue.commandsSize
        // A frame is only ended and sent if commands were queued. Force is set while the link is
        // not READY. A new frame is started right after, ready for the next tick.
        if (critical > 0) {
            val frameData = systemCanvasBufferCritical.endFrame()
            if (SDK.EXTENDED_LOGS) os.logger?.debug(TAG, "systemCanvasBufferCritical->sendData " + frameData.size() + ':')
            commService.sendData(frameData, SendPriority.Critical, !READY)
            systemCanvasBufferCritical.startFrame()
        }

        // The high priority frame is sent after the critical one, and then the comm service is
        // flushed. Both priorities therefore go out in this same tick.
        if (systemCanvasBufferHigh.queue.commandsSize > 0) {
            val frameData = systemCanvasBufferHigh.endFrame()
            if (SDK.EXTENDED_LOGS) os.logger?.debug(TAG, "systemCanvasBufferHigh->sendData " + frameData.size() + ':')
            commService.sendData(frameData, SendPriority.High, !READY)
            systemCanvasBufferHigh.startFrame()
        }
        (sdkInstance as EvsApp).commService.flushData()

        if (SDK.EXTENDED_LOGS) os.logger?.log(TAG, "************** handleNewData done")
    }

    /**
     * Keep-alive is 2 bytes: the opcode, then the id of the last frame the glasses rendered, read
     * as 0 to 255. Each keep-alive drives one system tick.
     */
    private fun handleKeepAlive(data: ByteArray, offset : Int, timestamp: Long): Int {
        val SIZE = 2
        if (data.size < offset + SIZE) { os.logger?.warning(TAG, "handleKeepAlive: wrong message length " + data.size); return 0 }
        if (SDK.EXTENDED_LOGS) os.logger?.debug(TAG, ">>>>> GOT ALIVE >>>>> ")

        // read the frame id as an unsigned byte
        lastGlassesAckFrameRenderedId = data[offset + 1].toInt() and 0xFF

        onSystemTick(timestamp)
        return SIZE
    }

    /**
     * The tick records its timestamp and then stops unless the connection is READY. Once ready, it
     * refreshes the system info when it is due, asks for ETI data once when tech support is on,
     * ticks every service, tells listeners that rendering is about to happen, and finally renders
     * the screens.
     */
    private fun onSystemTick(timestamp : Long) {
        lastTickTs = timestamp

        if (firstTickTs == 0L) firstTickTs = timestamp //set first tick
        // While connecting, this checks the timeouts of the current phase, which may reconnect or
        // disconnect. None of the tick work below runs until markAsReady has set READY.
        if (!assureConnectionProcess(timestamp)) return

        // The first tick after a reset starts the interval count instead of requesting at once.
        if (lastSysInfoRequest == 0L) lastSysInfoRequest = lastTickTs
        val systemStatusDiff = lastTickTs - lastSysInfoRequest
        // For example, a request at t=1000 is repeated on the first tick after t=301000, or after
        // t=6000 with extended logs on.
        if (systemStatusDiff > SYSTEM_INFO_MAX_INTERVAL_MS ||
                (SDK.EXTENDED_LOGS && (systemStatusDiff > 5000))) requestSystemInfoInternal()

        if (SDK.TECH_SUPPORT) {
            if (lastETIInfoRequest == 0L) lastETIInfoRequest = lastTickTs
            // The ETI request repeats every 2000 ms until data arrives. handleSystemEti then sets
            // lastSystemEtiData, which stops further requests on this link.
            if (lastSystemEtiData == null && authService.isAuthenticated && timestamp - lastETIInfoRequest > ETI_INFO_MAX_INTERVAL_MS) {
                technician.requestEtiInfo()
                lastETIInfoRequest = timestamp
            }
        }

        val size = services.size
        for (i in 0 until size)
            services[i].onSystemTick(timestamp)

        // Listeners run before the screen render, so changes they make in onBeforeRendering show
        // in this tick's frame.
        listeners.forEach { it.onBeforeRendering(timestamp) }

        screenService.renderNow(timestamp)
    }


    /**
     * Returns true only when READY. Otherwise it finds the current phase: waiting for the system
     * status, authenticating, or waiting for the cache after authentication. It then checks that
     * phase's timeout.
     */
    private fun assureConnectionProcess(timestamp: Long) : Boolean{
        if (READY) return true
        // Before the first system status arrives, nothing times out until a request has been made,
        // because lastSysInfoRequest must be set.
        if (systemStatusData == null){
            if (lastSysInfoRequest == 0L) os.logger?.warning(TAG,"Establishing Connection, waiting for system status request")
            else{
                os.logger?.warning(TAG,"Establishing Connection, waiting for system status...")
                // For example, a request at t=1000 and a tick at t=2600 give 1600 > 1500. If fewer
                // than 5 reconnect attempts were made, this reconnects, but no more often than
                // once every 500 ms.
                if (timestamp - lastSysInfoRequest > TIMEOUT_MS_SYSSTATUS){
                    if (commService.reconnectAttemptsCount < MAX_CONN_ESTABLISH_ATTEMPTS) {
                        if (timestamp - lastReconnectTime > 500) {
                            commService.reconnect()
                            lastReconnectTime = timestamp
                        }
                    } else {
                        // Once the attempt limit is reached, the link is dropped and listeners get
                        // a SyncError. The same pattern repeats for the auth and cache phases
                        // below.
                        commService.disconnect()
                        reportError(AppErrorCode.SyncError, "Can't receive system information")
                    }
                }
            }
        }
        else if (authService.isDuringAuth){
            os.logger?.warning(TAG, "Establishing Connection, During Auth...")
            // The auth timeout counts from authService.authStartTs.
            if (timestamp - authService.authStartTs > TIMEOUT_MS_AUTH) {
                os.logger?.error(TAG,"DISCONNECTING: AUTH TIMEOUT " + (timestamp - authService.authStartTs))
                if (commService.reconnectAttemptsCount < MAX_CONN_ESTABLISH_ATTEMPTS) {
                    if (timestamp - lastReconnectTime > 500) {
                        commService.reconnect()
                        lastReconnectTime = timestamp
                    }
                } else {
                    commService.disconnect()
                    reportError(AppErrorCode.SyncError, "Auth Timeout")
                }
            }
        }
        else if (authService.isAuthenticated && !isCacheReady()){
            os.logger?.warning(TAG, "Establishing Connection, Waiting for Cache...")
            // The cache timeout counts from the moment authentication succeeded, authOKTs.
            if (timestamp - authService.authOKTs > TIMEOUT_MS_CACHE) {
                os.logger?.error(TAG,"DISCONNECTING: CACHE TIMEOUT " + (timestamp - authService.authStartTs))
                if (commService.reconnectAttemptsCount < MAX_CONN_ESTABLISH_ATTEMPTS) {
                    if (timestamp - lastReconnectTime > 500) {
                        commService.reconnect()
                        lastReconnectTime = timestamp
                    }
                } else {
                    commService.disconnect()
                    reportError(AppErrorCode.SyncError, "Can't receive cache information")
                }
            }
        }
        else os.logger?.warning(TAG, "Establishing connection...")
        // Every path that is not READY returns false, including the case where no phase applies
        // and only a log line is written.
        return false
    }



    /**
     * An ambient sensor message is 12 bytes: opcode, sensor type, a 4-byte timestamp at +2 and a
     * 4-byte value at +6. The value is divided by 1000, so a raw 12500 becomes 12.5. Any other
     * sensor type is parsed by sensorsService.onSensorBulk, which also returns the byte count
     * used.
     */
    private fun handleOpCodeSensorEvent(data: ByteArray, offset : Int): Int {
        val SIZE = 12
        if (data.size < offset + SIZE) { os.logger?.warning(TAG, "handleOpCodeSensorEvent: wrong message length " + data.size); return 0 }

        val sensorType = data[offset + 1]

        if (DeviceType.ambient.rawValue == sensorType) {
            val ts = dataUtils.byteArrayToUInt(data, offset + 2)
            val lux = dataUtils.byteArrayToUInt(data, offset + 6).toInt() / 1000.0f
            sensorsService.onAmbient(ts.toLong(), lux)

            return SIZE
        }

        //handling all sensor types (inertial data)
        return sensorsService.onSensorBulk(data, offset)
    }

    /**
     * Power info is 13 bytes: opcode, 2-byte on-state bits, one byte each of soc and brightness,
     * then 2-byte voltage, average current, FCC and temp fields at +5, +7, +9 and +11. Nothing is
     * stored. The values only go to the log.
     */
    private fun handleOpCodePowerInfoEvent(data: ByteArray, offset : Int): Int {
        val SIZE = 13
        if (data.size < offset + SIZE) { os.logger?.warning(TAG, "handleOpCodePowerInfoEvent: wrong message length " + data.size); return 0 }

        val systemOnState = dataUtils.byteArrayToShort(data, offset + 1)
        val soc = data[offset + 3].toUByte()
        val brightness = data[offset + 4].toUByte()
        val voltage = dataUtils.byteArrayToShort(data, offset + 5).toUShort()
        val avg_curr = dataUtils.byteArrayToShort(data, offset + 7)
        val fcc = dataUtils.byteArrayToShort(data, offset + 9).toUShort()
        val temp = dataUtils.byteArrayToShort(data, offset + 11)

        // The CSV line holds the on-state bits, the raw fields, and temp divided by 100. It adds
        // the negated average current times voltage divided by 1000, then the charger-connected
        // and charging bits.
        val log = "${systemOnState.toBinaryString()},$soc,$brightness,$voltage,$avg_curr,$fcc,${temp / 100.0},${(-avg_curr * voltage.toShort() / 1000.0)},${InputType.charger_connected.isSet(systemOnState.toInt())},${InputType.charging.isSet(systemOnState.toInt())}"
        os.logger?.log("power",log)
        os.systemLogger?.logger("power")?.log("INFO",log)

        return SIZE
    }

    /**
     * A notification message is the opcode, a length byte read as 0 to 255, and that many payload
     * bytes. A length byte of 200 therefore uses 202 bytes.
     */
    private fun handleAppleNotification(data: ByteArray, offset : Int): Int {
        if (data.size < offset + 2) { os.logger?.warning(TAG, "handleAppleNotification: wrong message length " + data.size); return 0 }
        val SIZE = (data[offset + 1].toInt() and 0xFF) + 2
        if (data.size < offset + SIZE) { os.logger?.warning(TAG, "handleAppleNotification: wrong message length " + data.size + " (expected " + SIZE + ")"); return 0 }
        os.logger?.debug(TAG,"ANS Header size: ${SIZE - 2}")
        val notificationData = data.sliceArray(offset + 2 until offset + SIZE)
        os.logger?.debug(TAG,"ANS size: ${notificationData.size}")
        // The payload goes to the notification service only when setup created one. Otherwise it
        // is dropped, but its bytes are still counted as used.
        appleNotificationService?.handleAppleNotification(notificationData)
        return SIZE
    }

    /**
     * The blob type byte at +1 picks the layout. Inertial data is parsed by the sensors service,
     * which also returns the size. A proximity blob has a fixed size of 8 + 13 = 21 bytes, and any
     * other type is skipped using the length field.
     */
    private fun handleSensorCalibration(data: ByteArray, offset : Int): Int {
        val blobType = data[offset + 0 + 1]
        return when {
            // The calibration data the sensors service keeps after parsing is passed on to the
            // technician service when it is there.
            blobType == SensorCalibrationDataType.inertial.rawValue -> {
                val res = (sdkInstance as EvsApp).sensorsService.handleSensorCalibration(data, offset)
                (sdkInstance as EvsApp).sensorsService.sensorsCalibData?.let { technician.onSensorsCalibrationData(SensorCalibrationDataType.inertial, it) }
                res
            }
            blobType == SensorCalibrationDataType.proximity.rawValue -> {
                val headerLength = 8

                // A proximity blob is an 8-byte header plus 13 bytes of payload. All 21 bytes,
                // header included, go to the technician service.
                val payloadLength = 13
                val dataSize = data.size - offset
                if (dataSize < headerLength + payloadLength) { os.logger?.warning(TAG, "handleSensorCalibration: wrong message length " + dataSize); return 0 }

                technician.onSensorsCalibrationData(SensorCalibrationDataType.proximity,data.sliceArray(offset until offset+headerLength+payloadLength))
                headerLength + payloadLength
            }
            else -> {
                val headerLength = 8
                // For an unknown type, the payload length is read as a 16-bit value at +2 and the
                // blob is skipped. For example, 40 means 8 + 40 = 48 bytes. A negative value makes
                // the handler return 0.
                val payloadLength = dataUtils.byteArrayToShort(data, offset + 2)
                os.logger?.error("handleSensorCalibration", "Unknown blob type: " + blobType + ", size:" + payloadLength)
                if (payloadLength < 0) { os.logger?.warning(TAG, "handleSensorCalibration: wrong payload length " + payloadLength); return 0 }
                headerLength + payloadLength
            }
        }
    }

    /**
     * An RTT message is 19 bytes. After the opcode, bytes +1 and +2 are not read, and four 32-bit
     * timestamps follow at +3, +7, +11 and +15.
     */
    private fun handleOpCodeRTTEvent(data: ByteArray, offset : Int): Int {
        val SIZE = 19
        if (data.size < offset + SIZE) { os.logger?.warning(TAG, "handleOpCodeRTTEvent: wrong message length " + data.size); return 0 }

        // The local time is kept to its lower 32 bits, the same width as the timestamps from the
        // glasses. It sits second in RttInfo, between the first and second timestamps from the
        // glasses.
        val tsNow = os.resources.timestampMs().toUInt()
        val ts0 = dataUtils.byteArrayToUInt(data, offset + 3)
        val ts1 = dataUtils.byteArrayToUInt(data, offset + 7)
        val ts2 = dataUtils.byteArrayToUInt(data, offset + 11)
        val ts3 = dataUtils.byteArrayToUInt(data, offset + 15)

        val rttInfo = RttInfo(ts0, tsNow, ts1, ts2, ts3)
        screenService.onRttArrived(rttInfo)

        return SIZE
    }

    /**
     * A command result is 4 bytes: opcode, the opcode of the command, an error code and one byte
     * of additional info. The result goes to glassesEventsHandler only if the command opcode is
     * known.
     */
    private fun handleOpCodeCommandResult(data: ByteArray, offset : Int, timestamp: Long): Int {
        os.logger?.debug(TAG, "         handleOpCodeCommandResult")
        if (systemStatusData == null) os.logger?.debug(TAG, "handleOpCodeCommandResult: no system status")

        val SIZE = 4
        if (data.size < offset + SIZE) { os.logger?.warning(TAG, "reportErrorCode: wrong message length " + data.size); return 0 }
        // An error code that cannot be mapped becomes err_unknown, so the error still reaches the
        // handler.
        var errorCode = GlassesErrorCode.invoke(data[offset + 2])
        val additionalInfo = data[offset + 3]

        if (errorCode == null) errorCode = GlassesErrorCode.err_unknown
        val opCode = OpCode.invoke(data[offset + 1])

        if (errorCode != GlassesErrorCode.no_error) os.logger?.error(TAG, "Command result error: $errorCode for opCode: $opCode")

        opCode?.let {
            glassesEventsHandler.onCommandResult(it, errorCode, additionalInfo, timestamp)
        }
        // CRC errors are also passed to the technician service, whether or not the command opcode
        // was known.
        if (errorCode == GlassesErrorCode.crc_err) technician.onResourceCrcError()
        return SIZE
    }

    /**
     * Reports the CRC of every slot of one slot type. A message that is too short returns
     * data.size, which uses up the rest of the buffer and ends parsing without an error log from
     * handleNewData.
     */
    private fun handleCacheAllStatus(data: ByteArray, offset : Int): Int {
        if (data.size < offset + 3) { os.logger?.warning("Cache", "handleCacheAllStatus: wrong message length " + data.size); return data.size }
        // The slot count is an unsigned byte; each slot takes 4 CRC bytes, so 10 slots make 3 + 40
        // = 43 bytes.
        val numOfSlots  = data[offset + 2].toInt() and 0xFF

        // An unknown slot type makes the handler return 0, which stops parsing of this buffer.
        val SIZE = 3 + (numOfSlots * 4)
        if (data.size < offset + SIZE) { os.logger?.warning("Cache", "handleCacheAllStatus: wrong message length " + data.size + " (slots = " + numOfSlots + ")"); return data.size }

        // Parse slot type
        val slotType = SlotType.invoke(data[offset + 1]) ?: return 0
        os.logger?.log("Cache", "GOT $numOfSlots $slotType slots, processing...")

        // Parse slots
        for (i in 0 until numOfSlots) {
            // Font slots marked as stock are skipped, so the upload manager gets no CRC for them.
            if (slotType == SlotType.font && FontSlot.invoke(i).isStockSlot) continue
            val startIdx = offset + 3 + (4 * i)
            val crc = dataUtils.byteArrayToUInt(data, startIdx)
            (sdkInstance as EvsApp).uploadManager.onCacheStatus(slotType, i, crc.toInt())
        }
        (sdkInstance as EvsApp).uploadManager.onCacheReady(slotType)
        (sdkInstance as EvsApp).onCacheUpdated()
        return SIZE
    }

    /**
     * A single slot status is 8 bytes: opcode, slot type, slot number, valid flag and a 4-byte
     * CRC. An unknown slot type still uses its 8 bytes.
     */
    private fun handleCacheStatus(data: ByteArray, offset : Int): Int {
        val SIZE = 8
        if (data.size < offset + SIZE) { os.logger?.warning("Cache", "handleCacheStatus: wrong message length " + data.size); return 0 }
        val slotType = SlotType.invoke(data[offset + 1])
        if (slotType == null) {
            os.logger?.error("Cache", "handleCacheStatus: bad formatting for slot type")
            return SIZE
        }
        os.logger?.debug("Cache", "handleCacheStatus")
        val slotNumber = data[offset + 2].toInt()
        val valid = data[offset + 3] == 1.toByte()
        var crc = dataUtils.byteArrayToUInt(data, offset + 4)
        // An invalid slot is reported with CRC 0, whatever CRC bytes were sent.
        if (!valid) crc = 0u
        (sdkInstance as EvsApp).uploadManager.onCacheStatus(slotType, slotNumber, crc.toInt())
        (sdkInstance as EvsApp).onCacheUpdated()
        return SIZE
    }

    /**
     * ETI data uses 53 bytes in all. There is the opcode and five 32-bit counters (21), then the
     * charging time, the sticky bit and eight 16-bit usage values (24 more), then first on time
     * and flash erase count (4 each). Any exception returns 0, which stops parsing.
     */
    private fun handleSystemEti(data: ByteArray, offset : Int): Int {
        try {
            // The length is checked against the first 21 bytes only. SIZE is then raised step by
            // step to 53 as the later fields are read.
            var SIZE = 21
            if (data.size < offset + SIZE) {
                os.logger?.warning(TAG, "handleSystemEti: wrong message length " + data.size)
                return 0
            }
            var index = offset + 1
            os.logger?.debug(TAG, "handleSystemEti")
            val system_eti = dataUtils.byteArrayToUInt(data, index)
            index += 4
            val display_eti = dataUtils.byteArrayToUInt(data, index)
            index += 4
            val last_on_time = dataUtils.byteArrayToUInt(data, index)
            index += 4
            val num_shutdowns = dataUtils.byteArrayToUInt(data, index)
            index += 4
            val num_charges = dataUtils.byteArrayToUInt(data, index)
            index += 4
            if (SDK.EXTENDED_LOGS) {
                os.logger?.log(TAG, "===========   System ETI   ==========")
                os.logger?.log(TAG, ": system_eti:      " + system_eti.toUInt())
                os.logger?.log(TAG, ": display_eti:     " + display_eti.toUInt())
                os.logger?.log(TAG, ": last_on_time:    " + last_on_time.toUInt())
                os.logger?.log(TAG, ": num_shutdowns:   " + num_shutdowns.toUInt())
                os.logger?.log(TAG, ": num_charges:     " + num_charges.toUInt())
            }
            var app_usage = ArrayList<Int>()
            SIZE += 24
            val charging_time_mins = dataUtils.byteArrayToUInt(data, index)
            index += 4
            val sticky_bit = dataUtils.byteArrayToUInt(data, index)
            index += 4
            // Usage values are read as unsigned 16-bit, so raw bytes FF FF become 65535, not -1.
            for (i in 1..8) {
                // Each usage value is 2 bytes.
                val a: UInt = dataUtils.byteArrayToShort(data, index).toUShort().toUInt()
                app_usage.add(a.toInt())
                index += 2
            }
            if (SDK.EXTENDED_LOGS) {
                os.logger?.log(TAG, ": charging_time_mins:" + charging_time_mins.toUInt())
                os.logger?.log(TAG, ": sticky_bit:      " + sticky_bit.toUInt())
                for (i in app_usage.indices) {
                    os.logger?.log(TAG, "app_usage_$i:      " + app_usage[i])
                }
            }
            SIZE += 4
            val first_on_time_sec = dataUtils.byteArrayToUInt(data, index)
            index += 4
            if (SDK.EXTENDED_LOGS) os.logger?.log(TAG, ": first_on_time_sec:     " + first_on_time_sec.toUInt())
            SIZE += 4
            val flash_erase_count = dataUtils.byteArrayToUInt(data, index)
            index += 4
            if (SDK.EXTENDED_LOGS) os.logger?.log(TAG, ": flash_erase_count:     " + flash_erase_count.toUInt())
            if (SDK.EXTENDED_LOGS) os.logger?.log(TAG, "=====================================")
            val systemEti = SystemEti(
                system_eti,
                display_eti,
                last_on_time,
                num_shutdowns,
                num_charges,
                charging_time_mins,
                sticky_bit,
                app_usage,
                first_on_time_sec,
                flash_erase_count
            )
            // Storing the data stops the repeated ETI requests in onSystemTick for the rest of
            // this link.
            lastSystemEtiData = systemEti
            glassesEventsHandler.onSystemEti(systemEti)
            return SIZE
        }catch (ex: Exception){
            os.logger?.error("Exception", ex.stackTraceToString())
            return 0
        }
    }

    /**
     * A tiny status is 7 bytes: opcode, battery, firmware version, device type, 2-byte on-state
     * bits and API version. It only updates a status that already exists. Before the first full
     * status it just logs.
     */
    private fun handleTinySystemStatus(data: ByteArray, offset : Int, timestamp: Long): Int {
        if (data.size < offset + 3) { os.logger?.warning(TAG, "handleTinySystemStatus: wrong message length " + data.size); return 0 }
        var index = offset + 1
        val batteryPercent =  data[index++]
        val fw_version = data[index++].toInt() and 0xFF
        var SIZE = 7
        if (data.size < offset + SIZE) {   os.logger?.warning(TAG, "handleTinySystemStatus: wrong message length2 " + data.size); return 0 }
        val device = GlassesType.invoke(data[index++])
        // A bad device type still uses the full 7 bytes, so parsing moves on to the next message.
        if (device == null) { os.logger?.error(TAG, "handleTinySystemStatus: bad formatting for device type"); return SIZE }
        val systemOnState = dataUtils.byteArrayToShort(data, index);
        index += 2
        val glassesApiVersion = data[index++]


        val prev = systemStatusData
        if (systemStatusData != null) {
            val current = systemStatusData
            // Battery, firmware version, device type, on-state and API version come from this
            // message. Every other field is copied from the last full status.
            val systemStatus = SystemStatus(
                batteryPercent.toInt(), fw_version, current!!.fw_version2, device,
                current!!.serial, current!!.bit, current!!.battery_mW, systemOnState,
                glassesApiVersion.toUByte(), current!!.bleVersion, current!!.authSystemTimeSec, current!!.batteryFCCmWH)

            systemStatusData = systemStatus
            // Status events are only sent once authentication has succeeded.
            if (authService.isAuthenticated) glassesEventsHandler.onSystemStatus(prev, systemStatus, true, timestamp)
        }

        os.logger?.log(TAG, "Got Tiny System Status: Ver=" + fw_version + ", TYPE=" + device + ", BAT="  + batteryPercent + "%")
        return SIZE
    }

    /**
     * A full system status gets longer with the firmware version. Versions up to 103 use 26 bytes,
     * 104 to 110 use 31, and above 110 use 33. The first status of a link sets the SKU and
     * recreates the canvas buffers. When the glasses are not authenticated yet, it starts
     * authentication.
     */
    private fun handleSystemStatus(data: ByteArray, offset : Int, timestamp: Long): Int {
        if (data.size < offset + 3) { os.logger?.warning(TAG, "handleSystemStatus: wrong message length " + data.size); return 0 }
        var index = offset + 1
        val batteryPercent =  data[index++]
        val fw_version = data[index++].toInt() and 0xFF
        var SIZE = 26
        if (fw_version > 103) SIZE = 31
        if (fw_version > 110) SIZE = 33
        if (data.size < offset + SIZE) { os.logger?.warning(TAG, "handleSystemStatus: wrong message length2 " + data.size); return 0 }

        val fw_version2 = data[index++].toInt() and 0xFF
        val device = GlassesType.invoke(data[index++])
        if (device == null) { os.logger?.error(TAG, "handleSystemStatus: bad formatting for device type"); return SIZE }
        // The serial is the 12 bytes after the device type, decoded as a string.
        val sn = data.sliceArray(index..index+11); index += 12
        val bit = dataUtils.byteArrayToUInt(data, index); index += 4
        val batteryPower = dataUtils.byteArrayToShort(data, index); index += 2
        val systemOnState = dataUtils.byteArrayToShort(data, index); index += 2
        val glassesApiVersion = data[index++]

        // Firmware above 103 adds a BLE version byte and a 4-byte system time, which is also used
        // for authentication. Firmware above 110 adds a 2-byte FCC value. Older firmware gets
        // zeros for these fields.
        val BLE_version = if (fw_version > 103) data[index++].toInt() else 0
        val systemTime : UInt = if (fw_version > 103) dataUtils.byteArrayToUInt(data,index).also { index += 4 } else 0u
        val batteryFCC : Short = if (fw_version > 110) dataUtils.byteArrayToShort(data,index).also { index += 2 } else 0.toShort()

        val systemStatus = SystemStatus(batteryPercent.toInt(), fw_version, fw_version2, device, sn.decodeToString(), bit, batteryPower, systemOnState, glassesApiVersion.toUByte(), BLE_version.toUByte(), systemTime, batteryFCC)

        val prev = systemStatusData
        systemStatusData = systemStatus
        os.logger?.log(TAG, "Got System Status: Ver=" + systemStatus.fw_version + ", Ver2=" + systemStatus.fw_version2 + ", SN=" + systemStatus.serial + ", TYPE=" + systemStatus.glassesType)

        // Only the first status of a link recreates the buffers. Any commands queued in the old
        // buffers before this point are dropped.
        if (prev == null) {
            os.logger?.log(TAG, "First system status: creating system buffers")
            sku = Sku(systemStatus.serial, commService.getDeviceId() ?: "")
            systemCanvasBufferCritical = createSystemCanvasBuffer("critical")
            systemCanvasBufferHigh = createSystemCanvasBuffer("high")
        } else {
            // Keep the bits already reported by the previous status
            if (SDK.EXTENDED_LOGS) os.logger?.log(TAG, "Status status BIT: old=" + prev.bit.toString(2) + " | new=" + systemStatus.bit.toString(2))
            // BIT flags build up across the statuses of a link. For example, old 0101 and new 0010
            // give 0111.
            systemStatus.bit = (prev.bit or systemStatus.bit)
        }

        // Glasses that report an API version above the supported maximum get an OldSDK error and
        // are disconnected. The rest of this status is still handled below.
        if (glassesApiVersion > MAX_API_VER_SUPPORT) {
            os.logger?.error(TAG, "SDK " + SDKVersion + " is too old for glasses fw version " + fw_version)
            os.logger?.error(TAG, "Max API supported: 118, but glasses API is " + glassesApiVersion)
            reportError(AppErrorCode.OldSDK, "The SDK is too old to support your glasses firmware version. Please update the SDK")
            (sdkInstance as EvsApp).comm().disconnect()
        }

        // Before authentication, the status goes to glassesService, and authentication starts if
        // it is not already running. It uses the serial, firmware version and system time just
        // received.
        if (authService.isAuthenticated){
            glassesEventsHandler.onSystemStatus(prev, systemStatus, false, timestamp)
        }
        else {
            glassesService.onNewSystemStatus(timestamp)
            if (!authService.isDuringAuth) {
                os.logger?.log(TAG, "Begin Auth process")
                authService.beginAuth(systemStatusData!!.serial, systemStatusData!!.fw_version, systemStatusData!!.authSystemTimeSec)
            }
        }
        // Returns the number of bytes actually read. This equals SIZE for each firmware range.
        return index - offset
    }

    internal fun reportAuthenticating(serial: String, fwVersion: Int) {
        listeners.forEach {it.onBeginAuth(serial,fwVersion)}
    }

    /**
     * Sends an error to every listener. assureConnectionProcess and handleSystemStatus use it for
     * connection and version errors.
     */
    internal fun reportError(errCode: AppErrorCode, description: String) {
        os.logger?.error("reportError","number of listeners: ${listeners.size()} code: $errCode description:$description")
        listeners.forEach{it.onError(errCode, description)}
    }

    /**
     * Runs when the cache is ready. It has no effect if already READY or not authenticated. It
     * sets READY and the ready time, tells services and then listeners, and sends a status event
     * with a null previous status, so handlers treat it as the first one.
     */
    private fun markAsReady(){
        if (READY || !authService.isAuthenticated) return //safety check

        os.logger?.log(TAG,"markAsReady")
        val timestamp = os.resources.timestampMs()
        READY = true
        readyTs = timestamp
        for (service in services) service.onReady(readyTs)
        listeners.forEach { it.onReady() }
        // The first render interval timestamp is set 200 ms after ready.
        renderingState.lastSentIntervalTs = timestamp + 200
        glassesEventsHandler.onSystemStatus(null, systemStatusData!!, false, timestamp)
        screenService.markAsReady(timestamp)
    }

    /**
     * Proximity ends up off only when "proximityOff" is given. "proximityOn" and no option both
     * turn it on.
     */
    private fun applyOptions(){
        os.logger?.log(TAG,"applyOptions")
        if (options.contains(OPT_PROX_OFF))
            sensorsService.enableProximity(false)
        else
            if (options.contains(OPT_PROX_ON)) sensorsService.enableProximity(true)
            else sensorsService.enableProximity(true) //default
    }



    /**
     * Called with the outcome of authentication. On success every cache slot is requested, and the
     * answers lead through onCacheUpdated to markAsReady. On failure the app leaves READY and may
     * drop the link.
     */
    internal fun authenticated(isAuthenticated: Boolean, disconnect: Boolean) {
        os.logger?.log(TAG, "authenticated " + isAuthenticated)

        if (isAuthenticated)
            screenService.syncCacheRequest(SlotType.all)
        else {
            READY = false
            readyTs = 0
            if (disconnect) commService.disconnect()
        }
    }

    /**
     * Called after each cache status message. The first time the upload manager reports ready
     * while not READY, the link becomes ready.
     */
    internal fun onCacheUpdated() {
        if (READY) return
        if (isCacheReady()) markAsReady()
    }


    /**
     * Input events are 3 bytes: opcode, input type and action. Unknown types and actions that
     * cannot be mapped still use 3 bytes, so parsing goes on.
     */
    private fun handleInputEvent(data: ByteArray, offset : Int, timestamp: Long): Int {
        val SIZE = 3
        if (data.size < offset + SIZE) { os.logger?.warning(TAG, "handleInputEvent: wrong message length " + data.size); return 0 }
        val input = data[offset + 1]
        val action = data[offset + 2]
        when {
            input == InputType.touch.rawValue -> {
                val touch = TouchDirection.invoke(action)
                if (touch == null) {
                    os.logger?.error(TAG, "handleInputEvent: bad formatting for touch action type " + action)
                    return SIZE
                }
                glassesEventsHandler.onTouch(touch,timestamp)
                return SIZE
            }
            input == InputType.proximity.rawValue -> {
                val prox = ProximityActionType.invoke(action)
                if (prox == null) {
                    os.logger?.error(TAG, "handleInputEvent: bad formatting for proximity type " + action)
                    return SIZE
                }
                glassesEventsHandler.onProximity(prox,timestamp)
                return SIZE
            }
            input == InputType.powerButton.rawValue -> {
                val powerAction = PowerButtonAction.invoke(action)
                if (powerAction == null) {
                    os.logger?.error(TAG, "handleInputEvent: bad formatting for power button action type " + action)
                    return SIZE
                }
                glassesEventsHandler.onPowerButton(powerAction,timestamp)
                return SIZE
            }
            // Charger changes are only reported when the stored on-state bit actually flips. A
            // flip also triggers a fresh system info request.
            input == InputType.charger_connected.rawValue -> {
                val isChargerConnected = action == 1.toByte()
                if (updateOnOffState(InputType.charger_connected, isChargerConnected)) {
                    glassesEventsHandler.onChargerConnected(isChargerConnected)
                    requestSystemInfoInternal()
                }
                return SIZE
            }
            // Charging only updates the stored on-state bit and raises no event.
            input == InputType.charging.rawValue -> {
                val isCharging = action == 1.toByte()
                updateOnOffState(InputType.charging, isCharging)
                return SIZE
            }
            // The display and on-face events are also only forwarded when their on-state bit
            // changes.
            input == InputType.display.rawValue -> {
                val displayState = DisplayState.invoke(action)
                if (displayState == null) {
                    os.logger?.error(TAG, "handleInputEvent: bad formatting for display state " + action)
                    return SIZE
                }
                if (updateOnOffState(InputType.display, displayState == DisplayState.on)) {
                    glassesEventsHandler.onDisplayState(displayState)
                }
                return SIZE
            }
            // The on-face state uses the proximity action values. It counts as on only for onFace,
            // and the change is forwarded as a proximity event.
            input == InputType.on_face.rawValue -> {
                val onFaceState = ProximityActionType.invoke(action)
                if (onFaceState == null) {
                    os.logger?.error(TAG, "handleInputEvent: bad formatting for on_face state " + action)
                    return SIZE
                }
                if (updateOnOffState(InputType.on_face, onFaceState == ProximityActionType.onFace)) {
                    glassesEventsHandler.onProximity(onFaceState,timestamp)
                }
                return SIZE
            }
        }
        return SIZE
    }

    /**
     * Returns true only when the stored bit differs from isOn. It then stores a copy of the status
     * with just that bit changed and tells the sensors service. With no status yet it returns
     * false, so these input events are dropped until the first status arrives.
     */
    private fun updateOnOffState(event: InputType, isOn: Boolean): Boolean {
        if (systemStatusData == null) return false
        val wasOn = event.isSet(systemStatusData!!.systemOnState.toInt())
        os.logger?.log(TAG, "updateOnOffState: " + event + ": " + wasOn + "->" + isOn)
        if (isOn != wasOn) {
            val current = systemStatusData
            val systemStatus = SystemStatus(
                current!!.batteryPercent, current!!.fw_version, current!!.fw_version2, current!!.glassesType,
                current!!.serial, current!!.bit, current!!.battery_mW,
                 event.setBit(current!!.systemOnState.toInt(), isOn).toShort(), current!!.glassesApiVersion, current!!.bleVersion, current!!.authSystemTimeSec, current!!.batteryFCCmWH
            )
            systemStatusData = systemStatus
            (sdkInstance as EvsApp).sensorsService.onSensorStatusChanged()
            return true
        }
        return false
    }

    override fun showUI(name: String): Boolean {
        return os.clientUI.showUI(name, options)
    }

    /**
     * Check if the connection to the glasses is ready
     *
     * @return true if ready
     */
    override fun isReady() = READY

    /**
     * Check if an option was given on start
     *
     * @return true if the option is set
     */
    override fun hasOption(option : String) = options.contains(option)

    /**
     * Add-ons are registered in setup, so lookups before setup, or for unregistered names, return
     * null.
     */
    override fun getAddOn(addOnName: String): IEvsAddOn? {
        return addons[addOnName]
    }

    /**
     * Rejects an empty name or a name already in use, so the first add-on registered under a name
     * stays.
     */
    internal fun registerAddOn(name: String, addOn: IEvsAddOn) : Boolean{
        if (name.length > 0 && !addons.containsKey(name)) {
            addons[name] = addOn
            return true
        }
        return false
    }

    /**
     * Only implementations that are also a BaseService are accepted. The old OTA service is
     * stopped and removed from the services list, and the new one is added and started with the
     * current options.
     */
    internal fun replaceOtaService(srv : IEvsOtaInternalService) : Boolean
    {
        if (srv is BaseService) {
            os.logger?.log(TAG,"replacing ota service")
            otaService.stop()
            services.remove(otaService as BaseService)
            otaService = srv
            services.add(srv)
            srv.start(options)
            return true
        }
        return false
    }

    /**
     * Cache readiness is decided entirely by the upload manager, after the slot CRCs have been
     * reported.
     */
    internal fun isCacheReady() : Boolean {
        return (sdkInstance as EvsApp).uploadManager.isReady()
    }

    /**
     * Per-link render bookkeeping. The fields are reset on each connect, and an error timestamp
     * throttles sending after an error.
     */
    internal class RenderingState {

        var sentScreenRenderRate : Screen.ScreenRenderRate? = null
        var lastSentIntervalTs = 0L
        var lastSentTickTs = 0L
        var lastSentInterval = 0
        var lastSentTick = 0
        /**
         * 0 means no error has been recorded since the last reset.
         */
        var lastErrorsTs = 0L

        fun reset() {
            sentScreenRenderRate = null
            lastSentTick = 0
            lastSentTickTs = 0
            lastSentIntervalTs = 0
            lastSentInterval = 0
            resetError()
        }

        /**
         * Sending is allowed again once more than 1000 ms have passed since the last error. For
         * example, an error at 5000 allows sending from 6001.
         */
        fun canSendAfterError(timestamp: Long): Boolean {
            return timestamp - lastErrorsTs > 1000
        }

        fun hasError(): Boolean {
            return lastErrorsTs > 0
        }

        fun reportError(timestamp: Long) {
            lastErrorsTs = timestamp
        }

        fun resetError() {
            lastErrorsTs = 0
        }
    }

    /**
     * Sets the context once. A second call is refused until stop clears it. Add-ons are registered
     * again from scratch: notification support depending on the platform, the technician service,
     * the controller from the context, and a new developer service.
     */
    override fun setup(evsContext : IEvsContext) : Boolean {
        if (this.evsContext != null)
            return false
        this.evsContext = evsContext
        setOsGlobalServices(evsContext)

        addons.clear()

        if (SDK.NOTIFICATION_SUPPORT){
            if (platformName == "ios"){
                // On "ios", a notification service from an earlier setup is taken out of the
                // services list before the new one is added. The new one then gets service calls
                // and is also registered as the notification add-on.
                appleNotificationService?.let { services.remove(it) }
                appleNotificationService = AppleNotificationService()
                services.add(appleNotificationService!!)
                registerAddOn("EVS_ADDON_NOTIFICATION",appleNotificationService!!)
            }
            else if (platformName == "android"){
                // On "android", the notification add-on comes from the context and is not added to
                // the services list.
                val evsNotofocationService = evsContext.getNotificationService()
                if (evsNotofocationService != null)
                    registerAddOn("EVS_ADDON_NOTIFICATION",evsNotofocationService)
            }
        }

        if (SDK.TECH_SUPPORT){
            registerAddOn("EVS_ADDON_TECH",this.technician)
        }

        // The controller gets the stored controller device id and name before it is registered as
        // an add-on.
        val ctrl = evsContext.getController()
        ctrl.setDeviceInfo(os.preferences.configuredControllerDeviceId,os.preferences.configuredControllerName)
        registerAddOn("EVS_ADDON_CONTROLLER", ctrl)
        registerAddOn("EVS_ADDON_DEVELOPER", DeveloperService())

        return true
    }


    /**
     * Set if a local device logger will log relevant information or not
     * @param logger The logger
     */
    override fun setSystemLogger( logger: IEvsSystemLogger?) {
        // The system logger is set up with a "SYS" category, which onDisconnected writes to. Its
        // debug mode follows the developer add-on's log level when that add-on is there.
        os.systemLogger = logger
        (os.systemLogger)?.init("SYS",arrayOf( "value" ))
        (getAddOn("EVS_ADDON_DEVELOPER") as IEvsDeveloperService?)?.let {logger?.setDebugMode( it.isDebugLogLevel)}
    }

    /**
     * Set the logging interface of the app. All logs will be sent through it.
     * @param logger The logger (System.out, Toast, File writing, etc.)
     */
    override fun setLogger( logger: IEvsLogger?) {
        // Debug mode is copied from the developer add-on. Before setup has registered that add-on,
        // the logger's debug mode is left unchanged.
        os.logger = logger
        (getAddOn("EVS_ADDON_DEVELOPER") as IEvsDeveloperService?)?.let {logger?.setDebugMode( it.isDebugLogLevel)}
    }

}
