package UIKit.services

/**
 * Listener registration is paired: unregister the same listener instance that was registered.
 */
interface IEvsCommunicationService : IEvsConnectable {
  fun registerCommunicationEvents(listener: IEvsCommunicationEvents)

  fun unregisterCommunicationEvents(listener: IEvsCommunicationEvents)

  /**
   * Request read of RSSI value from the Glasses. The value is later passed to [callback].
   * @return true when the request was issued to the remote, otherwise false.
   */
  fun requestRssiRead(callback: (Int?) -> Unit): Boolean

  /**
   * Retrieves MTU size used for communicating between the Phone (service) app and the Glasses app.
   */
  fun getMtu(): Int
}
