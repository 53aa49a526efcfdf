package UIKit.addons

import UIKit.services.IEvsConnectable
import UIKit.services.IEvsScanCallback

/**
 * Defines the behavior of a controller add-on interface.
 */
interface IEvsController : IEvsConnectable, IEvsAddOn {

    /**
     * Registers a {@link IEvsControllerListener} to receive events related to the controller's state changes or actions performed on it.
     *
     * The {@link IEvsControllerListener} provides callbacks to handle various controller events, allowing your application to respond to changes in the controller's state,
     * such as connections, disconnections, or button presses.
     * By registering your listener with the controller add-on, you can receive real-time updates and react accordingly in your application logic.
     *
     * @param listener The {@link IEvsControllerListener} to register with the controller add-on. This listener will be notified of controller-related events.
     */
    fun registerControllerListener(listener: IEvsControllerListener)

    /**
     * Unregisters an {@link IEvsControllerListener} to disconnect it from the controller add-on.
     *
     * After unregistering, the provided {@link IEvsControllerListener} will no longer receive notifications about controller-related events.
     * It allows your application to manage the reception of controller events and release resources associated with the listener when it's no longer needed.
     *
     * If the specified {@link IEvsControllerListener} was not previously registered, this method will have no effect.
     *
     * @param listener The {@link IEvsControllerListener} to unregister from the controller add-on.
     */
    fun unregisterControllerListener(listener: IEvsControllerListener)

    /**
     * Requests the controller's battery state.
     *
     *  @param callback Called once the controller replies with its battery state. The callback is passed the battery state in percentage.
     *  @return A boolean indicating if the request was successfully sent to the controller.
     */
    fun requestBatteryState(callback: (batteryState: Int) -> Unit): Boolean

    /**
     * Start a scan for controllers.
     *
     * NOTE: This does not connect to any found devices.
     *
     * @return True if scan was started, false otherwise
     */
    fun startScan(callback: IEvsScanCallback): Boolean

    /**
     * Stop a scan that was started with {@link #startScan(IEvsScanCallback)}.
     */
    fun stopScan()

    /**
     * Answers the question, if the scan is active or not.
     * @return true if the scan is active, false otherwise
     */
    fun isScanning(): Boolean

    /**
     * The type of the controller.
     */
    fun getControllerType(): String
}
