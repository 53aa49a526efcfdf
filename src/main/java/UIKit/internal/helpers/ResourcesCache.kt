/*
 * Assigns UI resources to a fixed set of 32 numbered slots on the glasses and tracks what each
 * slot holds. Each glasses slot has a CacheState, and two arrays map resource slots to glasses
 * slots and back; markAsAllocated and releaseGlassesSlot keep both directions in step.
 * allocateGlassesSlots first keeps existing mappings, subclass-forced slots and slots already
 * holding matching data. It then fills what is left from free slots, then cached slots never
 * allocated, and finally the oldest allocation. Subclasses decide through isValidSlot which
 * glasses slots may be used.
 */
package UIKit.internal.helpers

import UIKit.app.global.os
import UIKit.app.resources.UIResource

abstract class ResourcesCache(protected val type: String) {
    private val TAG = "Cache"
    private val MAX_SLOTS = 32

    /**
     * Indexed by glasses slot; every entry starts invalid, with NO_CRC and allocation time 0.
     */
    protected var cache: Array<CacheState> = Array(MAX_SLOTS) { CacheState(false, NO_CRC, 0) }
    /**
     * Maps a resource slot (from res2glassesSlot) to a glasses slot, or to INVALID_SLOT when
     * unmapped.
     */
    private val allocatedRes2GlassesSlots = IntArray(MAX_SLOTS) { INVALID_SLOT }
    /**
     * Inverse of allocatedRes2GlassesSlots, indexed by glasses slot.
     */
    private val allocatedGlasses2ResSlots = IntArray(MAX_SLOTS) { INVALID_SLOT }

    /**
     * Set only by setReady and reset only by clear; this class does not read it itself.
     */
    protected var cacheReady = false

    internal fun allocateGlassesSlots(resources: Set<UIResource>) {
        if (resources.isEmpty()) return

        // Resources with no slot number or no CRC are dropped here and never get a slot.
        val remaining = resources.filter {
            it.resourceSlotNumber != INVALID_SLOT && it.resourceDataCrc32 != NO_CRC
        }.toHashSet()

        val handledNow = ArrayList<UIResource>()

        // pass 1 - reuse an existing allocation, a forced slot or a slot already holding the same data
        for (resource in remaining) {
            // Index from res2glassesSlot; both maps are sized MAX_SLOTS, so it must be below 32.
            val resourceSlot = resource.res2glassesSlot(resource.resourceSlotNumber)
            val s0 = allocatedRes2GlassesSlots[resourceSlot]
            if (INVALID_SLOT != s0) {
                os.logger?.debug(TAG, "$type already allocated | ${resource.resourceDataCrc32}")
                markAsAllocated(s0, resource, updateOnly = true)
                handledNow += resource
                continue
            }

            val fs = forceAllocation(resource)
            if (fs >= 0) {
                os.logger?.log(TAG, "$type force Allocation $fs | ${resource.resourceDataCrc32}")
                markAsAllocated(fs, resource)
                handledNow += resource
                continue
            }

            // Picks the first valid, unmapped cache entry whose CRC equals the resource's, so data
            // already in that slot is reused.
            for (s in cache.indices) {
                val c = cache[s]
                if (c.isSlotValid && c.crc == resource.resourceDataCrc32
                    && allocatedGlasses2ResSlots[s] == INVALID_SLOT
                ) {
                    os.logger?.debug(TAG, "$type already in cache $s | ${resource.resourceDataCrc32}")
                    markAsAllocated(s, resource)
                    handledNow += resource
                    break
                }
            }
        }

        // Removal waits until the loop ends, because removing from the HashSet while iterating it
        // would throw ConcurrentModificationException.
        if (handledNow.isNotEmpty()) {
            remaining.removeAll(handledNow)
        }

        // pass 2 - pick a random free slot, then an unused cached slot, then the least recently used slot
        while (remaining.isNotEmpty()) {
            // HashSet order is unspecified, so resources are served in no fixed order.
            val resource = remaining.first()

            val freeSlots = ArrayList<Int>()
            var minSlot = INVALID_SLOT
            var minTime = Long.MAX_VALUE

            // Free means no valid data, not mapped, and accepted by isValidSlot.
            cache.forEachIndexed { s, c ->
                if (!c.isSlotValid && allocatedGlasses2ResSlots[s] == INVALID_SLOT && isValidSlot(s)) {
                    freeSlots += s
                }
            }

            if (freeSlots.isNotEmpty()) {
                val s = freeSlots.shuffled()[0]
                os.logger?.log(TAG, "$type random free slot s${resource.resourceSlotNumber}->$s | ${resource.resourceDataCrc32}")
                markAsAllocated(s, resource)
                remaining.remove(resource)
                continue
            }

            // Second choice: a slot with valid data that is unmapped and whose allocation time is
            // still 0.
            val glassesSlots = ArrayList<Int>()
            cache.forEachIndexed { index, c ->
                if (c.isSlotValid
                    && allocatedGlasses2ResSlots[index] == INVALID_SLOT
                    && isValidSlot(index)
                    && c.allocationTsMs == 0L
                ) {
                    glassesSlots += index
                }
            }

            if (glassesSlots.isNotEmpty()) {
                val s = glassesSlots.shuffled()[0]
                os.logger?.log(TAG, "Allocating $type ${resource.resourceDataCrc32} to empty slot $s")
                markAsAllocated(s, resource)
                remaining.remove(resource)
                continue
            }

            // Falls back to evicting the valid slot with the oldest allocation time, even one
            // already mapped; markAsAllocated then drops the evicted resource's mapping.
            cache.forEachIndexed { s, c ->
                if (isValidSlot(s) && c.allocationTsMs < minTime) {
                    minSlot = s
                    minTime = c.allocationTsMs
                }
            }

            // Reached only when isValidSlot rejects every slot; the resources left then stay
            // unallocated.
            if (minSlot == INVALID_SLOT) {
                os.logger?.error(TAG, "Cannot find min slot?")
                return
            }

            os.logger?.warning(TAG, "$type LRU slot $minSlot | $resource")
            markAsAllocated(minSlot, resource)
            remaining.remove(resource)
        }
    }

    /**
     * Takes a resource-side slot index and returns INVALID_SLOT (255) when that resource has no
     * glasses slot.
     */
    internal fun getAllocatedGlassesSlot(slot: Int) = allocatedRes2GlassesSlots[slot]

    abstract fun isValidSlot(glassesSlot: Int): Boolean

    /**
     * Subclasses return a glasses slot of 0 or more to pin a resource there; the default -1 skips
     * this step.
     */
    protected open fun forceAllocation(resource: UIResource): Int {
        return -1
    }

    /**
     * Always calls markAllocated on the slot's CacheState; with updateOnly the maps are left
     * alone, as the mapping already exists.
     */
    private fun markAsAllocated(glassesSlot: Int, resource: UIResource, updateOnly: Boolean = false) {
        cache[glassesSlot].markAllocated()
        if (updateOnly) return

        val resourceSlot = resource.res2glassesSlot(resource.resourceSlotNumber)
        // A slot taken from another resource leaves that resource unmapped.
        val evicted = allocatedGlasses2ResSlots[glassesSlot]
        if (evicted != INVALID_SLOT) allocatedRes2GlassesSlots[evicted] = INVALID_SLOT
        allocatedRes2GlassesSlots[resourceSlot] = glassesSlot
        allocatedGlasses2ResSlots[glassesSlot] = resourceSlot

        os.logger?.debug(TAG, "Allocating $type Slot: G:$glassesSlot <- R:$resourceSlot | $resource")
    }

    /**
     * Drops both directions of the mapping but leaves the CacheState valid, so a later allocation
     * can find the same CRC in pass 1 and reuse the slot.
     */
    fun releaseGlassesSlot(resource: UIResource) {
        val resourceSlot = resource.res2glassesSlot(resource.resourceSlotNumber)
        if (allocatedRes2GlassesSlots[resourceSlot] != INVALID_SLOT) {
            val gs = allocatedRes2GlassesSlots[resourceSlot]
            allocatedGlasses2ResSlots[gs] = INVALID_SLOT
            allocatedRes2GlassesSlots[resourceSlot] = INVALID_SLOT
        }
    }

    operator fun get(glassesSlot: Int): CacheState = cache[glassesSlot]
    fun size(): Int = cache.size

    private fun clearAllocations() {
        os.logger?.debug(TAG, "clearAllocations for $type")
        cache.indices.forEach {
            allocatedRes2GlassesSlots[it] = INVALID_SLOT
            allocatedGlasses2ResSlots[it] = INVALID_SLOT
        }
    }

    /**
     * Forgets the cached data, all mappings and that the glasses reported the cache, but leaves
     * allocation times as they are.
     */
    fun clear() {
        cacheReady = false
        cache.indices.forEach {
            cache[it].isSlotValid = false
            cache[it].crc = NO_CRC
            // An upload pending or failed on the old link must not hold back the next one.
            cache[it].markUploadPending(NO_CRC)
        }
        clearAllocations()
    }

    fun isReady() = cacheReady
    fun setReady() {
        cacheReady = true
    }
}
