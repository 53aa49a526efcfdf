package UIKit.interfaces

/**
 * Smart glasses output-channel for EVS SDK's engine
 */
interface IEvsGlassesChannel : IEvsCommunicationChannel {
    /**
     * Reports the systems connection interval as measured by TX/RX timestamps
     * @param intervalMs The interval
     */
    fun reportConnectionInterval(intervalMs: Int)

    /**
     * Name of the connected glasses
     */
    fun getGlassesName(): String

    /**
     * Pushes data
     * @param dataProvider data provider to use
     * @param priority send priority (required by some channels)
     * @param flush whether to flush the channel
     */
    fun sendData(dataProvider: IEvsDataProvider, priority: SendPriority, flush: Boolean)

    /**
     * Is this communication channel an internal simulator channel?
     */
    fun isSimulator(): Boolean

    /**
     * Is this is a fast data-channel, a faster streaming is recommended (i.e: target FPS increased)
     */
    fun isFastChannel(): Boolean

    /**
     * clear data buffer internally. This method does not de-allocate memory, just clears all data
     * @param priority The requested send-priority to clear the buffer for
     */
    fun clearSendQueue(priority: SendPriority)
}
