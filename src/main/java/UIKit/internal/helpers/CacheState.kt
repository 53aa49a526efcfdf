/*
 * Tracks whether a cached slot holds data with a given CRC across an upload cycle.
 * markUploadPending stores the CRC being sent, markUploading stamps the start time, and makeValid
 * or makeFailed ends the attempt, moving that CRC into crc or failCrc.
 */
package UIKit.internal.helpers

import UIKit.app.global.os

class CacheState(
    var isSlotValid: Boolean,
    var crc: Int,
    var uploadingCrc: Int = 0) {

    var uploadStartTsMs: Long = 0
        private set
    var failCrc: Int = 0
        private set
    var allocationTsMs: Long = 0
        private set

    fun makeValid() {
        crc = uploadingCrc
        uploadingCrc = 0
        isSlotValid = true
        uploadStartTsMs = 0
        failCrc = 0
    }

    fun makeFailed(keepGlassesInfo: Boolean) {
        // With keepGlassesInfo true, the earlier valid CRC stays usable despite the failed upload.
        if (!keepGlassesInfo) {
            crc = 0
            isSlotValid = false
        }
        failCrc = uploadingCrc
        uploadingCrc = 0
        uploadStartTsMs = 0
    }

    fun markUploadPending(resourceDataCrc32: Int) {
        uploadingCrc = resourceDataCrc32
        uploadStartTsMs = 0
        failCrc = 0
    }

    fun markUploading() {
        uploadStartTsMs = os.resources.timestampMs()
    }

    fun markAllocated() {
        allocationTsMs = os.resources.timestampMs()
    }

    fun resetFailed() {
        failCrc = 0
    }

    /**
     * Only a stored valid CRC counts; a pending uploadingCrc never matches.
     */
    fun isValid(crc: Int): Boolean = isSlotValid && this.crc == crc
}
