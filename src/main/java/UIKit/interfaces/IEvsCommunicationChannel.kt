package UIKit.interfaces

/**
 * Communication-channel to a remote device (BLE, Audio, etc).
 */
interface IEvsCommunicationChannel {
    /**
     * Is all required hardware enabled? (i.e: bluetooth / WiFi)
     */
    val isAdapterEnabled: Boolean

    /**
     * Is the remote device connected?
     */
    val isConnected: Boolean

    /**
     * is this channel pending a connection
     */
    val isConnecting: Boolean

    /**
     * Register for remote device's events
     * @param listener listener for events
     * @return ID to save for later unregistering
     */
    fun registerEvents(listener: IEvsCommunicationChannelListener) : Int

    /**
     * Un-register client to con-channel events by id
     * @param withId Id received from 'registerEvents'
     */
    fun unregisterEvents(withId: Int)

    /**
     * Attempts to connect to the remote device
     */
    fun connect(): Boolean

    /**
     * Returns whether the disconnect attempt was accepted, in the same way connect reports its
     * result.
     */
    fun disconnect(): Boolean

    /**
     * Attempts to connect to the remote device with security
     */
    fun connectSecured(): Boolean

    /**
     * Request the RSSI of the connected device (will invoke [callback] once it's ready)
     */
    fun requestRssiRead(callback: (Int)->Unit): Boolean
    /**
     * Request the battery level of the connected device (will invoke [callback] once it's ready)
     */
    fun requestBatteryRead(callback: (Int)->Unit): Boolean

    /**
     * MTU of the current connection
     */
    val mtuSize: Int

    /**
     * Assigns the remote device's id and display name to this channel.
     */
    fun setDeviceInfo(id: String, name: String)
}
