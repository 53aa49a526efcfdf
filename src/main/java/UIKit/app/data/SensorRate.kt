/*
 * Maps byte codes to sensor rates; invoke returns null for unknown bytes.
 */
package UIKit.app.data

enum class SensorRate(val rawValue: Byte){
    rate0(0),
    rate1(1),
    rate2(2),
    rate3(3);

    /**
     * Each step halves the value, from 104 down to 13.
     */
    fun toHz() = when(this) {
        rate0 -> 104
        rate1 -> 52
        rate2 -> 26
        rate3 -> 13
    }

    companion object {
        @JvmStatic
        operator fun invoke(rawValue: Byte) = values().firstOrNull { it.rawValue == rawValue }
    }
}
