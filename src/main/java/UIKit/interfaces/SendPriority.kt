package UIKit.interfaces

/**
 * Defines priority levels for sending data over BLE or other communication channels.
 */
enum class SendPriority {
    /**
     * Data will be sent only if there is room in the IMCP (or other intermediate) send queue.
     * The command is not guaranteed to reach the BLE layer.
     */
    BestEffort,

    /**
     * Data is added to the BLE stack, but may wait for a BLE packet boundary
     * (8 bytes or specific alignment) before being sent. Ensures the command reaches the stack.
     */
    High,

    /**
     * Data is sent immediately with no deferral, regardless of packet alignment.
     * Intended for time-critical or urgent operations.
     */
    Critical

}
