/*
 * Restricts valid font cache slots to the uploadable range, raw numbers 3 through 14.
 */
package UIKit.internal.helpers

internal class FontsCache: ResourcesCache(type = "Font") {
    override fun isValidSlot(glassesSlot: Int): Boolean {
        return glassesSlot >= FontSlot.font3.rawValue && glassesSlot <= FontSlot.maxSlotFor().rawValue
    }
}
