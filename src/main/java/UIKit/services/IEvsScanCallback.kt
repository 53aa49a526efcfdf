package UIKit.services

/**
 * Callback for a BLE scan. The scan ends through scanEnded or scanFailed.
 */
interface IEvsScanCallback {
  /**
   * An event dispatched when a BLE device was found during a scan.
   * @param deviceId identifier of the device that was found.
   * @param advRecord optional BLE advertisement record received in this event.
   * @param name name of the found device.
   * @param rssi received signal strength in dBm. Usually between -80 to -50 for near devices.
   */
  fun deviceFound(deviceId: String, name: String, rssi: Int, advRecord: ByteArray?): Boolean

  /**
   * Device scanning has finished. Can be initiated by a call to stop scanning, or automatically if it's time in the
   * scanning process.
   */
  fun scanEnded()

  /**
   * A problem with the BLE adapter has caused an error. A typical reason is lack of BLE permissions.
   */
  fun scanFailed()
}
