/*
 * Maps byte codes 1–3 to video actions; invoke throws NoSuchElementException for any other byte.
 */
package UIKit.internal.helpers

enum class VideoAction(val rawValue: Byte) {
    start(0x01),
    stop(0x02),
    play(0x03);

    companion object {
        private val staticValues = values()

        @JvmStatic
        operator fun invoke(rawValue: Byte) = staticValues.first { it.rawValue == rawValue }
    }
}
