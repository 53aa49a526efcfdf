package UIKit.app.resources

import UIKit.app.EvsApp
import UIKit.app.Screen
import UIKit.app.data.FontType
import UIKit.app.data.ImageType
import UIKit.app.global.READY
import UIKit.app.global.connectionId
import UIKit.app.global.os
import UIKit.app.global.sdkInstance
import UIKit.interfaces.IEvsDataProvider.ProviderState
import UIKit.interfaces.SendPriority
import UIKit.internal.canvas.SystemCanvasBuffer
import UIKit.internal.helpers.CRC
import UIKit.internal.helpers.CacheState
import UIKit.internal.helpers.FontSlot
import UIKit.internal.helpers.ImageSlot
import UIKit.internal.helpers.ResourcesCache
import UIKit.internal.helpers.SlotType

abstract class UIResource(private val slotType: SlotType){
    private val TAG = "UIResource"
    private val UPLOADING_TIMEOUT_MS = 4500
    private val MAX_FAIL_ATTEMPTS = 1
    protected lateinit var cacheMap: ResourcesCache

    private var failedToLoadConnectionId: Int = -1
    private var resourceBinData: ByteArray? = null
    private var resourceType: Int = -1
    private var failCount = 0

    protected var cacheSlot: CacheState = CacheState(false, 0, 0)
    // 255 marks an invalid slot
    internal var resourceGlassesSlotNumber: Int = 255
        private set
    internal var resourceSlotNumber: Int = 255
        private set
    private var failReason = ""
    internal var resourceDataCrc32: Int = 0
        private set

    init {
        if (slotType == SlotType.image) {
            cacheMap = (sdkInstance as EvsApp).uploadManager.imagesCache
        } else if (slotType == SlotType.font) {
            cacheMap = (sdkInstance as EvsApp).uploadManager.fontsCache
        }
    }

    fun wasDataLoaded():Boolean{
        return resourceBinData != null
    }

    abstract val resourceName: String

    /**
     * Can override if want a different default behaviour
     */
    open fun wasUploadedToGlasses(): Boolean{
        // A slot of 255 or a failure recorded for the current connection always reports not
        // uploaded, whatever the cache holds; a new connectionId clears the failure implicitly.
        return if (resourceGlassesSlotNumber != 255 && failedToLoadConnectionId != connectionId){
            cacheSlot.isValid(resourceDataCrc32)
        }else{
            false
        }
    }

    open fun failedToUpload(): Boolean{
        // The failure is bound to the connection it happened on, so reconnecting lets the resource
        // be tried again without an explicit retry.
        return failedToLoadConnectionId == connectionId
    }
    fun failedReason():String {
        return failReason
    }

    abstract fun loadResource(): Boolean

    abstract fun wasConfigured(): Boolean

    /**
     * Maximum allowed size for resource data
     */
    abstract val maxSizeBytes: Int

    /**
     * retry loading to glasses assuming data upload conditions already changed
     */
    fun retryUpload(screen: Screen) {
        os.logger?.log(TAG, "retryUpload")
        retryUploadInternal(true, screen)
    }

    /**
     * Handle UI resource upload (image or font as defined by concrete class)
     * @return TRUE if resource is already uploaded to glasses
     */
    internal open fun handleResourceUpload(timestampMs: Long, screen: Screen): Boolean {
        if (!wasConfigured() || failedToUpload()) {
            // either failed or not needed at all
            return false;
        }

        if (wasUploadedToGlasses()) {
            return true // data is valid and loaded to glasses
        }

        // need to load data for uploading to glasses
        // and also for CRC check to verify if resource is up to date
        if (!loadResource()) {
            // failed to load data
            markAsFailed("Load resource binary failed: ${resourceType}")
            return false
        }

        if (getResourceDataSize() > maxSizeBytes) {
            // TOO large resource for glasses
            markAsFailed("Upload failed $slotType: G:$resourceGlassesSlotNumber, R:$resourceSlotNumber: Too large ${getResourceDataSize()} Bytes of $maxSizeBytes Allowed")
            return false
        }

        // Update / validate glasses resource slot
        if (!updateGlassesSlot()) {
            markAsFailed("Failed to update glasses slot ${resourceType} ${resourceSlotNumber}")
            return false
        }

        // failCrc equal to the current CRC means this same data already failed on this slot, so it
        // is failed again here instead of being resent in a loop.
        if (cacheSlot.failCrc == resourceDataCrc32) {
            // We failed TO upload data earlier
            markAsFailed("Failed to upload crc: $resourceDataCrc32",cacheSlot,true,screen)
            return false
        }

        // A matching uploadingCrc means an upload of this exact data is already in flight, so a
        // second request is not queued; only the timeout below can end the wait without an ACK.
        if (cacheSlot.uploadingCrc == resourceDataCrc32) {
            // Wait completion...
            if (cacheSlot.uploadStartTsMs > 0){
                val diffUpload = timestampMs - cacheSlot.uploadStartTsMs

                // Example: start at 10000 ms and a frame at 14600 ms gives 4600 > 4500, so the
                // upload counts as failed and one retry may follow.
                if (diffUpload > UPLOADING_TIMEOUT_MS){
                    markAsFailed("Uploading timeout for slot $slotType: G:$resourceGlassesSlotNumber, R:$resourceSlotNumber:, crc: $resourceDataCrc32", cacheSlot, true, screen)
                    return false
                }
                else{
                    os.logger?.log(TAG, "Sent, waiting for send results: dt = ${diffUpload} | $slotType: G:$resourceGlassesSlotNumber | R:$resourceSlotNumber: | crc: $resourceDataCrc32")
                }
            }
            else{
                os.logger?.debug(TAG, "Waiting for Send ACK: $slotType: G:$resourceGlassesSlotNumber, R:$resourceSlotNumber:, crc: $resourceDataCrc32")
            }
        } else {
            // Start upload request
            os.logger?.log(TAG, "Upload request: slot ${slotType}:${resourceGlassesSlotNumber}, crc: $resourceDataCrc32")

            // The slot is marked pending before the send is queued, so the next frame takes the
            // waiting branch above even if the ACK arrives late or never. Without READY nothing
            // is queued, so the slot is left as it is and a later frame asks again.
            if (READY) cacheSlot.markUploadPending(resourceDataCrc32)
            when(slotType) {
                SlotType.image -> {
                    uploadImage(
                        slot = ImageSlot(resourceGlassesSlotNumber),
                        imageData = resourceBinData!!,
                        resourceDataCrc32 = resourceDataCrc32,
                        imageType = ImageType(resourceType),
                        screen = screen
                    )
                }
                SlotType.font -> {
                    uploadFont(
                        slot = FontSlot(resourceGlassesSlotNumber),
                        fontData = resourceBinData!!,
                        resourceDataCrc32 = resourceDataCrc32,
                        fontType = FontType(resourceType),
                        screen = screen
                    )
                }
                else -> {}
            }
        }

        // Right after queuing an upload this is normally false, because the cache slot becomes
        // valid only once the send completes.
        return wasUploadedToGlasses()
    }

    /**
     * Returns the glasses slot allocated for this resource
     **/
    internal open fun getGlassesSlot(): Int {
        return resourceGlassesSlotNumber
    }

    /**
     * Correct resource slot mapping if something requires updated
     **/
    internal open fun res2glassesSlot(resourceSlot: Int) : Int{
        return resourceSlot
    }

    internal val resourceData: ByteArray?
        get() = resourceBinData

    private fun getResourceDataSize():Int {
        resourceBinData?.let {
            return it.size
        }
        return 0
    }

    protected fun setResourceData(
        data: ByteArray?,
        resourceType: Int,
        resourceSlotNumber: Int
    ) {
        this.resourceSlotNumber = resourceSlotNumber
        resourceBinData = data
        this.resourceType = resourceType

        // Empty and null data are treated alike: CRC 0 and no data, so wasDataLoaded() reports
        // false.
        if (resourceBinData == null || resourceBinData!!.size == 0) {
            resourceDataCrc32 = 0
            resourceBinData = null
            return
        }

        // Precalculate crc32
        val crc = CRC(CRC.Parameters.CRC32)
        resourceDataCrc32 = crc.calculateCRC(resourceBinData!!).toInt()

        // A zero CRC is also the "no data" value, so data hashing to zero is dropped; otherwise it
        // could not be told apart from an empty resource.
        if (resourceDataCrc32 == 0) {
            // It's impossible - some issue happen - preventing uploading data damaged
            resourceBinData = null
            resourceDataCrc32 = 0
            return
        }
    }

    internal fun retryUploadInternal(resetFailCount: Boolean, screen: Screen) {
        if (os.logger != null) {
            os.logger!!.warning(
                TAG,
                "retryUploadInternal resetFailCount=$resetFailCount"
            )
        }
        failReason = ""
        failedToLoadConnectionId = -1
        // Clears the slot's failed state so a resend of the same CRC is not refused by the failCrc
        // check.
        cacheSlot.resetFailed()

        if (resetFailCount) {
            failCount = 0
        }
        (sdkInstance as EvsApp).uploadManager.requestResourcesUpload(
            screen,
            listOf(this)
        )
    }

    internal fun markAsFailed(
        reason: String,
        cache: CacheState? = null,
        retryIfNeeded: Boolean = false,
        screen: Screen? = null
    ) {
        // failCount is reset only by retryUpload; with MAX_FAIL_ATTEMPTS = 1 the first retryable
        // failure retries once and the second is final.
        failCount++
        if (retryIfNeeded && failCount <= MAX_FAIL_ATTEMPTS && screen != null) {
            os.logger?.warning(TAG,"FAILED RESOURCE: retrying $failCount/$MAX_FAIL_ATTEMPTS $reason")
            // Retrying returns before the failure is recorded, so failedToUpload() stays false and
            // the resource is requested again. The slot's pending upload ends first, or the retry
            // would only wait on (or time out on) the upload that just failed.
            cache?.makeFailed(true)
            retryUploadInternal(false, screen)
            return
        }

        os.logger?.error(TAG, "FAILED RESOURCE: $reason")
        failReason = reason
        failedToLoadConnectionId = connectionId
        // Failures with no cache passed (load, size, slot errors and Skipped) leave the slot state
        // untouched and are bound only to the connection.
        cache?.makeFailed(true)
    }

    internal fun updateGlassesSlot(): Boolean {
        if (resourceSlotNumber == 255) {
            os.logger?.warning(TAG, "updateGlassesSlot: resourceSlotNumber==INVALID_SLOT")
            return false
        }

        // Subclasses may remap the resource slot before the glasses slot is looked up; the default
        // keeps it unchanged.
        val virtualSlotAfterCorrection = res2glassesSlot(resourceSlotNumber)

        resourceGlassesSlotNumber = cacheMap.getAllocatedGlassesSlot(virtualSlotAfterCorrection)
        if (resourceGlassesSlotNumber == 255) {
            os.logger?.warning(TAG, "updateGlassesSlot: resourceGlassesSlotNumber==INVALID_SLOT")
            return false
        }

        // cacheSlot must be refreshed after allocation, since the glasses slot can differ between
        // calls and the state checks read this object.
        cacheSlot = cacheMap[resourceGlassesSlotNumber]

        return true
    }

    private fun uploadFont(
        slot: FontSlot,
        fontData: ByteArray,
        resourceDataCrc32: Int,
        fontType: FontType,
        screen: Screen
    ) {
        // Without READY nothing is queued; the caller has then left the slot as it was.
        if (!READY) return
        os.logger?.log(TAG, "uploadFont sz=" + fontData.size)

        (sdkInstance as EvsApp).addToCanvasSendIfNeeded(
            SendPriority.High
        ) {
            it.loadFontInternal(
                slot, fontData,
                resourceDataCrc32,
                fontType
            )

            // The current field is passed rather than the parameter so the ACK is matched against
            // the CRC held when the command is built.
            SendHandler(it, this.resourceDataCrc32, slot.rawValue, screen)
        }
    }

    private fun uploadImage(
        slot: ImageSlot,
        imageData: ByteArray,
        resourceDataCrc32: Int,
        imageType: ImageType,
        screen: Screen
    ) {
        if (!READY) return
        os.logger?.log(TAG, "uploadImage sz=" + imageData.size)

        (sdkInstance as EvsApp).addToCanvasSendIfNeeded(
            SendPriority.High
        ) {
            it.loadImageInternal(
                slot,
                imageData,
                resourceDataCrc32,
                imageType
            )

            SendHandler(it, this.resourceDataCrc32, slot.rawValue, screen)
        }
    }

    /**
     * Listens for the send result of an upload command and updates the slot cache state
     */
    private inner class SendHandler(
        cmd: SystemCanvasBuffer,
        crc: Int,
        slot: Int,
        screen: Screen
    ) {
        init {
            cmd.setHandledListener { state: ProviderState ->
                if (!READY || crc != resourceDataCrc32 || slot != resourceGlassesSlotNumber) {
                    os.logger?.warning(TAG, "Provider ACK - not relevant")
                } else {
                    os.logger?.log(
                        TAG,
                        "Provider ACK [" + state + "] for G:" + slot + " | crc:" + resourceDataCrc32 + " | " + this
                    )
                    val cache = cacheMap.get(slot)
                    when (state) {
                        ProviderState.Sent -> cache.markUploading()
                        ProviderState.Skipped -> markAsFailed("Skipped")
                        // Only send failures are retryable; Skipped is marked failed right away.
                        ProviderState.Failed -> markAsFailed("Failed upload, Bluetooth error",cacheSlot,true,screen)
                        else -> os.logger?.log(TAG, "Provider ACK - not relevant ($state)")
                    }
                }
                // The listener removes itself after the first result, so each command updates the
                // cache once.
                cmd.setHandledListener(null)
            }
        }
    }
}
