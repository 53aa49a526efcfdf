/*
 * Lists input sources whose raw byte is a bit position, so states can be read from and written
 * into one Int mask.
 */
package UIKit.app.tech

@Suppress("unused")
enum class InputType(val rawValue: Byte) {

    touch(1),
    powerButton(2),
    proximity(3),
    charger_connected(8),
    charging(9),
    display(10),
    on_face(13);

    fun isSet(bitSet: Int): Boolean {
        return (bitSet shr rawValue.toInt()) and 1 == 1
    }

    /**
     * Returns a new mask, ORing in the bit when on and otherwise ANDing with its complement; e.g.
     * powerButton(2) switched off on 7 gives 3.
     */
    fun setBit(bitSet: Int, isOn: Boolean): Int {
        if (isOn) {
            return (bitSet) or (1 shl rawValue.toInt())
        }
        return (bitSet) and (1 shl rawValue.toInt()).inv()
    }

    companion object {
        internal val staticValues = values()

        @JvmStatic
        operator fun invoke(rawValue: Byte) = staticValues.firstOrNull { it.rawValue == rawValue }
    }
}
