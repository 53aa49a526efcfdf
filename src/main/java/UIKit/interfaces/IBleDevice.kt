/*
 * Extends the communication channel with notification listeners, registered and removed per
 * service and characteristic UUID pair. It also adds a device name and an auto-connect flag.
 */
package UIKit.interfaces

interface IBleDevice: IEvsCommunicationChannel {
    /// notifications
    fun registerNotify(serviceUUID: String, charaUUID: String,
                       listener: IEvsCommunicationChannelListener)

    fun hasConsumers(): Boolean

    fun unregisterNotify(serviceUUID: String, charaUUID: String,
                         listener: IEvsCommunicationChannelListener)

    fun name(): String

    var enableAutoConnect: Boolean
}
