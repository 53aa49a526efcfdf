/*
 * Wraps one glasses communication channel and gives the rest of the SDK calls to connect,
 * disconnect, send data and configure the device. setup must supply the channel before start,
 * which registers channelCallback with it and builds the per-render-rate tick and
 * connection-interval tables; stop unregisters, drops the listeners and disconnects. Outgoing data
 * passes through sendData to the channel, which records the last send time when the SDK is READY.
 * Incoming channel events come back through channelCallback, which forwards them to the app and to
 * the registered listeners. The _autoConnect flag is shared between the connect calls and the
 * callbacks, and it decides whether an adapter re-enable or a disconnect starts a fresh
 * connectDefault.
 */
package UIKit.internal.services

import UIKit.app.EvsApp
import UIKit.app.Screen.ScreenRenderRate
import UIKit.app.data.SafeListeners
import UIKit.app.global.MTU_SIZE_TO_SEND
import UIKit.app.global.READY
import UIKit.app.global.os
import UIKit.app.global.sdkInstance
import UIKit.interfaces.FailedToConnectReason
import UIKit.interfaces.IEvsCommunicationChannelListener
import UIKit.interfaces.IEvsDataProvider
import UIKit.interfaces.IEvsGlassesChannel
import UIKit.interfaces.SendPriority
import UIKit.interfaces.platformName
import UIKit.services.AppErrorCode
import UIKit.services.IEvsCommunicationEvents
import UIKit.services.IEvsCommunicationService

internal class CommService: BaseService(), IEvsCommunicationService {
    private val TAG = "CommService"
    /**
     * Listeners that channelCallback notifies of adapter, connecting, connected, failure and
     * disconnect events; stop clears them.
     */
    private val listeners = SafeListeners<IEvsCommunicationEvents>()
    private var DeviceId: String? = null
    private var DeviceName: String? = null
    /**
     * Set true when a connection is wanted and false after a failed connect or an explicit
     * disconnect; onAdapterStateChanged and onDisconnected read it to decide whether to reconnect.
     */
    private var _autoConnect: Boolean = false
    /**
     * Remembers whether the last public call was connect or connectSecured, so automatic
     * reconnects through connectDefault use the same mode.
     */
    private var _isSecureRequired: Boolean = false
    private var evsGlassesChannel: IEvsGlassesChannel? = null
    /**
     * Time of the last send made while READY; sendAliveIfNeeded compares incoming data timestamps
     * against it. A value of 0 makes the first comparison exceed the timeout once a real timestamp
     * arrives.
     */
    private var lastSendRequestTs: Long = 0
    /**
     * Id returned by registerEvents, which stop needs in order to unregister; it stays 0 when no
     * channel was set.
     */
    private var channelListenerId = 0
    /**
     * Counts reconnect calls since the last connect, connectSecured or onReady, each of which
     * resets it to 0.
     */
    internal var reconnectAttemptsCount: Int = 0
        private set
    /**
     * Both arrays are indexed by ScreenRenderRate.value and filled by setupConnectionParams;
     * before that every entry is 0.
     */
    private val connIntervals = IntArray(ScreenRenderRate.count())
    private val tickRate = IntArray(ScreenRenderRate.count())
    /**
     * Null until the first setupConnectionParams, so the first call always differs and fills the
     * tables; after that the tables are rebuilt only when the channel type changes.
     */
    private var isFastChannel: Boolean? = null
    private var bulkSendTimeoutMs: Int = 10000
    private var systemFWVersion: Int = 0
    internal val PREF_LAST_SERIAL = "EVS_LAST_SERIAL"
    internal val PREF_LAST_FW_VERSION = "EVS_LAST_VERSION"

    private fun setAutoConnect(value: Boolean) {
        _autoConnect = value
        os.logger?.log(TAG, "_autoConnect=$value")
    }


    /**
     * Must run before start so that registerEvents has a channel to attach to. The channel
     * receives device info only when deviceId is non-null, and a missing name becomes an empty
     * string.
     */
    internal fun setup(channel: IEvsGlassesChannel, deviceId: String?, name: String?) {
        os.logger?.log(TAG, "start")
        DeviceId = deviceId
        DeviceName = name
        evsGlassesChannel = channel
        deviceId?.also {
            evsGlassesChannel?.setDeviceInfo(deviceId, name ?: "")
        }
    }

    /**
     * Resetting lastSendRequestTs to 0 makes the first idle check after start treat the link as
     * idle.
     */
    override fun start(options: HashSet<String>) {
        super.start(options)

        channelListenerId = evsGlassesChannel?.registerEvents(channelCallback) ?: 0
        lastSendRequestTs = 0
        setupConnectionParams()
    }


    override fun stop(){
        super.stop()

        os.logger?.log(TAG, "stop")
        // disconnect below also clears the auto-connect flag, so a later disconnect event cannot
        // start an automatic reconnect.
        evsGlassesChannel?.unregisterEvents(channelListenerId)
        listeners.clear()
        disconnect()
    }

    /**
     * A provider with no data; flushData hands it to the channel with flush set, so queued data is
     * pushed out without adding any payload.
     */
    private val emptyProvider = object : IEvsDataProvider {
        override fun shouldCompress(): Boolean {
            return false
        }

        override fun shouldHandleAsync(): Boolean {
            return false
        }

        override fun hasData(): Boolean {
            return false
        }

        override fun size(): Int {
            return 0
        }

        override fun popToFill(buffer: ByteArray, offset: Int): Int {
            return 0
        }

        override fun handled(state: IEvsDataProvider.ProviderState) {
        }
    }
    internal fun sendData(
        dataProvider: IEvsDataProvider,
        priority: SendPriority,
        force: Boolean = false,
        flush: Boolean = false
    ) {
        // While the SDK is not READY, only forced sends get through, and they are not recorded in
        // lastSendRequestTs, so they do not delay the idle alive message.
        if (!READY && !force) return

        if (READY) lastSendRequestTs = os.resources.timestampMs()
        evsGlassesChannel?.sendData(dataProvider, priority, flush)
    }

    internal fun flushData() {
        evsGlassesChannel?.sendData(emptyProvider, SendPriority.BestEffort, true)
    }
    internal fun getConnIntervalFor(renderRate: ScreenRenderRate): Int {
        return connIntervals[renderRate.value]
    }
    internal fun getTickRateFor(renderRate: ScreenRenderRate): Int {
        return tickRate[renderRate.value]
    }

    internal fun updateConnectionInterval(interval: Int) {
        evsGlassesChannel?.reportConnectionInterval(interval)
    }

    internal fun getBulkSendTimeout(): Int {
        return bulkSendTimeoutMs
    }

    internal val isAutoConnect get() = _autoConnect
    /**
     * Returns true when a connection is already in progress or established, without changing the
     * flag. Otherwise it sets the auto-connect flag before the adapter check, so a disabled
     * adapter returns false but leaves the flag on, and onAdapterStateChanged retries once the
     * adapter comes back. Only a channel connect call that returns false clears the flag again.
     */
    internal fun connectDefault(): Boolean {
        val channel = evsGlassesChannel
        if (channel == null) {
            setAutoConnect(false)
            return false
        }

        if (channel.isConnected || channel.isConnecting) {
            os.logger?.log(TAG, "connectDefault: already connecting(${channel.isConnecting})/connected(${channel.isConnected})")
            return true
        }
        setAutoConnect(true)

        if (!isAdapterEnabled()) {
            os.logger?.log(TAG, "connectDefault: adapter is disabled")
            return false
        }

        os.logger?.log(TAG, "connectDefault: connecting (secured=$_isSecureRequired)")
        val ret = if (_isSecureRequired) channel.connectSecured() else channel.connect()
        if (!ret) {
            os.logger?.log(TAG, "connectDefault: connect failed")
            setAutoConnect(false)
        }
        return ret
    }

    internal fun clearRenderingQueue() {
        evsGlassesChannel?.clearSendQueue(SendPriority.BestEffort)
    }

    /**
     * Resets the secured mode and the reconnect count, then takes the shared connectDefault path.
     */
    override fun connect(): Boolean {
        os.logger?.log(TAG, "connect")
        _isSecureRequired = false
        reconnectAttemptsCount = 0
        return connectDefault()
    }

    override fun connectSecured(): Boolean {
        os.logger?.log(TAG, "connectSecured")
        _isSecureRequired = true
        reconnectAttemptsCount = 0
        return connectDefault()
    }

    /**
     * Does not connect by itself: it sets the auto-connect flag and closes the channel. If the
     * channel then reports onDisconnected, that handler calls connectDefault when the SDK is
     * started and the adapter is enabled. Returns the channel's disconnect result, or false when
     * there is no channel.
     */
    internal fun reconnect(): Boolean {
        os.logger?.log(TAG, "reconnect ")
        setAutoConnect(true)
        reconnectAttemptsCount++
        (sdkInstance as EvsApp).appleNotificationService?.disable()
        return evsGlassesChannel?.disconnect() ?: false
    }

    /**
     * Clears the auto-connect flag before closing, so a following onDisconnected does not
     * reconnect.
     */
    override fun disconnect(): Boolean {
        os.logger?.log(TAG, "disconnect")
        return disconnectInternal(true)
    }

    override fun isConnected(): Boolean {
        return evsGlassesChannel?.isConnected ?: false
    }

    override fun isConnecting(): Boolean {
        return evsGlassesChannel?.isConnecting ?: false
    }

    /**
     * Reports the auto-connect flag, so it stays true after a failed adapter check in
     * connectDefault but becomes false after a disconnect or a failed connection.
     */
    override fun wasConnectRequested() = isAutoConnect
    override fun isAdapterEnabled(): Boolean {
        return evsGlassesChannel?.isAdapterEnabled ?: false
    }
    /**
     * A change of device id, including a change to or from null, resets sensor and glasses state,
     * cancels and clears uploads, and blanks the saved serial and firmware version; setting the
     * same id again skips all of this.
     */
    override fun setDeviceInfo(deviceId: String?, name: String?) {
        os.logger?.log(TAG, "setConfiguredGlasses $deviceId")
        if (DeviceId != deviceId) {
            (sdkInstance as EvsApp).sensorsService.onNewGlasses()
            (sdkInstance as EvsApp).glassesService.onNewGlasses()
            // cancel resource uploads
            (sdkInstance as EvsApp).uploadManager.resourceUploadCancel()
            (sdkInstance as EvsApp).uploadManager.clear()
            // clean system status info
            os.preferences.saveString(PREF_LAST_SERIAL,"")
            os.preferences.saveString(PREF_LAST_FW_VERSION,"")
        }
        DeviceId = deviceId
        DeviceName = name
        os.preferences.setConfiguredGlasses(deviceId, name)

        // only disconnect if it's null
        if (deviceId == null) {
            // Passing false only clears the auto-connect flag and leaves the channel open; the
            // channel is then given empty strings in place of the missing id and name.
            disconnectInternal(false)
        }
        evsGlassesChannel?.setDeviceInfo(deviceId ?: "", name ?: "")
    }

    override fun getDeviceId(): String? {
        return DeviceId
    }

    override fun getDeviceName(): String? {
        return DeviceName
    }
    /**
     * Treats null, empty and whitespace-only ids as having no configured device.
     */
    override fun hasConfiguredDevice(): Boolean {
        return !getDeviceId().isNullOrBlank()
    }

    override fun registerCommunicationEvents(listener: IEvsCommunicationEvents) {
        this.listeners.add(listener)
    }

    override fun unregisterCommunicationEvents(listener: IEvsCommunicationEvents) {
        this.listeners.remove(listener)
    }

    override fun requestRssiRead(callback: (Int?) -> Unit): Boolean {
        return evsGlassesChannel?.requestRssiRead(callback) ?: false
    }

    /**
     * Returns 0 while disconnected; while connected it returns the shared MTU_SIZE_TO_SEND, which
     * onMtuChanged overwrites.
     */
    override fun getMtu(): Int {
        return if (isConnected()) MTU_SIZE_TO_SEND else 0
    }

    internal fun isSimulator(): Boolean {
        return evsGlassesChannel?.isSimulator() ?: false
    }

    /**
     * Reads the channel type and, when it differs from the stored one, rewrites both tables and
     * the bulk send timeout. A fast channel uses per-platform values, for example a normal tick
     * rate of 200 on android and 180 elsewhere, while a slow channel uses one set, mostly 30. It
     * runs from start and again on every onConnected, where the skip check makes repeats return
     * early.
     */
    private fun setupConnectionParams() {

        // No channel counts as a slow channel.
        val fastChannel = evsGlassesChannel?.isFastChannel() ?: false

        if (this.isFastChannel == fastChannel) {
            os.logger?.debug(TAG, "setupConnectionParams: isFastChannel=${this.isFastChannel} - skipping, no change")
            return
        }

        this.isFastChannel = fastChannel
        os.logger?.debug(TAG, "setupConnectionParams: isFastChannel=${this.isFastChannel} - updating")

        val efficientTickRate: Int
        val normalTickRate: Int
        val animationTickRate: Int
        val fastTickRate: Int
        val videoTickRate: Int
        val losTickRate: Int

        val efficientConnInterval: Int
        val normalConnInterval: Int
        val animationConnInterval: Int
        val fastConnInterval: Int
        val videoConnInterval: Int
        val losConnInterval: Int

        if (fastChannel) {

            efficientTickRate = 480
            normalTickRate = if (platformName == "android") 200 else 180
            animationTickRate = if (platformName == "android") 40 else 30
            fastTickRate = if (platformName == "android") 30 else 15

            efficientConnInterval = 60
            normalConnInterval = if (platformName == "android") 40 else 45
            animationConnInterval = if (platformName == "android") 20 else 15
            fastConnInterval = 15


            if (platformName == "android")
                videoTickRate = 33
            else
                videoTickRate = 30



            if (platformName == "android")
                videoConnInterval = 7
            else
                videoConnInterval = 15

            losTickRate = if (platformName == "android") 20 else 15

            losConnInterval = if (platformName == "android") 20 else 15

            bulkSendTimeoutMs = 5000
        } else {
            efficientTickRate = 480
            normalTickRate = 180
            animationTickRate = 60
            fastTickRate = 30
            videoTickRate = 30
            losTickRate = 30

            efficientConnInterval = 60
            normalConnInterval = 30
            animationConnInterval = 30
            fastConnInterval = 30
            videoConnInterval = 30
            losConnInterval = 30

            bulkSendTimeoutMs = 15000
        }

        // Both branches assign every local exactly once, and Kotlin's definite-assignment check
        // enforces this for these vals before they are stored here.
        tickRate[ScreenRenderRate.efficient.value] = efficientTickRate
        tickRate[ScreenRenderRate.normal.value] = normalTickRate
        tickRate[ScreenRenderRate.animation.value] = animationTickRate
        tickRate[ScreenRenderRate.fast.value] = fastTickRate
        tickRate[ScreenRenderRate.video.value] = videoTickRate
        tickRate[ScreenRenderRate.los.value] = losTickRate

        connIntervals[ScreenRenderRate.efficient.value] = efficientConnInterval
        connIntervals[ScreenRenderRate.normal.value] = normalConnInterval
        connIntervals[ScreenRenderRate.animation.value] = animationConnInterval
        connIntervals[ScreenRenderRate.fast.value] = fastConnInterval
        connIntervals[ScreenRenderRate.video.value] = videoConnInterval
        connIntervals[ScreenRenderRate.los.value] = losConnInterval


    }

    /**
     * With closeChannel false, only the flag is cleared and true is returned; with true, the
     * channel's disconnect result is returned, or false when there is no channel.
     */
    private fun disconnectInternal(closeChannel: Boolean): Boolean {
        os.logger?.log(TAG, "disconnectInternal")
        setAutoConnect(false)
        return if (closeChannel) evsGlassesChannel?.disconnect() ?: false else true
    }
    /**
     * Called for each incoming packet. For example, with firmware version 108 the timeout is 4000,
     * so data arriving 4500 after the last send (diff 4500 > 4000) queues a Critical canvas clear
     * of a 1 by 1 rect. At version 107 or lower the limit is 30000. Because lastSendRequestTs is 0
     * after start and after onConnected, the first packet received while READY normally triggers
     * it.
     */
    private fun sendAliveIfNeeded(timestamp: Long) {
        if (!READY) return
        val diff = timestamp - lastSendRequestTs
        val status = (sdkInstance as EvsApp).systemStatusData
        val timeout = if (status!!.fw_version > 107) 4000 else 30000
        if (diff > timeout) {
            os.logger?.log(TAG,"sending alive on idle (diff=${diff} ms, timeout=$timeout ms)")
            (sdkInstance as EvsApp).addToCanvasSendIfNeeded(SendPriority.Critical) {
                it.clearRect(0f, 0f, 1f, 1f)
            }
        }
    }
    /**
     * Resets the reconnect counter and, when status data exists, saves its serial and firmware
     * version to preferences; setDeviceInfo blanks these two keys when the device changes.
     */
    override fun onReady(readyTs: Long) {
        reconnectAttemptsCount = 0
        val status = (sdkInstance as EvsApp).systemStatusData
        if (status != null) {
            os.preferences.saveString(PREF_LAST_SERIAL,status.serial)
            os.preferences.saveString(PREF_LAST_FW_VERSION,status.fw_version.toString())
            systemFWVersion = status.fw_version
        }
    }
    /**
     * Most handlers drop events while the app is not started; onMtuChanged applies the new MTU
     * regardless.
     */
    private val channelCallback = object : IEvsCommunicationChannelListener {
        override fun onNewData(timestamp: Long, data: ByteArray) {
            if (!(sdkInstance as EvsApp).isStarted) return
            sendAliveIfNeeded(timestamp)
            try {
                (sdkInstance as EvsApp).handleNewData(timestamp, data)
            } catch (e: Exception) {
                os.logger?.error(TAG, e.stackTraceToString())
            }
        }

        override fun onAdapterStateChanged(isEnabled: Boolean) {
            if (!(sdkInstance as EvsApp).isStarted) return
            os.logger?.log(TAG, "onAdapterStateChanged $isEnabled")
            listeners.forEach {
                it.onAdapterStateChanged(isEnabled)
            }
            // Reconnects only if a connect was requested, which covers connectDefault having
            // stopped at the disabled-adapter check.
            if (isEnabled && wasConnectRequested()) {
                os.logger?.log(TAG,"auto reconnect")
                connectDefault()
            }
        }

        // Writes the shared global that getMtu reads.
        override fun onMtuChanged(mtu: Int) {
            MTU_SIZE_TO_SEND = mtu
            os.logger?.debug(TAG, "MTU Changed to size: $mtu (toSend=$MTU_SIZE_TO_SEND)")
        }

        override fun onConnecting() {
            if (!(sdkInstance as EvsApp).isStarted) return
            os.logger?.log(TAG, "Connecting...")
            listeners.forEach {
                it.onConnecting()
            }
        }

        override fun onConnected() {
            if (!(sdkInstance as EvsApp).isStarted) return
            os.logger?.log(TAG, "onConnected")
            lastSendRequestTs = 0 // make sure we send alive if needed first message
            // Recomputes the tables before the app and the listeners learn of the connection, so
            // they see parameters for this channel type.
            setupConnectionParams()
            (sdkInstance as EvsApp).onConnected()
            listeners.forEach {
                it.onConnected()
            }
        }

        override fun onFailedToConnect(reason: FailedToConnectReason) {
            if (!(sdkInstance as EvsApp).isStarted) return
            os.logger?.error(TAG, "onFailedToConnect!")

            // Clears the flag before notifying anyone, so an automatic reconnect does not follow a
            // failed attempt.
            setAutoConnect(false)
            (sdkInstance as EvsApp).onDisconnected(true)
            listeners.forEach {
                it.onFailedToConnect()
            }

            // Only GeneralError and FailedPairing report an app error; any other reason reaches
            // the listeners only as a plain failure.
            when (reason) {
                FailedToConnectReason.GeneralError -> {
                    (sdkInstance as EvsApp).reportError(
                        AppErrorCode.FailedToConnect,
                        "failed connecting glasses"
                    )
                }

                FailedToConnectReason.FailedPairing -> {
                    (sdkInstance as EvsApp).reportError(
                        AppErrorCode.FailedPairing,
                        "failed pairing glasses"
                    )
                }

                else -> {
                }
            }
        }

        override fun onDisconnected() {
            if (!(sdkInstance as EvsApp).isStarted) return
            os.logger?.log(TAG, "onDisconnected")
            (sdkInstance as EvsApp).onDisconnected()
            listeners.forEach {
                it.onDisconnected()
            }

            // isStarted is checked again after the listeners have run. A reconnect needs both an
            // enabled adapter and the auto-connect flag, which reconnect and connectDefault set
            // and disconnect clears.
            if ((sdkInstance as EvsApp).isStarted && isAdapterEnabled() && isAutoConnect) {
                os.logger?.log(TAG,"auto reconnect")
                connectDefault()
            }
        }
    }
}
