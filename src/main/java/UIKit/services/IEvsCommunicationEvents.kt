package UIKit.services

/**
 * Only onConnected and onDisconnected must be implemented; the other callbacks default to no-ops.
 */
interface IEvsCommunicationEvents {
  fun onConnecting() {}

  fun onConnected()

  fun onDisconnected()

  fun onFailedToConnect() {}

  /**
   * A bluetooth state on the connected phone/tablet changed.
   * @param isEnabled true when Bluetooth enabled or false when disabled.
   */
  fun onAdapterStateChanged(isEnabled: Boolean) {}
}
