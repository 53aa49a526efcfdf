/*
 * Screen resources are gathered, given slots in the image or font cache, and then sent one at a
 * time over repeated calls to resourceUploadStart, which works like a pump driven by a timestamp.
 * The device callbacks onCacheStatus, onCacheResult and onCacheReady update the slot entries in
 * those two caches. The methods share one FIFO queue, a single in-flight upload and the
 * isDuringBatchUpload flag. requestResourcesUpload puts batches at the front of the queue and sets
 * the flag. resourceUploadStart appends at the back and ends the batch once the queue and the
 * in-flight slot are both empty.
 */
package UIKit.internal.helpers

import UIKit.app.Screen
import UIKit.app.global.os
import UIKit.app.resources.ImgSrc
import UIKit.app.resources.UIResource
import UIKit.widgets.UIResourceElement

/**
 * Queues screen resources (images and fonts) for upload to the glasses cache slots
 * and tracks the progress of the current upload.
 */
class ResourceUploadManager(){
    private val TAG : String = this::class.java.simpleName

    /**
     * Both caches are read by slot number, so device callbacks with an index outside size() are
     * dropped.
     */
    internal val imagesCache : ImagesCache = ImagesCache()
    internal val fontsCache : FontsCache = FontsCache()

    /**
     * Data class equality compares both res and screen, so the queue's contains check matches only
     * the same resource for the same screen.
     */
    private data class ResourceScreenPair(val res : UIResource, val screen : Screen)
    private val resourcesToUpload : ArrayDeque<ResourceScreenPair> = ArrayDeque()
    private var resourceUploading : ResourceScreenPair? = null
    /**
     * These are scratch sets reused by resourceUploadStart and emptied at the end of each use; the
     * sets also collapse a resource listed twice into one entry.
     */
    private val images : HashSet<UIResource> = HashSet(8)
    private val fonts : HashSet<UIResource> = HashSet(8)

    /**
     * Handles the device's verdict on a slot upload: the slot is made valid on success and marked
     * failed otherwise; a SlotType other than image or font returns at once.
     */
    fun onCacheResult(slotType : SlotType, slotNumber : Int, valid : Boolean){
        val cacheMap = if(slotType == SlotType.image) imagesCache else {
            if(slotType == SlotType.font) fontsCache else return
        }
        if(slotNumber < 0 || slotNumber >= cacheMap.size()){
            // slot out of range, ignored
        } else {
            val s = cacheMap[slotNumber]
            if(valid){
                os.logger?.log(TAG,"Slot $slotNumber loaded OK")
                // An uploadingCrc of 0 is logged as an unrequested load, but the slot is still
                // made valid.
                if(s.uploadingCrc == 0) {
                    os.logger?.error(TAG, "Slot $slotNumber loaded OK BUT NO UPLOAD WAS REQUESTED")
                }
                s.makeValid()
            } else {
                os.logger?.error(TAG,"failed to load Slot $slotNumber")
                s.makeFailed(true)
            }
        }
    }

    /**
     * A crc of 0 marks the slot invalid; any nonzero crc marks it valid and stores it, e.g. crc=0
     * gives isSlotValid=false.
     */
    fun onCacheStatus(slotType : SlotType, slotNumber : Int, crc : Int){
        val cacheMap = if(slotType == SlotType.image) imagesCache else {
            if(slotType == SlotType.font) fontsCache else return
        }
        if(slotNumber < 0 || slotNumber >= cacheMap.size()){
            // slot out of range, ignored
        } else {
            val c = cacheMap[slotNumber]
            c.isSlotValid = crc != 0
            c.crc = crc
        }
    }
    fun onCacheReady(slotType : SlotType){
        val cacheMap = if(slotType == SlotType.image){
            imagesCache
        } else if(slotType == SlotType.font) {
            fontsCache
        } else {
            return
        }
        cacheMap.setReady()
    }

    /**
     * Only the slot caches are reset; the upload queue and the in-flight upload are left as they
     * are.
     */
    fun clear(){
        os.logger?.warning(TAG,"clear")
        imagesCache.clear()
        fontsCache.clear()
    }

    fun isReady(): Boolean {
        return imagesCache.isReady() && fontsCache.isReady();
    }
    /**
     * True while anything is queued or in flight.
     */
    fun hasResourcesToUpload() : Boolean {
        return resourcesToUpload.size > 0 || resourceUploading != null
    }

    //return TRUE if upload is ended
    fun resourceUploadStart(screen : Screen, screenResources : ArrayList<UIResourceElement>, timestampMs : Long) : Boolean{
        // Scan phase: a resource is collected only if it is not already on the glasses, is not the
        // in-flight one, is configured, has loaded data, has not failed and is not already queued
        // for this screen; loadResource runs before these checks.
        val size = screenResources.size
        repeat(size){ index->
            val res = screenResources[index].getUIResource()
            if(res != null){
                if(!res.wasUploadedToGlasses()){
                    res.loadResource()
                    if(resourceUploading?.res == res) {
                        //NOP
                    } else {
                        if (!res.wasConfigured() || !res.wasDataLoaded() || res.failedToUpload()) {
                            //NOP
                        } else {
                            if (!resourcesToUpload.contains(ResourceScreenPair(res, screen))) {
                                // Any resource that is not an ImgSrc goes to the font cache.
                                if(res is ImgSrc) {
                                    images.add(res)
                                } else {
                                    fonts.add(res)
                                }
                            } else {
                                //NOP
                            }
                        }
                    }
                } else {
                    //NOP do nothing if res is already uploaded
                }
            }
        }
        if(images.size > 0) {
            // Slots are allocated for the whole set first, then only resources whose
            // updateGlassesSlot returns true are queued.
            imagesCache.allocateGlassesSlots(images)

            images.forEach { res ->
                if (res.updateGlassesSlot()) {
                    resourcesToUpload.addLast(ResourceScreenPair(res, screen))
                } else {
                    //NOP
                }
            }
            images.clear()
        }
        if(fonts.size > 0) {
            fontsCache.allocateGlassesSlots(fonts)

            fonts.forEach { res ->
                if (res.updateGlassesSlot()) {
                    resourcesToUpload.addLast(ResourceScreenPair(res, screen))
                } else {
                    //NOP
                }
            }
            fonts.clear()
        }
        //handle upload here
        resourceUploading?.let { ru->
            val onGlasses = ru.res.handleResourceUpload(timestampMs, ru.screen)
            val failed = ru.res.failedToUpload()
            if(failed || onGlasses){
                os.logger?.log(TAG,"UPLOAD | onGlasses=$onGlasses | failed=$failed | Resource=$ru")
                if(failed) os.logger?.error(TAG,"RES UPLOAD: upload fail3: ${ru.res.failedReason()}")
                // A throwing screen callback is only logged, so the manager still clears
                // resourceUploading and keeps pumping.
                try {
                    if(ru.screen.wasCreated()) ru.screen.reportResourceUploadResult(ru.res)
                } catch (ex: Exception) {
                    os.logger?.error(TAG,
                        "Exception: ${ex.stackTraceToString()}"
                    )
                }
                resourceUploading = null
            }
        }
        // A new upload starts only when nothing is in flight, so an upload that finished above
        // lets the next queued one begin in this same call.
        resourceUploading ?: run {
            if (resourcesToUpload.size > 0) {
                val res = resourcesToUpload.removeFirst()
                os.logger?.log(TAG,"start handling $res")
                // The first step can finish at once; then the result is reported and nothing is
                // kept in flight, so at most one resource is dequeued per call.
                val onGlasses = res.res.handleResourceUpload(timestampMs, res.screen)
                if (res.res.failedToUpload() || onGlasses) {
                    if(!onGlasses) os.logger?.error(TAG,"RES UPLOAD: upload fail2: ${res.res.failedReason()}")
                    try {
                        if(res.screen.wasCreated()) res.screen.reportResourceUploadResult(res.res)
                    } catch (ex: Exception) {
                        os.logger?.error(TAG,"Exception: ${ex.stackTraceToString()}")
                    }
                } else {
                    resourceUploading = res
                }
            }
        }
        // True is returned only during a batch, once the queue and the in-flight slot are both
        // empty; outside a batch this always returns false.
        if(isDuringBatchUpload){
            //check if we can stop
            if(!hasResourcesToUpload()) {
                os.logger?.log(TAG,"RES UPLOAD: ***** all uploaded")
                isDuringBatchUpload = false
                try {
                    // The end of the batch is reported to the screen passed to this call, not to
                    // the screens stored in the queued pairs.
                    screen.reportResourcesUploadEnd()
                } catch (ex: Exception) {
                    os.logger?.error(TAG,"Exception: ${ex.stackTraceToString()}")
                }
                return true
            }
        }
        return false
    }

    fun resourceUploadCancel(reportFailed : Boolean = false){
        os.logger?.log(TAG,"resourceUploadCancel")
        // The in-flight upload is dropped without reporting a result to its screen, unless
        // reportFailed: then it and the queued ones are reported failed on the connection that
        // ended, so the screen may call retryUpload and the next connection is free to send them.
        if(reportFailed) (listOfNotNull(resourceUploading) + resourcesToUpload).forEach { ru ->
            ru.res.markAsFailed("Connection lost during upload")
            try {
                if(ru.screen.wasCreated()) ru.screen.reportResourceUploadResult(ru.res)
            } catch (ex: Exception) {
                os.logger?.error(TAG,"Exception: ${ex.stackTraceToString()}")
            }
        }
        // The queue, in-flight upload and batch flag are reset whether or not reportFailed is set;
        // the slot caches stay untouched.
        resourcesToUpload.clear()
        resourceUploading = null
        isDuringBatchUpload = false
    }

    /**
     * Set only by requestResourcesUpload; cleared when the pump drains or on cancel.
     */
    var isDuringBatchUpload : Boolean = false
        private set

    //return FALSE if the upload queue is already too full
    fun requestResourcesUpload(screen : Screen, resources : List<UIResource>) : Boolean{
        os.logger?.log(TAG,"requestResourcesUpload: size=${resources.size}")
        // Only the current queue length is checked: at 64 entries a batch of any size is still
        // accepted, and at 65 or more it is refused.
        if(resourcesToUpload.size > 64) {
            os.logger?.error(TAG,"requestResourcesUpload: resourcesToUpload=${resourcesToUpload.size}")
            return false
        }
        // These local sets shadow the fields of the same names.
        val images = HashSet<UIResource>()
        val fonts = HashSet<UIResource>()

        val size = resources.size
        repeat(size){index->
            val r = resources[index]
            // Data is loaded before slot allocation so that wasDataLoaded is known below.
            r.loadResource()
            if(r is ImgSrc) {
                images.add(r)
            } else {
                fonts.add(r)
            }
        }
        if(images.isNotEmpty()){
            imagesCache.allocateGlassesSlots(images)
        }
        if(fonts.isNotEmpty()){
            fontsCache.allocateGlassesSlots(fonts)
        }

        os.logger?.log(TAG,"requestResourcesUpload images:${images.size}, fonts: ${fonts.size}")
        // Each resource is either reported to the screen now or queued.
        resources.forEach { res ->
            if (!res.wasConfigured() || res.failedToUpload()) {
                try {
                    screen.reportResourceUploadResult(res)
                } catch (ex: java.lang.Exception) {
                    ex.stackTraceToString()?.let { os.logger?.error("Exception", it) }
                }
            } else {
                val slotValid = res.updateGlassesSlot()
                val wasLoaded = res.wasDataLoaded()
                // A resource already on the glasses is reported without being marked failed.
                if(!wasLoaded || !slotValid || res.wasUploadedToGlasses()){
                    // can't load resource data, no slot or already on glasses: report the result to the screen
                    if(!wasLoaded){
                        res.markAsFailed("can't load resource data")
                    } else if(!slotValid){
                        res.markAsFailed("no slot")
                    }
                    try {
                        screen.reportResourceUploadResult(res)
                    } catch (ex: java.lang.Exception) {
                        ex.stackTraceToString()?.let { os.logger?.error("Exception", it) }
                    }
                } else {
                    // addFirst puts the batch ahead of earlier entries but reverses its order: for
                    // resources [A, B] the queue front becomes B, A.
                    resourcesToUpload.addFirst(ResourceScreenPair(res, screen))
                }
            }
        }
        // The flag is set even if every resource was reported at once; the next
        // resourceUploadStart then finds nothing pending, calls reportResourcesUploadEnd and
        // returns true.
        isDuringBatchUpload = true
        return true
    }
}
