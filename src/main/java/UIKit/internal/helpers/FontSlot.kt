/*
 * Enumerates fifteen font slots by raw number and splits them into stock slots 0 to 2 and
 * uploadable slots 3 to 14.
 */
package UIKit.internal.helpers

enum class FontSlot(val rawValue: Int) {
    font0 (0), font1 (1), font2 (2), font3 (3), font4 (4), font5 (5), font6 (6), font7 (7),
    font8 (8), font9 (9), font10(10), font11(11), font12(12), font13(13), font14(14);

    val isUploadableSlot: Boolean get() = this >= font3
    val isStockSlot     : Boolean get() = !isUploadableSlot

    companion object {
        internal val staticValues = values()
        @JvmStatic
        operator fun invoke(rawValue: Int) = staticValues.first { it.rawValue == rawValue }

        @JvmStatic
        fun maxSlotFor() = font14
    }
}
