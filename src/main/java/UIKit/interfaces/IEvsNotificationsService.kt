package UIKit.interfaces

import UIKit.addons.IEvsAddOn

/**
 * Interface for phone notifications handler
 */
interface IEvsNotificationsService :IEvsAddOn {

    /**
     * Enable notification
     *
     * @return Is notification service was enabled successfully
     */
    fun enable(): Boolean

    /**
     * Disable notification
     *
     * @return Is notification service was disabled successfully
     */
    fun disable(): Boolean

    /**
     * Is notification service enabled?
     */
    val isEnabled: Boolean

    /**
     * Register for notifications
     * @param notificationListener Listener for notification
     */
    fun register(notificationListener: IEvsNotificationEvents)

    /**
     * Un-register from notifications
     * @param notificationListener Listener to un-register
     */
    fun unregister(notificationListener: IEvsNotificationEvents)
}
