package UIKit.interfaces

/**
 * Listener for remote device's events
 */
interface IEvsCommunicationChannelListener {
    /**
     * Called when a new data arrived in the communication-channel
     * @param timestamp The time data was received
     * @param data raw data
     */
    fun onNewData(timestamp: Long, data: ByteArray)

    /**
     * Called when the remote device's net-adapter has changed state
     * @param isEnabled is the remote device's connection adapter is enabled
     */
    fun onAdapterStateChanged(isEnabled: Boolean)

    /**
     * Called on MTU change
     */
    fun onMtuChanged(mtu: Int)

    /**
     * Called by a con-channel when it starts to connect
     */
    fun onConnecting()

    /**
     * Called by a con-channel when connection has successfully-connected
     */
    fun onConnected()

    /**
     * Called by a con-channel when it failed to connect
     * @param reason The reason of the connection failure
     */
    fun onFailedToConnect(reason: FailedToConnectReason)
    /**
     * Called by a con-channel upon disconnection
     */
    fun onDisconnected()
}
