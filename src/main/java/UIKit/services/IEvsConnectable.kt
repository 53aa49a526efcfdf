package UIKit.services

/**
 * Configure the target with setDeviceInfo before calling connect or connectSecured.
 */
interface IEvsConnectable {
  fun connect(): Boolean

  fun connectSecured(): Boolean

  fun disconnect(): Boolean

  fun isConnected(): Boolean

  fun isConnecting(): Boolean

  /**
   * This can be true while the device is not yet connected, for example during a pending
   * reconnect.
   */
  fun wasConnectRequested(): Boolean

  fun isAdapterEnabled(): Boolean

  /**
   * Associates this class with a device you connect to.
   * @param deviceId identifier of the device to connect.
   * @param name optional name of the device, to support devices that were not yet paired with the native OS.
   */
  fun setDeviceInfo(deviceId: String?, name: String?)

  /** Device identifier to connect to, as assigned with the last setDeviceInfo() call. */
  fun getDeviceId(): String?

  /** Device name to connect to, as assigned with the last setDeviceInfo() call. */
  fun getDeviceName(): String?

  /** true, if both deviceId and deviceName are not null and not empty. */
  fun hasConfiguredDevice(): Boolean
}
