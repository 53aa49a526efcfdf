package UIKit.interfaces

/**
 * EVS Data-provider abstract interface. Any custom-data to send must be sent this way
 */
interface IEvsDataProvider {
    /**
     * Does the source holds any data to send?
     */
    fun hasData() : Boolean

    /**
     * Pops data inside [buffer]
     * @param buffer Byte array to fill with the data
     * @param offset Offset at [buffer] to start filling at
     * @return how many bytes were filled at [buffer]
     */
    fun popToFill(buffer: ByteArray, offset: Int) : Int

    /**
     * size of data ready to send (in bytes)
     */
    fun size() : Int

    /**
     * Should the data be compressed?
     */
    fun shouldCompress() : Boolean

    /**
     * Was the provided data handled?
     * @param state What's the new state of the data handled
     */
    fun handled(state: ProviderState)

    /**
     * Should handle provider in a different thread?
     */
    fun shouldHandleAsync() : Boolean

    /**
     * Data-state
     */
    enum class ProviderState {
        /**
         * To be handled before popping again
         */
        Pending,

        /**
         * Sent successfully
         */
        Sent,

        /**
         * Skipped intentionally
         */
        Skipped,

        /**
         * Failed to send
         */
        Failed
    }
}
