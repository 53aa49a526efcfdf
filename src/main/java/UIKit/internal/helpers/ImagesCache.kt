/*
 * Image cache that never allocates for glasses slot 0 and accepts only slots 1 through 31 as
 * valid.
 */
package UIKit.internal.helpers

import UIKit.app.resources.UIResource

internal class ImagesCache: ResourcesCache(type = "Image") {
    override fun forceAllocation(resource: UIResource ): Int {
        // glasses slot 0 maps to image0 without allocation
        val resourceSlot = resource.resourceSlotNumber
        val imageSlot    = resource.res2glassesSlot(resourceSlot)
        // Glasses slot 0 returns image0 at once and skips the base class allocation.
        if (imageSlot == 0) {
            return ImageSlot.image0.rawValue
        }
        else {
            return super.forceAllocation(resource)
        }
    }

    override fun isValidSlot(glassesSlot: Int): Boolean {
        return glassesSlot > ImageSlot.image0.rawValue && glassesSlot <= ImageSlot.maxSlotFor().rawValue
    }
}
