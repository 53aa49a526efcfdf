package UIKit.app.resources

import UIKit.app.EvsApp
import UIKit.app.data.ImageType
import UIKit.app.global.os
import UIKit.app.global.sdkInstance
import UIKit.app.tech.ImageData
import UIKit.internal.helpers.ImageSlot
import UIKit.internal.helpers.SlotType

import kotlin.jvm.JvmStatic

/**
 * Image object
 *
 * This is class that provide full information about image
 * @property imageType Image type. See UIKit.app.data.ImageType.
 * @property slot Slot for this resource
 * @property nameWithExtension Image resource file name with extension
 * @property imageWidth Current image width. This value will be updated after you load image.
 * @property imageHeight Current image height. This value will be updated after you load image.
 */
open class ImgSrc: UIResource {
    private val TAG = "ImageWidget"

    //image resource without file extensions
    private var nameWoExt: String = ""

    /**
     * Slot ID for this image
     */
    enum class Slot(val value: Int) {
        s0(0),
        s1(1),
        s2(2),
        s3(3),
        s4(4),
        s5(5),
        s6(6),
        s7(7),
        s8(8),
        s9(9),
        s10(10),
        s11(11),
        s12(12),
        s13(13),
        s14(14),
        s15(15),
        s16(16),
        s17(17),
        s18(18),
        s19(19),
        s20(20),
        s21(21),
        s22(22),
        s23(23),
        s24(24),
        s25(25),
        s26(26),
        s27(27),
        s28(28),
        s29(29),
        s30(30),
        s31(31);

        companion object {
            private val values = enumValues<Slot>()
            ///get slot by slot ID
            @JvmStatic
            fun invoke(value: Int): Slot {
                // Throws NoSuchElementException when no slot has this ID; only 0 through 31
                // resolve.
                return values.first { it.value == value }
            }
            ///return max slot supported by host
            @JvmStatic
            fun maxSlot(): Slot {
                // Throws if the host reports a maximum slot outside 0..31.
                return invoke(ImageSlot.maxSlotFor().rawValue.toInt())
            }
        }
    }

    //image was created from raw binary data
    private var fromBinaryResource = false

    /**
     * Limit of 16 * 1024 = 16384 bytes per image resource.
     */
    override val maxSizeBytes: Int
        get() = 16 * 1024

    internal var imageType: ImageType = ImageType.unknown
        private set

    internal var nameWithExtension: String = ""
        private set

    /**
     * Current image width. This value will be updated after you load image.
     */
    var imageWidth: Int = 0
        protected set

    /**
     * Current image height. This value will be updated after you load image.
     */
    var imageHeight: Int = 0
        protected set

    var slot: Slot
        private set

    /**
     * Constructor for file based image
     *
     * @property nameWithExtension Image file name with extension
     * @property slot Target slot for image
     */
    constructor(nameWithExtension: String, slot: Slot) : super(SlotType.image) {
        this.nameWithExtension = nameWithExtension
        this.imageType = ImageType.fromResourceExt(nameWithExtension)
        this.nameWoExt = ImageType.removeFileExtension(nameWithExtension)
        this.slot = slot
    }

    /**
     * Constructor for binary image
     *
     * @property data Image data
     * @property iType Image type
     * @property slot Target slot for image
     * @property width Image width
     * @property height Image height
     */

    constructor(data: ByteArray, iType: ImageType, slot: Slot, width: Int, height: Int)
        : super(SlotType.image) {
            // Set before loading so the instance is known to hold raw data rather than a file
            // name.
            fromBinaryResource = true
            imageType = iType
            this.slot = slot
            setResourceData(data, iType.rawValue.toInt(), slot.value)
            // On failure nameWithExtension stays empty, so wasConfigured() is false and later
            // loadResource() calls fail again.
            if (!wasDataLoaded()) {
                val msg = "Failed: no binary data was set for image $slot, $imageType"
                markAsFailed(msg)
                return
            }
            imageWidth = width
            imageHeight = height
            // Synthetic name makes the binary image count as configured and gives it a cache key
            // and an equality identity; two binaries of equal size, type, slot and dimensions
            // share a name.
            nameWithExtension = "bin_${slot}_sz=${data.size}_tp=${iType}_w=${imageWidth}_h=${imageHeight}"
    }

    override fun wasConfigured(): Boolean {
        // An image counts as configured only once it has a non-empty name.
        return nameWithExtension.length > 0
    }

    override fun loadResource(): Boolean {
        // Already loaded data short-circuits, so repeated calls never reload or touch the cache.
        if (wasDataLoaded())
            return true

        if (!wasConfigured()) {
            os.logger?.error(TAG, "load from resource manager: not valid - $this")
            markAsFailed("not valid image configuration $resourceName")
            return false
        }

        if (wasDataLoaded())
            return true

        // The cache is keyed by the full name with extension and shared through the app instance.
        var cache = (sdkInstance as EvsApp).binaryCache.get(nameWithExtension) as ImageData?
        if (cache != null && nameWithExtension.startsWith("file://")) {
            cache = null // do not use cache for file based images
        }

        val imageData = if (cache != null)
            // Cached height and width are passed to the ImageData constructor in that order.
            ImageData(cache.data, imageType, cache.height, cache.width)
        else
            os.resources.loadImage(nameWoExt, imageType)

        // Null data from a failed load is passed through and caught by the wasDataLoaded() check
        // below.
        setResourceData(imageData?.data, imageType.rawValue.toInt(), slot.value)
        if (!wasDataLoaded()) {
            val msg = "Failed to load binary data from for image $this"
            markAsFailed(msg)
            return false
        }

        // Dimensions are taken from the loaded data only after the data is accepted.
        imageData?.let {
            imageWidth = it.width
            imageHeight = it.height
            (sdkInstance as EvsApp).binaryCache.add(nameWithExtension, it)
        }
        return true
    }

    override val resourceName: String
        get() = nameWithExtension

    override fun toString(): String {
        return "ImgSrc | $nameWithExtension | $slot"
    }

    override fun equals(other: Any?): Boolean {
        // Unconfigured images equal only themselves, which matches hashCode falling back to
        // identity below.
        return if (other === this) true
            else if (other is ImgSrc) {
                if (other.wasConfigured() && wasConfigured())
                    (other.nameWithExtension == nameWithExtension && other.slot == slot)
                else
                    false
            } else false
    }

    /**
     * Hash is built from the same name and slot that equals() compares.
     */
    override fun hashCode(): Int {
        return if (wasConfigured())
            "$nameWithExtension-$slot".hashCode()
            else super.hashCode()
    }
}
