package UIKit.interfaces

/**
 * Listener registered via IEvsNotificationsService.register and removed by passing the same
 * instance to unregister.
 */
interface IEvsNotificationEvents {
    /**
     * Triggered when a new notification is captured
     * @param notification new notification
     */
    fun onNewNotification(notification: EvsPhoneNotification)
}
