// Stand-in for a hand-held controller paired with the phone: it never finds or connects one.
package stubs

import UIKit.addons.IEvsController
import UIKit.addons.IEvsControllerListener
import UIKit.services.IEvsScanCallback

class ControllerStub : IEvsController {
    private var deviceId: String? = null
    private var deviceName: String? = null
    override val addOnName = "EVS_ADDON_CONTROLLER"

    override fun registerControllerListener(listener: IEvsControllerListener) {}
    override fun unregisterControllerListener(listener: IEvsControllerListener) {}
    override fun requestBatteryState(callback: (batteryState: Int) -> Unit) = false
    /**
     * The scan ends inside this call and reports no device, whereas a real scan ends only after
     * startScan has returned.
     */
    override fun startScan(callback: IEvsScanCallback): Boolean { callback.scanEnded(); return true }
    override fun stopScan() {}
    override fun isScanning() = false
    override fun getControllerType() = "none"
    override fun connect() = false
    override fun connectSecured() = false
    override fun disconnect() = true
    override fun isConnected() = false
    override fun isConnecting() = false
    override fun wasConnectRequested() = false
    override fun isAdapterEnabled() = true
    override fun setDeviceInfo(deviceId: String?, name: String?) { this.deviceId = deviceId; deviceName = name }
    override fun getDeviceId() = deviceId
    override fun getDeviceName() = deviceName
    override fun hasConfiguredDevice() = !deviceId.isNullOrEmpty() && !deviceName.isNullOrEmpty()
}
