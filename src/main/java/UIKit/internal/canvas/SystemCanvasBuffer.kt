/*
 * Extends the canvas command buffer with system commands: device enable and brightness, system and
 * cache info requests, tick rate, a chunked handshake and OTA firmware upload. Each request builds
 * a queue.Command, appends its bytes, pushes it and returns whether the push was accepted. A frame
 * is bracketed by startFrame and endFrame. endFrame hands the current queue to a
 * SystemCanvasFrameBuffer and starts a fresh CommandQue; that frame buffer reports its send state
 * back through handled. OTA progress lives in otaInfo: startOta stores the image, each
 * uploadOtaSection call queues one section and advances the counter, and reUploadLastOtaSection
 * rewinds to the saved section.
 */
package UIKit.internal.canvas

import UIKit.app.CanvasBuffer
import UIKit.app.EvsApp
import UIKit.app.SDK
import UIKit.app.global.MTU_SIZE_TO_SEND
import UIKit.app.global.currentSysRenderId
import UIKit.app.global.glassesBrightness
import UIKit.app.global.lastSentFrameRenderId
import UIKit.app.global.os
import UIKit.app.global.sdkInstance
import UIKit.app.tech.DeviceType
import UIKit.app.tech.OtaMetaData
import UIKit.interfaces.IEvsDataProvider
import UIKit.internal.CommandQue
import UIKit.internal.helpers.OpCode
import UIKit.internal.helpers.OtaKind
import UIKit.internal.helpers.OtaType
import UIKit.internal.helpers.ScreenMode
import UIKit.internal.helpers.SlotType
import UIKit.internal.helpers.SystemInfoType
import UIKit.internal.services.OtaService
import kotlin.experimental.or

@ExperimentalUnsignedTypes
open class SystemCanvasBuffer : CanvasBuffer() {
    /**
     * Tracks one OTA image: its bytes, how many have been queued so far, and the current and
     * previous section indexes, so that a section can be sent again.
     */
    internal class CanvasOtaInfo {
        var otaData = byteArrayOf()
        var otaMetaData: OtaMetaData? = null
        var otaKind: OtaKind? = null
        /**
         * Snapshot of otaTotalBuffered taken at the start of each section; reUploadLastOtaSection
         * restores it.
         */
        var otaPrevTotalBuffered = 0;
        var otaTotalBuffered = 0
        var otaPrevSection: Byte = 0
        var otaCurrentSection: Byte = 0
        /**
         * Fraction queued, from 0.0 to 1.0. An empty image gives 0.0 rather than dividing by zero;
         * 32768 of 65536 bytes gives 0.5.
         */
        fun sentPercent() = when (otaData.size) {
            0 -> 0.0
            else -> otaTotalBuffered.toDouble() / otaData.size
        }
    }
    /**
     * Whether it is set is passed to each frame buffer made in endFrame, and it is called from
     * handled for every state.
     */
    private var handledListener: ((IEvsDataProvider.ProviderState) -> Unit)? = null


    internal val otaInfo = CanvasOtaInfo()
    internal var shouldCompress: Boolean = false
    internal var name ="SystemCanvasBuffer"

    private var startTimestampMs = 0L

    /**
     * A zero timestamp turns off the deadline check in endFrame.
     */
    internal fun startFrame(timestampMs: Long = 0) {
        queue.clear()
        hasCopyCommand = false
        startTimestampMs = timestampMs
    }

    internal fun endFrame(deadlineMs: Long = 0): IEvsDataProvider {
        // When the frame took longer than the deadline, its commands are discarded but an empty
        // frame is still returned; clear() also forgets the colour and pen sent in it, so the next
        // frame sends them again.
        if (startTimestampMs != 0L) {
            if (deadlineMs > 0) {
                // For example, with a start of 1000 ms, a current time of 1040 ms and a deadline
                // of 33 ms, dt is 40 and the frame is cleared.
                val dt = os.resources.timestampMs() - startTimestampMs
                if (dt > deadlineMs) {
                    clear()

                    if (SDK.PROFILE_FPS) {
                        os.logger?.error("FPS", "endFrame skip dt=$dt deadline=$deadlineMs")
                    }
                }
            }
        }

        // The frame buffer takes the current queue and a new one replaces it, so commands queued
        // after endFrame go to the next frame and leave the returned one unchanged.
        val res = SystemCanvasFrameBuffer(this, handledListener != null, queue)
        queue = CommandQue()
        return res
    }

    override fun toString(): String = "$name|sz=${queue.dataSize}|len=${queue.commandsSize}"

    /**
     * Only a Sent frame that held a copy command records currentSysRenderId as the last sent
     * frame; the listener is told of every state.
     */
    fun handled(state: IEvsDataProvider.ProviderState) {
        if (hasCopyCommand && state == IEvsDataProvider.ProviderState.Sent) {
            lastSentFrameRenderId = currentSysRenderId

            if (SDK.EXTENDED_LOGS) {
                os.logger?.debug(
                    "DTR",
                    "handled -> lastSentFrameRenderId LS:$lastSentFrameRenderId FID:${lastSentFrameRenderId}}"
                )
            }

        }
        handledListener?.invoke(state)
    }

    fun setHandledListener(listener: ((IEvsDataProvider.ProviderState) -> Unit)?) {
        handledListener = listener
    }

    /**
     * Every enable command carries three bytes after the opcode: the device, the enable code, and
     * an extra byte whose meaning depends on the device and code.
     */
    private fun enableDeviceInternal(device: DeviceType, enableCode: Byte, additionalData: Byte = 0): Boolean {
        val c = queue.Command(OpCode.enableDevice.rawValue)
        c.add(device.rawValue)
        c.add(enableCode)
        c.add(additionalData)
        return c.push()
    }
    @Suppress("RedundantVisibilityModifier")
    public fun enableDevice(device: DeviceType, enable: Boolean, inertialSensorRateHz: Byte = 0): Boolean {
        return enableDeviceInternal(device, if (enable) 0x1 else 0x0, inertialSensorRateHz)
    }
    public fun enableDeviceEx(device: DeviceType, enable: Byte, param: Byte = 0): Boolean {
        return enableDeviceInternal(device, enable, param)
    }

    @Suppress("RedundantVisibilityModifier")
    public fun setScreenMode(mode: ScreenMode): Boolean {
        // The brightness is converted to the glasses scale and sent with the on/off code, so
        // turning the display on also applies the current brightness. The cast throws if
        // sdkInstance is not an EvsApp.
        val scaledBrightness = (sdkInstance as EvsApp).displayService.brightnessLinearToGlasses(glassesBrightness)
        return enableDeviceInternal(DeviceType.display, if (mode == ScreenMode.displayOff) 0x0 else 0x1, scaledBrightness.toByte())
    }
    @Suppress("RedundantVisibilityModifier")
    public fun shutdown(): Boolean {
        // A shutdown is requested by disabling the glasses device.
        return enableDevice(DeviceType.glasses, false, 0)
    }

    public fun setBrightness(value: Short): Boolean {
        // Only 0 to 255 fits the single byte that is sent; other values are refused without
        // queuing anything. Enable code 2 on the display sets brightness alone.
        if ((value > 255) || (value < 0)) {
            return false;
        }
        return enableDeviceInternal(DeviceType.display, 0x2, value.toByte())
    }

    /**
     * The systemInfo requests differ only in the info-type byte that follows the opcode.
     */
    fun requestTinySystemInfo(): Boolean {
        val c = queue.Command(OpCode.systemInfo.rawValue)
        c.add(SystemInfoType.tiny_status.rawValue)
        return c.push()
    }

    fun requestSystemInfo(): Boolean {
        val c = queue.Command(OpCode.systemInfo.rawValue)
        c.add(SystemInfoType.status.rawValue)
        return c.push()
    }

    fun requestSensorsCalibrationData(): Boolean {
        val c = queue.Command(OpCode.systemInfo.rawValue)
        c.add(SystemInfoType.calib.rawValue)
        return c.push()
    }

    fun requestPowerInfo(): Boolean {
        val c = queue.Command(OpCode.systemInfo.rawValue)
        c.add(SystemInfoType.power.rawValue)
        return c.push()
    }

    @Suppress("unused")
    fun requestEtiInfo(): Boolean {
        val c = queue.Command(OpCode.systemInfo.rawValue)
        c.add(SystemInfoType.eti.rawValue)
        return c.push()
    }

    @Suppress("unused", "RedundantVisibilityModifier")
    public fun setTickRate(renderingRate: Short, bleConnectionInterval: Short): Boolean {
        val c = queue.Command(OpCode.setTickRate.rawValue)
        c.add(renderingRate)
        c.add(bleConnectionInterval)
        return c.push()
    }

    @Suppress("RedundantVisibilityModifier")
    internal open fun setSessionParams(dx: Float, dy: Float): Boolean {
        return false
    }

    internal fun requestCacheInfo(slotType: SlotType, slot: Byte): Boolean {
        val c = queue.Command(OpCode.cacheInfo.rawValue)
        c.add(slotType.rawValue)
        c.add(slot)
        return c.push()
    }

    /**
     * Setting bit 0x10 on the slot type turns the cache info request into a request to clear that
     * slot.
     */
    internal fun requestToClearCacheInfo(slotType: SlotType, slot: Byte): Boolean {
        val c = queue.Command(OpCode.cacheInfo.rawValue)
        c.add(slotType.rawValue or 0x10)
        c.add(slot)
        return c.push()
    }

    /**
     * Splits data into handshake commands, each carrying its offset, chunk length and total
     * length. With an MTU of 100, each chunk holds at most 89 bytes, so 200 bytes go out as chunks
     * of 89, 89 and 22.
     */
    internal fun auth(epocSecs: Int, data: ByteArray) {
        val maxPayloadSize = MTU_SIZE_TO_SEND - 11
        var totalBuffered = 0

        while (totalBuffered < data.size) {
            val remainingLength = data.size - totalBuffered
            val lengthNextChunk = remainingLength.coerceAtMost(maxPayloadSize)
            val c = queue.Command(OpCode.handshake.rawValue)
            c.add(epocSecs)
            c.add(totalBuffered.toUShort())
            c.add(lengthNextChunk.toUShort())
            c.add(data.size.toUShort())
            c.add(data, totalBuffered, totalBuffered + lengthNextChunk)
            c.push()
            totalBuffered += lengthNextChunk
        }
    }

    /**
     * clear() drops anything already queued, so the start command goes out alone. The size sent is
     * that of the image stored by startOta, so startOta must run first.
     */
    internal fun startStmOtaBurning(otaType: OtaType): Boolean {
        clear()
        val c = queue.Command(OpCode.otaStart.rawValue)
        c.add(OtaKind.STM.rawValue)
        c.add(otaType.rawValue)
        c.add(otaInfo.otaData.size)
        os.logger?.log("OTA", "STM $otaType Install OTA Will start with size: ${otaInfo.otaData.size}")
        return c.push()
    }

    /**
     * Works like the STM start, but targets Maxim and always uses the Color type.
     */
    internal fun startMaximOtaBurning(): Boolean {
        clear()
        val c = queue.Command(OpCode.otaStart.rawValue)
        c.add(OtaKind.MAXIM.rawValue)
        c.add(OtaType.Color.rawValue)
        c.add(otaInfo.otaData.size)
        os.logger?.log("OTA", "Maxim Install OTA Will start with size: ${otaInfo.otaData.size}")
        return c.push()
    }

    /**
     * Stores the image and resets progress to section 0 without queuing anything; the caller then
     * drives uploadOtaSection. It returns false when data is empty or the metadata is null, but
     * the fields stay set.
     */
    internal fun startOta(data: ByteArray, otaMeta: OtaMetaData, otaKind: OtaKind): Boolean {

        otaInfo.otaMetaData = otaMeta
        otaInfo.otaData = data
        otaInfo.otaKind = otaKind
        otaInfo.otaTotalBuffered = 0
        otaInfo.otaCurrentSection = 0

        if (otaInfo.otaData.isNotEmpty() && otaInfo.otaMetaData != null) {
            clear()
            return true
        }
        os.logger?.error("OTA", "Failed to start ota - data is empty " + otaInfo.otaMetaData)
        return false
    }

    /**
     * Rewinds the section and byte counters to the values saved at the start of the last
     * uploadOtaSection call, then queues that section again.
     */
    internal fun reUploadLastOtaSection(otaService: OtaService): Boolean {
        os.logger?.log("OTA", "reUploadLastOtaSection: ${otaInfo.otaPrevSection}")
        otaInfo.otaCurrentSection = otaInfo.otaPrevSection
        otaInfo.otaTotalBuffered = otaInfo.otaPrevTotalBuffered
        return uploadOtaSection(otaService)
    }

    /**
     * Queues the next OTA section (up to 16384 bytes) in MTU-sized chunks.
     */
    internal fun uploadOtaSection(otaService: OtaService): Boolean {
        clear()
        // Each chunk payload is MTU_SIZE_TO_SEND minus 8 minus 1; an MTU of 100 gives 91 bytes.
        val maxPayloadPreOverhead = 8
        val maxPayloadSize = (MTU_SIZE_TO_SEND - maxPayloadPreOverhead - 1);
        // The last section may be short. If OTA_SECTION_SIZE is 16384, a 40000-byte image gives a
        // third section of 40000 - 32768 = 7232 bytes.
        val sectionDataSize = OTA_SECTION_SIZE.coerceAtMost(otaInfo.otaData.size - otaInfo.otaTotalBuffered);
        val sectionOffset = OTA_SECTION_SIZE * otaInfo.otaCurrentSection

        var inSectionOffset = 0

        // These are saved before buffering so that reUploadLastOtaSection can restart this
        // section.
        otaInfo.otaPrevSection = otaInfo.otaCurrentSection
        otaInfo.otaPrevTotalBuffered = otaInfo.otaTotalBuffered
        os.logger?.debug("OTA", "----------------------------------------------------------")
        os.logger?.debug("OTA", "selected sectionDataSize: $sectionDataSize [MAX:16384]")
        os.logger?.debug("OTA", "Buffering ota section number: ${otaInfo.otaCurrentSection} with size $sectionDataSize STARTED")
        os.logger?.debug("OTA", "offset:$sectionOffset total:${otaInfo.otaTotalBuffered} of: ${otaInfo.otaData.size} [uploaded: ${(otaInfo.sentPercent() * 100.0).toInt()}%]")

        // Once every byte has been queued, the call queues nothing new and returns false, which
        // marks the end of the upload.
        if (otaInfo.otaTotalBuffered < otaInfo.otaData.size) {
            var cnt = 0
            while (inSectionOffset < sectionDataSize) {
                val remainingLength = sectionDataSize - inSectionOffset
                val length = remainingLength.coerceAtMost(maxPayloadSize)
                // The data offset comes from the section index, so sections must be queued in
                // order with otaTotalBuffered kept in step.
                val secIdxStart = otaInfo.otaCurrentSection * OTA_SECTION_SIZE;

                val c = queue.Command(OpCode.otaUpload.rawValue)
                // Throws if startOta has not set a kind.
                c.add(otaInfo.otaKind!!.rawValue)
                c.add(otaInfo.otaCurrentSection)
                c.add(inSectionOffset.toUShort())
                c.add(sectionDataSize.toUShort())
                c.add(length.toUShort())
                c.add(otaInfo.otaData, secIdxStart + inSectionOffset, secIdxStart + inSectionOffset + length)
                // A refused push leaves the section partly counted; the saved previous values
                // still let reUploadLastOtaSection restart it.
                if (!c.push()) {
                    return false
                }
                inSectionOffset += length
                otaInfo.otaTotalBuffered += length
                otaService.reportProgress(otaInfo.sentPercent())

                os.logger?.debug("OTAEXTRA", "      ${++cnt}: LENGTH: $length [in section offset $inSectionOffset out of: $sectionDataSize]")
            }
            os.logger?.debug("OTA", "Buffering ota section number: ${otaInfo.otaCurrentSection} with size $sectionDataSize offset:$sectionOffset total:${otaInfo.otaTotalBuffered} COMPLETED")
            os.logger?.log("OTA", "[${(otaInfo.sentPercent() * 100).toInt()}%] total ota data: ${otaInfo.otaTotalBuffered} out of ${otaInfo.otaData.size} ")
            // The counter advances only after the whole section has been queued.
            ++otaInfo.otaCurrentSection

            return true
        }
        return false
    }
}
