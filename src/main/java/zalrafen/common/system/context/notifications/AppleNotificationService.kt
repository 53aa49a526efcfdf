/*
 * Turns raw notification payloads into phone notifications and hands each one to the registered
 * listeners, but only after an enable handshake completes. enable() moves from Disabled to
 * Enabling, records the request time and asks the sensors service to switch the sensor on. While
 * the service is Enabling, onSystemTick requests system info at most every 2 seconds.
 * onNewSystemStatus sets Enabled once the sensor reports on. If that takes 10 seconds or more, or
 * the connection fails or drops, reset() returns the service to Disabled.
 */
package zalrafen.common.system.context.notifications

import UIKit.app.EvsApp
import UIKit.app.data.SensorType
import UIKit.app.global.READY
import UIKit.app.global.os
import UIKit.app.global.sdkInstance
import UIKit.app.tech.DeviceType
import UIKit.interfaces.EvsPhoneNotification
import UIKit.interfaces.IEvsNotificationEvents
import UIKit.interfaces.IEvsNotificationsService
import UIKit.internal.services.BaseService

/**
 * Apple notification addon
 */
class AppleNotificationService : BaseService(), IEvsNotificationsService {
    private val TAG = "ANS"
    /**
     * Only enable, disable, onNewSystemStatus and reset assign this.
     */
    var state = ANCState.Disabled
        private set
    /**
     * Start of the 10-second enable window in milliseconds; reset sets it back to zero.
     */
    private var requestTime: Long = 0
    /**
     * Because this is a set, a listener registered twice is still notified only once per payload.
     */
    private val _listeners = HashSet<IEvsNotificationEvents>()
    private var lastAppleNotificationBytes = ByteArray(0)

    // region implementation of IEvsNotificationsService
    override fun enable(): Boolean {
        // validate system is running
        if (!READY) {
            os.logger?.error(TAG, "system not ready - cannot start ANS")
            return false
        }

        // handle current state
        when (state) {
            // Only Disabled continues on to start a new request.
            ANCState.Disabled -> {}
            ANCState.Enabling -> {
                // already tried
                os.logger?.warning(TAG, "cannot enable wrong state -> state: $state")
                return false
            }
            ANCState.Enabled -> {
                // already working
                os.logger?.warning(TAG, "cannot enable wrong state -> state: $state")
                return false
            }
        }
        // Enabling ends either in Enabled through onNewSystemStatus or in Disabled through the
        // timeout in onSystemTick or reset.
        state = ANCState.Enabling
        requestTime = os.resources.timestampMs()
        (sdkInstance as EvsApp).sensorsService.enableSensor(DeviceType.ans,true)
        return true
    }

    override fun stop() {
        // The Boolean result is discarded, so a refused disable, for example while Enabling, shows
        // up only in the log.
        disable()
    }

    /** Disable notification addon. */
    override fun disable(): Boolean {
        // validate system is running
        if (!READY) {
            os.logger?.error(TAG, "system not ready - cannot stop ANS")
            return false
        }

        // handle current state
        when (state) {
            // Enabling is refused here as well, so a pending request ends only through
            // confirmation, timeout or connection loss.
            ANCState.Enabled -> {}
            else -> {
                os.logger?.warning(TAG, "cannot disable wrong state -> state: $state")
                return false
            }
        }

        // save state
        state = ANCState.Disabled

        // request disable
        os.logger?.warning(TAG, "apple notification - disable requested")
        (sdkInstance as EvsApp).sensorsService.enableSensor(DeviceType.ans,false)

        // done
        return true
    }

    override fun register(notificationListener: IEvsNotificationEvents) {
        _listeners.add(notificationListener)
    }

    override fun unregister(notificationListener: IEvsNotificationEvents) {
        _listeners.remove(notificationListener)
    }

    override val addOnName: String get() {
        return "EVS_ADDON_NOTIFICATION"
    }

    /** Handling a raw Apple notification message. */
    fun handleAppleNotification (notificationData: ByteArray) {
        // Payloads that arrive while Enabling are dropped too, because the sensor has not yet been
        // confirmed.
        if (state != ANCState.Enabled) {
            os.logger?.error(TAG, "got apple notification while not enabled! ->  data: $notificationData")
            return
        }
        os.logger?.debug(TAG, "got apple notification data: $notificationData")
        lastAppleNotificationBytes = notificationData
        // Each field is an id byte, a length byte and one further header byte, followed by that
        // many bytes of UTF-8 text.
        val totalSize = notificationData.size
        os.logger?.debug(TAG, "Total size: $totalSize")
        var totalSizeIndex = 0
        val notif = EvsPhoneNotification()
        notif.time = os.resources.timestampMs().toString()
        var parseRound = 1
        while (totalSizeIndex < totalSize) {
            os.logger?.debug(TAG, "totalSizeIndex: $totalSizeIndex")
            if (totalSizeIndex + 3 > totalSize) {
                os.logger?.warning(TAG, "truncated notification header at index $totalSizeIndex")
                break
            }
            val id = notificationData[totalSizeIndex]
            os.logger?.debug(TAG, "id: $id")
            // The 0xFF mask makes the length 0 to 255 instead of a negative signed byte.
            val theDataSize = notificationData[totalSizeIndex + 1].toInt() and 0xFF
            os.logger?.debug(TAG, "the data size: $theDataSize")
            // For example, with 8 bytes [id, 5, x, H, e, l, l, o]: index 0 plus 3 plus 5 equals 8,
            // which fits, so the field decodes to "Hello" and the index moves to 8, ending the
            // loop.
            if (totalSizeIndex + 3 + theDataSize > totalSize) {
                os.logger?.warning(TAG, "notification field exceeds payload -> size: $theDataSize, index: $totalSizeIndex")
                break
            }
            val str = notificationData.decodeToString(totalSizeIndex + 3,totalSizeIndex + 3 + theDataSize)
            os.logger?.debug(TAG, "Notification value: $str")
            totalSizeIndex += 3 + theDataSize //skip over the header and the data
            // Fields are matched by their position, not by their id byte; any field after the
            // fourth is decoded and then ignored.
            when (parseRound) {
                1 -> notif.appName = str
                2 -> notif.title = str
                3 -> notif.message = str
                4 -> notif.subTitle = str
            }
            parseRound++
        }
        // Listeners are notified even for an empty or truncated payload; fields that were never
        // reached are left unset by this method.
        for (listener in _listeners) {
            listener.onNewNotification(notif)
        }
    }
    // endregion

    override val isEnabled: Boolean get() = state != ANCState.Disabled

    // region implementation of BaseService
    override fun onSystemTick(timestamp: Long) {
        // Only a pending enable needs polling or a timeout.
        if (state != ANCState.Enabling) {
            return // nothing to do
        }

        // handle
        if (requestTime == 0L) {
            os.logger?.warning(TAG, "Notification: bad timestamp.")
            return
        }

        // check for timeout
        if (timestamp - requestTime < 10000) {
            // still within 10 sec

            // request system status at most every 2 seconds
            if (timestamp - (sdkInstance as EvsApp).lastSysInfoRequest > 2000) {
                // request status
                (sdkInstance as EvsApp).technician.requestSystemInfo()
            }
        } else {
            // state is changing too slow
            os.logger?.warning(TAG, "Notification enable failed - disabling.")
            // For example, with a request at 1000 and a tick at 11000, the difference is 10000,
            // which is not below the limit, so the request is abandoned.
            reset()
        }
    }

    /**
     * This sets Enabled whenever the sensor reports on, even if the current state is Disabled.
     */
    override fun onNewSystemStatus(timestamp: Long) {
        // check if enabled
        if ((sdkInstance as EvsApp).sensorsService.isEnabled(SensorType.ans))
            state = ANCState.Enabled
    }

    override fun onFailedToConnect() {
        // This sends no sensor-off request and only clears local state.
        reset()
    }

    override fun onDisconnected() {
        reset()
    }
    // endregion

    // region helpers
    private fun reset() {
        // Unlike disable, this works in any state and does not contact the sensors service.
        state = ANCState.Disabled
        requestTime = 0
    }
    // endregion
}
