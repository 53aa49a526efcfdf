/*
 * Enumerates thirty-two image slots, raw numbers 0 to 31, with lookup by raw number and the
 * highest slot.
 */
package UIKit.internal.helpers

enum class ImageSlot(val rawValue: Int) {
    image0 ( 0), image1 ( 1), image2 ( 2), image3 ( 3), image4 ( 4), image5 ( 5), image6 ( 6), image7 ( 7),
    image8 ( 8), image9 ( 9), image10(10), image11(11), image12(12), image13(13), image14(14), image15(15),
    image16(16), image17(17), image18(18), image19(19), image20(20), image21(21), image22(22), image23(23),
    image24(24), image25(25), image26(26), image27(27), image28(28), image29(29), image30(30), image31(31);

    companion object {
        internal val staticValues = values()
        @JvmStatic
        operator fun invoke(rawValue: Int) = staticValues.first { it.rawValue == rawValue }

        @JvmStatic
        fun maxSlotFor() = image31
    }
}
