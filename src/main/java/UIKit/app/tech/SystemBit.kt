package UIKit.app.tech

/**
 * Each entry's index is its bit position in a status word; index 7 has no entry, so that bit is
 * never reported.
 */
enum class SystemBit(val index:Int) {
    CPU2_HANDSHAKE (0),// Always True when connected
    BLE_FIFO_OVERFLOW_IN(1), // When BLE commands are not processed that fast
    BLE_FIFO_OVERFLOW_OUT(2), // When BLE events are not sent that fast
    BIT_UART_ERROR (3), // Diag UART over I2C in CPU2 failed
    BIT_UART_OVERFLOW(4), // Not consuming the UART RX queue of BIT
    PACKET_DECODE(5), // Packet Decode errors in main firmware on a command
    TOUCH_PROBE (6),
    PMIC_PROBE (8),
    BLE_FW_ERROR (9),
    DISPLAY_PROBE (10),
    PMIC_BAT_FAULT (11),
    MAG_PROBE (12),
    GYRO_ACC_PROBE (13),
    PROX_PROBE (14),
    AMBIENT_PROBE (15),
    ASSERT_FAILED (16),// Indicates an ASSERT was already reached in current glasses
    FUEL_GAUGE_PROBE (17),
    BAT_BAD_FCC (18),
    ANCS_ERROR (19),
    BLE_PHY2M_IN_USE(20), // PHY2M in use and some disconnect happened
    OVER_TEMP(21); // Over Temperature is set

    /**
     * Shifts right by index and tests the low bit, e.g. index 3 on 0b1000 gives true.
     */
    fun isSet(bitSet:UInt) = (bitSet shr index) and 1u ==1u
    fun isSet(bitSet:Int) = (bitSet shr index) and 1 ==1
    /**
     * Enum comparison uses declaration order, so only the handshake bit and entries after
     * PACKET_DECODE count as critical, apart from the two excluded ones.
     */
    internal fun isCritical():Boolean =
        when {
            this == ASSERT_FAILED -> false
            this == BLE_PHY2M_IN_USE -> false
            this < BLE_FIFO_OVERFLOW_IN -> true
            this > PACKET_DECODE -> true
            else -> false
        }
    companion object {
        // Cached copy of values() to avoid allocating a new array on each lookup
        internal val staticValues = values()

        /**
         * Returns null when no entry has that index, e.g. 7 or anything above 21.
         */
        @JvmStatic
        operator fun invoke(i:Int) = staticValues.firstOrNull { it.index == i }
    }
}
