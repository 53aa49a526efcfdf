/*
 * Runs a firmware update for connected glasses, from picking an update out of bundled metadata,
 * through uploading the firmware images, to confirming the install after the glasses reboot.
 * startOta checks the preconditions and sets installStage. onSystemTick then moves the stage
 * forward one step per tick until createBufferAndStartUpload sends the first section of a
 * SystemCanvasBuffer. Each onSectionUploadCompleted sends the next section. When a file is fully
 * uploaded, an install command for its processor is queued: the Maxim image is uploaded and
 * installed before the STM image. Connection callbacks and the next system status then compare the
 * reported firmware versions with versionBeingInstalled to decide success. Every flag, timer and
 * queue is shared by these callbacks and reset together by stopOtaInternal.
 */
package UIKit.internal.services

import UIKit.app.EvsApp
import UIKit.app.SDK
import UIKit.app.Screen
import UIKit.app.data.GlassesType
import UIKit.app.global.os
import UIKit.app.global.sdkInstance
import UIKit.app.global.READY
import UIKit.app.tech.OtaMetaData
import UIKit.app.tech.OtaVersion
import UIKit.app.tech.SystemStatus
import UIKit.interfaces.IEvsDataProvider
import UIKit.interfaces.SendPriority
import UIKit.internal.canvas.SystemCanvasBuffer
import UIKit.internal.canvas.createSystemCanvasBuffer
import UIKit.internal.helpers.GlassesErrorCode
import UIKit.internal.helpers.OpCode
import UIKit.internal.helpers.OtaKind
import UIKit.internal.helpers.OtaType
import UIKit.internal.ui.OtaScreen
import UIKit.services.IEvsOtaAvailableHandler
import UIKit.services.IEvsOtaEventsHandler
import UIKit.services.OtaErrorCode

import kotlin.math.round

/**
 * All update state lives in the instance fields below, and _otaStarted gates every entry point, so
 * one instance runs at most one update at a time.
 */
class OtaService() : BaseService(), IEvsOtaInternalService {

    // Device System info and OTA Versions
    private var availableOtaVersion: Int? = null

    // Ota Process
    private var didReportInstalling = false
    /**
     * Null means no send timeout is running. It is set when the buffer reports a frame as Sent and
     * cleared on each completed section, on each retry and on stop; failOnTimeout measures elapsed
     * time from it.
     */
    private var _timeoutStartMs: Long? = null
    private var uploadBuffer: SystemCanvasBuffer? = null
    private var otaScreen: OtaScreen? = null
    /**
     * -1 while idle. Set to the version of the file being uploaded, then compared with fw_version
     * and fw_version2 once the glasses report status after installing.
     */
    private var versionBeingInstalled = -1
    /**
     * Moves forward through the stages in InstallStage order. Each change is made by onSystemTick,
     * onSectionUploadCompleted, the glasses' install acknowledgement or a connection callback, and
     * stopOtaInternal returns it to none.
     */
    private var installStage = InstallStage.none

    /**
     * Time the Maxim install command was sent, restarted when the glasses reconnect mid-install.
     * checkMaximOtaProgress waits MAXIM_WAIT_INTERVAL_MS from it before sending the STM command.
     */
    private var burnMaximStartTs = 0L
    private var burnStStartTs = 0L

    /**
     * True from the moment all uploads finish until stop. It switches timeoutInterval to the
     * reconnect limit and makes a disconnection expected instead of fatal.
     */
    private var _waitingForInstall = false
    /**
     * Last progress value reported, in 5% steps. Starting at -1 means the first report of a run is
     * never suppressed as a duplicate.
     */
    private var _lastReportedProgress = -1

    /**
     * One deferred install action per uploaded file, in upload order. The first runs as soon as
     * all uploads finish; a second (STM) runs only through requestContinueWithStBurnCommand after
     * the Maxim wait.
     */
    private var _installCommandsQueue = ArrayList<() -> Unit>()
    private var _otaStarted = false

    /**
     * Both fields point to the same color metadata after setOtaToInstall. Each is nulled once its
     * file's upload completes, and createBufferAndStartUpload uses that to pick the next file.
     */
    private var _stmUpdateToInstall: OtaMetaData? = null
    private var _maximUpdateToInstall: OtaMetaData? = null

    /**
     * Consecutive failures for the current section. Reset on every completed section, so the retry
     * limit applies per section rather than per update.
     */
    private var _otaSequentialFailCount = 0
    /**
     * Nonzero while a section resend is pending; it holds the time of the failure so the resend
     * can be delayed.
     */
    private var _otaRetryRequestTs = 0L

    private var otaProcessHandler: IEvsOtaEventsHandler? = null
    private var otaAvailableHandler: IEvsOtaAvailableHandler? = null

    /**
     * The first handlers ever installed. restoreOtaDefaultHandlers returns to these after
     * temporary overrides.
     */
    private var firstOtaProcessHandler: IEvsOtaEventsHandler? = null
    private var firstOtaAvailableHandler: IEvsOtaAvailableHandler? = null

    /**
     * Number of files to upload in this run: 2 when both Maxim and STM metadata are set, giving
     * the "(1/2)" and "(2/2)" labels.
     */
    private var filesCnt = 0
    /**
     * Order matters: the search takes the first qualifying entry and gives the last index a
     * special pass.
     */
    private val otaListFromJson = ArrayList<OtaVersion>()
    private var pauseOtaAvailableNotifications = false

    /**
     * wait_for_render and pending each use up one system tick before uploading starts.
     * maximRequested becomes maximStarted when the glasses acknowledge, and stWaitOk marks the
     * wait for the post-reboot status.
     */
    enum class InstallStage {
        none, wait_for_render, pending, uploading, maximRequested, maximStarted, stRequested, stWaitOk
    }

    /**
     * Stopping the service drops a running update without calling onOtaFailed, because
     * stopOtaInternal is called directly rather than through reportOtaErrorAndStopOta.
     */
    override fun stop() {
        super.stop()
        restoreOtaDefaultHandlers()
        stopOtaInternal()
    }

    private companion object {
        private const val TAG = "OtaService"
        /**
         * Minimum time after the Maxim install command, or after a reconnect during it, before the
         * STM install command may be sent.
         */
        private const val MAXIM_WAIT_INTERVAL_MS = 7000
        private const val ST_WAIT_INTERVAL_MS = 2000
        /**
         * Limit used by failOnTimeout once uploads have finished and the glasses are expected to
         * reboot.
         */
        private const val AFTER_INSTALL_RECONNECT_TIMEOUT_MS = 30000
        /**
         * Compared with the fail count using ">", so a section aborts on its third failure. Trace:
         * first failure takes the count 0→1 and retries, the second takes it 1→2 and retries, the
         * third sees 2 > 1 and stops.
         */
        private const val FAIL_MAX_RETRIES = 1
    }

    /**
     * The list is cleared before loading, so it holds only the entries read at this start.
     */
    internal override fun start(options: HashSet<String>) {
        super.start(options)
        // load OTAs data (if any)
        otaListFromJson.clear()
        os.resources.loadOtasMetaData(otaListFromJson)
    }


    // Checking for available OTA
    override fun checkOtaState(systemStatus: SystemStatus) {


        if (!doesSdkSupportsOTA()) {
            return
        }

        // Returning while an update runs also stops searchOtasListToInstall from calling
        // setOtaToInstall, which would refuse anyway.
        if (isDuringOta()) {
            if (installStage == InstallStage.stWaitOk) {
                monitorOtaInstall(systemStatus) // report OTA success/failure
            }
            return // don't check OTAs while during Upgrade Process
        }

        if (otaListFromJson.size <= 0) {
            os.logger?.log(TAG, "no ota information")
            return
        }

        // Check if available
        if (searchOtasListToInstall(systemStatus, true)) {
            // Announces only when setOtaToInstall kept a valid color file. Handler exceptions are
            // logged so they cannot escape the status callback.
            _stmUpdateToInstall?.let { ota ->
                try {
                    onOtaAvailable(ota.version)
                } catch (e: Exception) {
                    os.logger?.error("Exception", e.stackTraceToString())
                }
            }
            return
        }
    }

    // Display upgrade result
    private fun monitorOtaInstall(systemStatus: SystemStatus) {
        os.logger?.debug(TAG, "monitor OTA install $installStage")
        if (isWaitingForInstall()) {
            // How to know if the upgrade was OK:
            if (isStProcessorUpgraded(systemStatus) && isMaximProcessorUpgraded(systemStatus)) {
                // (STM & Maxim)
                //---- Upgrade succeeded ----
                os.logger?.log(TAG, "monitorOtaInstall: upgraded OK")
                (sdkInstance as EvsApp).displayService.turnDisplayOnForce()
                try {
                    otaProcessHandler?.onOtaInstallCompleted()
                } catch (e: Exception) {
                    os.logger?.error("Exception", e.stackTraceToString())
                }
                stopOtaInternal()
            } else {
                // ---- Upgrade failed ----
                os.logger?.log(TAG, "monitorOtaInstall: wasn't upgraded OK")
                reportOtaErrorAndStopOta(
                    OtaErrorCode.InstallValidationError,
                    "Failed to install System update, please contact support"
                )
            }
        }
    }

    /**
     * The stage is set to stRequested before the command runs, so later ticks leave
     * checkMaximOtaProgress's Maxim branch and do not send the STM command twice.
     */
    private fun requestContinueWithStBurnCommand() {
        installStage = InstallStage.stRequested
        var installCommand = _installCommandsQueue.removeAt(0)
        installCommand()
    }

    private fun isSameVersion(systemStatus: SystemStatus): Boolean {
        (sdkInstance as EvsApp).systemStatusData?.let { current ->
            return systemStatus.fw_version2 == current.fw_version2
        }
        return false
    }

    private fun isStProcessorUpgraded(systemStatus: SystemStatus): Boolean {
        return systemStatus.fw_version == versionBeingInstalled
    }

    private fun isMaximProcessorUpgraded(systemStatus: SystemStatus): Boolean {
        // A negative second version counts as a match, so glasses that report no Maxim version are
        // judged on the STM version alone.
        if (systemStatus.fw_version2 < 0) {
            return true // no MAXIM version reported
        }
        return systemStatus.fw_version2 == versionBeingInstalled
    }

    // return embedded versions
    override fun embeddedOtaVersions(glasses: GlassesType): List<Int> {
        try {
            var retVal = ArrayList<Int>()
            if (!doesSdkSupportsOTA()) {
                return retVal
            }

            val metaDataList = ArrayList<OtaVersion>()
            os.resources.loadOtasMetaData(metaDataList)

            if (metaDataList.size <= 0) {
                os.logger?.log(TAG, "no ota information")
                return retVal
            }

            for (it in metaDataList) {
                // Get Version information
                if (glasses == GlassesType.color && it.color != null) {
                    if (it.color?.isValid == true) {
                        retVal.add(it.version)
                    }
                }
            }
            return retVal
        } catch (e: Exception) {
            os.logger?.error("Exception", e.stackTraceToString())
            return mutableListOf<Int>()

        }

    }


    /**
     * Walks entries in list order and returns true at the first formal, needed entry with valid
     * color metadata; only color glasses can match. Example with installed fw 110 and entries 112
     * (not required), 114 (required), 116 (last): 112 is skipped and 114 is chosen. With
     * prepareForInstall false, only availableOtaVersion is updated.
     */
    private fun searchOtasListToInstall(
        systemStatus: SystemStatus,
        prepareForInstall: Boolean
    ): Boolean {

        os.logger?.log(
            TAG,
            "- Check If Ota Is Needed: current installed version ${systemStatus.fw_version}-${systemStatus.fw_version2} | otas count: ${otaListFromJson.size}"
        )
        availableOtaVersion = null
        for ((idx, item) in otaListFromJson.withIndex()) {
            os.logger?.log(
                TAG,
                "Processing OTA info: version ${item.version} | required ${item.required} | formal ${item.formal}"
            )

            if (!item.formal) {
                os.logger?.debug(TAG, "skipping OTA ${item.version} - not formal")
                continue
            }
            // isLast uses the index in the full list, so if the last entry is not formal, no entry
            // gets the last-entry pass.
            if (!checkIfUpdateIsValid(systemStatus, item, idx == otaListFromJson.lastIndex)) {
                os.logger?.debug(TAG, "skipping OTA ${item.version}")
                continue
            }

            if (systemStatus.glassesType == GlassesType.color && item.color != null) {
                if (item.color?.isValid == true) {
                    availableOtaVersion = item.version
                    os.logger?.warning(
                        TAG,
                        "Available ota: v${systemStatus.fw_version} -> v${availableOtaVersion}"
                    )
                    if (prepareForInstall) {
                        setOtaToInstall(item)
                    }
                    return true
                }
            }
        }
        os.logger?.log(TAG, "No Available ota")
        return false
    }

    /**
     * An entry is needed only if it is strictly newer and either required or last in the list.
     * Example with fw 110: a non-required 112 that is not last is rejected; a last entry equal to
     * 110 is rejected because "<" is strict.
     */
    private fun checkIfUpdateIsValid(
        currSystemStatus: SystemStatus,
        newOtaVersion: OtaVersion,
        isLast: Boolean
    ): Boolean {
        val isOtaNeeded =
            currSystemStatus.fw_version < newOtaVersion.version && (newOtaVersion.required || isLast)
        os.logger?.debug(TAG, "checkIfUpdateIsValid: $isOtaNeeded: ${currSystemStatus.fw_version}->${newOtaVersion.version}")
        return isOtaNeeded
    }

    // OTA Upgrade process
    private fun startOta(): Boolean {
        if (_otaStarted) {
            os.logger?.warning(TAG, "ota already started")
            return false
        }

        if (!(sdkInstance as EvsApp).commService.isConnected()) {
            reportOtaErrorAndStopOta(
                OtaErrorCode.Disconnected,
                "Not Connected. Please connect your glasses"
            )
            return false
        }

        os.logger?.debug(TAG, "---------------------------------")
        if (!validateMetaData()) {
            reportOtaErrorAndStopOta(
                OtaErrorCode.BadMetadata,
                "Invalid system update data, please contact support"
            )
            return false
        }

        val compatError = validateCompat()
        if (compatError != null) {
            reportOtaErrorAndStopOta(
                OtaErrorCode.IncompatibleVersion,
                "$compatError, please contact support"
            )
            return false
        }

        if (!validateBatt()) {
            reportOtaErrorAndStopOta(OtaErrorCode.LowBattery, "Low battery. Please charge your glasses")
            return false
        }

        os.logger?.log(TAG, "Starting OTA Process")
        _otaStarted = true
        installStage = InstallStage.wait_for_render


        // Add OTA Screen to mark the process
        os.systemLogger?.logger("SYS")?.log("ota", "start")
        this.otaScreen = OtaScreen()
        (sdkInstance as EvsApp).screenService.addScreenInternal(this.otaScreen as Screen, true)
        (sdkInstance as EvsApp).displayService.turnDisplayOn()

        // Per-run counters are reset here because stopOtaInternal leaves _otaSequentialFailCount
        // untouched.
        _waitingForInstall = false
        _lastReportedProgress = -1
        _otaSequentialFailCount = 0
        _otaRetryRequestTs = 0L
        filesCnt = 0
        timeoutStop()

        if (_maximUpdateToInstall != null) {
            filesCnt++
        }
        if (_stmUpdateToInstall != null) {
            filesCnt++
        }
        // Both fields hold the same metadata after setOtaToInstall, so the STM version also labels
        // the first, Maxim, upload.
        if (filesCnt > 1) {
            this.otaScreen?.text?.setText("Uploading firmware v${_stmUpdateToInstall!!.version} (1/${filesCnt})")
        } else {
            this.otaScreen?.text?.setText("Uploading firmware v${_stmUpdateToInstall!!.version}")
        }
        this.otaScreen?.setProgress(0)

        try {
            otaProcessHandler?.onOtaStarted(filesCnt)
        } catch (e: Exception) {
            os.logger?.error("Exception", e.stackTraceToString())
        }
        return true

    }


    /**
     * Each threshold forbids going from at or above it to below it. The thresholds are checked
     * from highest down, and the first violation returns a message. Example: current 114 with
     * target 110 fails the first check; current 107 with target 104 fails the second; current 99
     * fails the last check whatever the target. Null means the update may proceed.
     */
    private fun validateCompat(): String? {
        // startOta calls this only after validateMetaData has seen systemStatusData as non-null.
        val currVer = (sdkInstance as EvsApp).systemStatusData!!.fw_version
        if (currVer >= 113 && _stmUpdateToInstall!!.version < 113) {
            os.logger?.error(TAG, "validateCompat failed, can't update from $currVer to ${_stmUpdateToInstall!!.version}")
            return "Can't downgrade from $currVer to ${_stmUpdateToInstall!!.version}"
        }
        if (currVer >= 106 && _stmUpdateToInstall!!.version < 106) {
            os.logger?.error(TAG, "validateCompat failed, can't update from $currVer to ${_stmUpdateToInstall!!.version}")
            return "Can't downgrade from $currVer to ${_stmUpdateToInstall!!.version}"
        }
        if (currVer >= 101 && _stmUpdateToInstall!!.version < 101) {
            os.logger?.error(TAG, "validateCompat failed, can't update from $currVer to ${_stmUpdateToInstall!!.version}")
            return "Can't downgrade from $currVer to ${_stmUpdateToInstall!!.version}"
        }
        if (currVer < 100) {
            os.logger?.error(TAG, "validateCompat failed, can't update from $currVer to ${_stmUpdateToInstall!!.version}")
            return "Can't update from $currVer to ${_stmUpdateToInstall!!.version}. version 100 must be installed first"
        }
        os.logger?.log(TAG, "validateCompat: $currVer->${_stmUpdateToInstall!!.version} PASSED ")
        return null
    }

    /**
     * Example: 25% always fails; 40% passes only with a charger connected; 60% passes either way.
     */
    private fun validateBatt(): Boolean {
        val batt = (sdkInstance as EvsApp).glasses().batteryPercentage()
        if (batt <= 30) {
            os.logger?.error(TAG, "ota failed - battery is $batt. Should be above 30")
            return false
        }
        val charger = (sdkInstance as EvsApp).glasses().isChargerConnected()
        if (batt <= 50 && !charger) {
            os.logger?.error(TAG, "ota failed - battery is $batt but charger is not connected")
            return false
        }
        return true
    }

    /**
     * Both pending files must be valid and of Color type. Without system status, the update is
     * refused so it can be retried later.
     */
    private fun validateMetaData(): Boolean {
        (sdkInstance as EvsApp).systemStatusData?.let { sysStatus ->
            os.logger?.log(TAG, _stmUpdateToInstall.toString())
            os.logger?.log(TAG, _maximUpdateToInstall.toString())

            if (_stmUpdateToInstall?.isValid == true && _maximUpdateToInstall?.isValid == true
                && _stmUpdateToInstall?.otaType == OtaType.Color && _maximUpdateToInstall?.otaType == OtaType.Color) {
                os.logger?.log(TAG, "color system, ota metadata validation ok")
                return true
            }
            os.logger?.error(TAG, "validateMetaData failed, system is color and files are not")
            return false
        }
        os.logger?.error(TAG, "validateMetaData failed, missing system info, try again later")
        return false
    }

    /**
     * Picks the Maxim file while it is still pending, otherwise the STM file. A color update
     * therefore calls this twice: from the pending tick, then again from onSectionUploadCompleted
     * once the Maxim upload ends. Only the first section is sent here; later sections are sent by
     * onSectionUploadCompleted.
     */
    private fun createBufferAndStartUpload() {
        var otaKind = OtaKind.STM
        var fileName: String? = null
        var otaMetaData: OtaMetaData? = null
        if (_maximUpdateToInstall != null) {
            fileName = _maximUpdateToInstall!!.fileNameMaxim
            otaKind = OtaKind.MAXIM
            otaMetaData = _maximUpdateToInstall
        } else if (_stmUpdateToInstall != null) {
            fileName = _stmUpdateToInstall!!.fileNameSt
            otaKind = OtaKind.STM
            otaMetaData = _stmUpdateToInstall
        }
        if (otaMetaData == null || fileName == null) {
            reportOtaErrorAndStopOta(OtaErrorCode.BadMetadata, "Missing System update data, please contact support")
            return
        }
        // The two force options override serial detection: the first keeps the default name and
        // the second always maps it through otaFileNameToSku. Without either, the name is mapped
        // only when the SKU reports a matching serial.
        if (options.contains("forceEvs")) {
            os.logger?.log(TAG, "forceEvs")
        } else if (options.contains("forceBmw")){
            fileName = (sdkInstance as EvsApp).sku!!.otaFileNameToSku("bmw", fileName)
            os.logger?.log(TAG, "forceBmw")
        } else if ((sdkInstance as EvsApp).sku?.isBmwSerial() == true) {
            fileName = (sdkInstance as EvsApp).sku!!.otaFileNameToSku("bmw", fileName)
        }

        try {
            // Set before loading, so monitorOtaInstall compares against the version of the last
            // file started. Both files share one metadata version in a color update.
            versionBeingInstalled = otaMetaData.version

            // Load OTA File
            val fw = os.resources.loadOtaData(fileName, otaMetaData.extensionType)
            if (fw != null && fw.isNotEmpty()) {
                os.logger?.log(TAG, "starting upload of file: $fileName")
                this.uploadBuffer = createSystemCanvasBuffer("ota")
                // A Sent state starts the send timeout checked by failOnTimeout; any other state
                // aborts with CommError.
                this.uploadBuffer!!.setHandledListener { enqueueState: IEvsDataProvider.ProviderState ->
                    if (enqueueState == IEvsDataProvider.ProviderState.Sent) {
                        timeoutStart()
                    } else {
                        reportOtaErrorAndStopOta(
                            OtaErrorCode.CommError,
                            "Failed to send OTA information $enqueueState"
                        )
                    }
                }

                // Start upload to first section
                this.uploadBuffer!!.startOta(fw, otaMetaData, otaKind)
                this.uploadBuffer!!.uploadOtaSection(this)

                os.logger?.log(TAG, "SENDING ${this.uploadBuffer?.otaInfo?.otaKind} SECTION ${this.uploadBuffer?.otaInfo?.otaPrevSection} (${((this.uploadBuffer?.otaInfo?.sentPercent() ?: 0.0) * 100).toInt()}%)")
                (sdkInstance as EvsApp).commService.sendData(this.uploadBuffer!!.endFrame(), SendPriority.High, flush = true)
            } else {
                reportOtaErrorAndStopOta(OtaErrorCode.MissingFile, "missing ota file")
            }
        } catch (e: Exception) {
            val msg = "System update failed, details: ${e.message}"
            reportOtaErrorAndStopOta(OtaErrorCode.GeneralError, msg)
            os.logger?.error("Exception", e.stackTraceToString())
        }
    }

    /**
     * State is reset before onOtaFailed, so a handler that calls startOtaProcess again sees no
     * update running. The message is set on the screen before stopOtaInternal removes that screen.
     */
    private fun reportOtaErrorAndStopOta(errCode: OtaErrorCode, msg: String) {
        os.logger?.error(TAG, "reportOtaErrorAndStopOta: msg: $msg")
        this.otaScreen?.text?.setText(msg)
        stopOtaInternal()
        try {
            otaProcessHandler?.onOtaFailed(errCode, msg)
        } catch (e: Exception) {
            os.logger?.error("Exception", e.stackTraceToString())
        }
    }

    /**
     * Ignores completions while a resend is pending; retryUploadCurrentExe resends the section on
     * a later tick. uploadOtaSection returning false means no sections remain for the current
     * file.
     */
    override fun onSectionUploadCompleted() {
        if (!isDuringOta()) {
            os.logger?.warning(TAG, "onSectionUploadCompleted: not during ota")
            return
        }
        if (_otaRetryRequestTs > 0) {
            os.logger?.warning(TAG, "during retry... skipping")
            return
        }
        _otaSequentialFailCount = 0
        _otaRetryRequestTs = 0L
        timeoutStop()

        if (!uploadBuffer!!.uploadOtaSection(this)) {
            // Upload Done!
            if (_maximUpdateToInstall != null) {
                os.logger?.log(TAG, "MAXIM upload completed")
                val localBuffer = uploadBuffer!!
                _installCommandsQueue.add {
                    os.logger?.warning(TAG, "%%% sending install command to MAXIM %%%")
                    os.systemLogger?.logger("SYS")?.log("ota", "install maximRequested")
                    (sdkInstance as EvsApp).displayService.turnDisplayOff()
                    timeoutMaximInstallStart()
                    localBuffer.startMaximOtaBurning()
                    (sdkInstance as EvsApp).commService
                        .sendData(localBuffer.endFrame(), SendPriority.High, flush = true)
                    reportInstalling()
                }
                // Nulling the Maxim field makes the following createBufferAndStartUpload select
                // the STM file; the early return skips the install step until that upload
                // finishes.
                _maximUpdateToInstall = null
                this.otaScreen?.text?.setText("Uploading firmware v${_stmUpdateToInstall!!.version} (2/${filesCnt})")
                this.otaScreen?.setProgress(0)
                createBufferAndStartUpload() // next upload
                return
            } else if (_stmUpdateToInstall != null) {
                os.logger?.log(TAG, "STM upload completed")
                val localBuffer = uploadBuffer!!
                // The type is read before the field is nulled below, since the queued command runs
                // later.
                val otaType = _stmUpdateToInstall!!.otaType
                _installCommandsQueue.add {
                    os.logger?.warning(TAG, "%%% sending install command to STM %%%")
                    os.systemLogger?.logger("SYS")?.log("ota", "install STM")
                    timeoutStInstallStart()
                    localBuffer.startStmOtaBurning(otaType)
                    (sdkInstance as EvsApp).commService
                        .sendData(localBuffer.endFrame(), SendPriority.High, flush = true)
                    reportInstalling()
                }
                _stmUpdateToInstall = null
            }
            os.logger?.log(TAG, "UPLOAD(S) DONE - EXECUTING OTA")
            this.otaScreen?.text?.setText("Verifying update and installing ...")
            os.logger?.log(TAG, "requesting install(s)")
            // Two queued commands means Maxim goes first, so the stage is maximRequested. Example:
            // a color update queues Maxim then STM, size 2, giving maximRequested; a single STM
            // command gives stRequested.
            installStage = if (_installCommandsQueue.size > 1) {
                InstallStage.maximRequested
            } else {
                InstallStage.stRequested
            }
            os.logger?.log(TAG, "installStage: $installStage")
            _waitingForInstall = true

            try {
                otaProcessHandler?.onOtaProgress(100)
            } catch (e: Exception) {
                os.logger?.error("Exception", e.stackTraceToString())
            }

            try {
                otaProcessHandler?.onOtaUploadCompleted()
            } catch (e: Exception) {
                os.logger?.error("Exception", e.stackTraceToString())
            }

            // execute install command
            val installCommand = _installCommandsQueue.removeAt(0)
            installCommand()
        } else {
            // Section just handled:
            os.logger?.log(TAG, "SENDING ${this.uploadBuffer?.otaInfo?.otaKind} SECTION ${this.uploadBuffer?.otaInfo?.otaPrevSection} (${((this.uploadBuffer?.otaInfo?.sentPercent() ?: 0.0) * 100).toInt()}%)")
            (sdkInstance as EvsApp).commService.sendData(this.uploadBuffer!!.endFrame(), SendPriority.High, flush = true)
        }

    }

    /**
     * Resets every per-run field and removes the OTA screen without notifying handlers, so callers
     * decide whether to report success or failure.
     */
    private fun stopOtaInternal() {
        os.logger?.log(TAG, "stopOtaInternal")
        versionBeingInstalled = -1
        didReportInstalling = false

        _otaStarted = false
        _waitingForInstall = false
        _lastReportedProgress = -1
        _stmUpdateToInstall = null
        _maximUpdateToInstall = null

        installStage = InstallStage.none
        burnMaximStartTs = 0L
        burnStStartTs = 0L

        filesCnt = 0
        _otaRetryRequestTs = 0L
        _installCommandsQueue.clear()

        timeoutStop()

        if (this.otaScreen != null) {
            (sdkInstance as EvsApp).screenService.removeScreenInternal(
                this.otaScreen as Screen,
                true
            )
            this.otaScreen = null
        }
    }


    /**
     * Converts a 0.0–1.0 fraction to a percent rounded to the nearest 5. Example: 0.437 gives 43,
     * 43/5 = 8.6 rounds to 9, so 45 is reported; 0.42 gives 42, 8.4 rounds to 8, so 40. A value
     * equal to the last one is dropped.
     */
    internal fun reportProgress(p: Double) {
        var cur = (p * 100).toInt()

        //reduce progress reports to every 5%
        cur = round(cur / 5f).toInt() * 5

        if (_lastReportedProgress == cur) {
            return
        }
        _lastReportedProgress = cur

        try {
            otaProcessHandler?.onOtaProgress(_lastReportedProgress)
        } catch (e: Exception) {
            os.logger?.error("Exception", e.stackTraceToString())
        }

        this.otaScreen?.setProgress(_lastReportedProgress)
    }

    /**
     * A failure on the start opcode aborts at once. Upload failures mark a retry until the count
     * passes FAIL_MAX_RETRIES, and other opcodes below that limit are only ignored. The error code
     * maps by priority: signature error first, then low battery, then the opcode.
     */
    override fun onGlassesReportedOtaFailed(opCode: OpCode, errorCode: GlassesErrorCode, additionalInfo: Byte) {
        if (!isDuringOta()) {
            os.logger?.warning(TAG, "onGlassesReportedOtaFailed $errorCode - NOT DURING OTA")
            return
        }

        val forceError = opCode == OpCode.otaStart
        if (forceError || _otaSequentialFailCount > FAIL_MAX_RETRIES) {
            val msg: String = when (isWaitingForInstall()) {
                true -> "OTA Install Failed: $errorCode ($additionalInfo)"
                else -> "OTA Upload Failed: $errorCode ($additionalInfo)"
            }
            val errOta = when {
                errorCode == GlassesErrorCode.err_ota_sign -> {
                    OtaErrorCode.IncompatibleFile
                }
                errorCode == GlassesErrorCode.err_ota_low_bat -> {
                    OtaErrorCode.LowBattery
                }
                opCode == OpCode.otaUpload -> {
                    OtaErrorCode.UploadError
                }
                opCode == OpCode.otaStart -> {
                    OtaErrorCode.InstallError
                }
                else -> {
                    OtaErrorCode.GeneralError
                }
            }
            reportOtaErrorAndStopOta(errOta, msg)
        } else if (opCode == OpCode.otaUpload) {
            this.retryUploadCurrentSectionMark("$errorCode")
        }
    }

    /**
     * After uploads finish, a disconnection is the expected reboot. During maximStarted the stage
     * is kept so the Maxim wait continues; otherwise stWaitOk makes the next status report go to
     * monitorOtaInstall. A disconnection before uploads finish aborts.
     */
    override fun onDisconnected() {
        os.logger?.debug(TAG, "onDisconnected: installStage $installStage")
        availableOtaVersion = null
        if (isWaitingForInstall()) {
            os.logger?.log(TAG, "onDisconnected - ok - installing... waiting for restart")
            if (installStage == InstallStage.maximStarted) {
                os.logger?.error(TAG, "Disconnected between CPUs install :-(")
            } else {
                os.logger?.log(TAG, "ST install wait ok waiting for reconnection...")
                installStage = InstallStage.stWaitOk
            }
        } else if (isDuringOta()) {
            reportOtaErrorAndStopOta(OtaErrorCode.Disconnected, "Disconnected while uploading")
        }
    }

    override fun onFailedToConnect() {
        if (!isDuringOta()) {
            os.logger?.debug(TAG, "onFailedToConnect - NOT DURING OTA")
            return
        }
        reportOtaErrorAndStopOta(
            OtaErrorCode.CommError,
            "Failed to connect. If paired, try to unpair"
        )
    }

    /**
     * During maximStarted, a ready event is a chance to check whether the Maxim wait has elapsed.
     * The search afterwards only refreshes availableOtaVersion and does not select metadata.
     */
    internal override fun onReady(readyTs: Long) {
        super.onReady(readyTs)
        os.logger?.debug(TAG, "onReady: installStage $installStage")
        if (isWaitingForInstall()) {
            if (installStage == InstallStage.maximStarted) {
                os.logger?.warning(TAG, "onReady between CPUs install :-(")
                checkMaximOtaProgress()
            }
        }

        // check ota
        searchOtasListToInstall((sdkInstance as EvsApp).systemStatusData!!, false)
    }

    /**
     * Reconnecting during maximStarted restarts the Maxim wait, so the STM command goes out at
     * least MAXIM_WAIT_INTERVAL_MS after the reconnect.
     */
    override fun onConnected() {
        os.logger?.debug(TAG, "onConnected: installStage $installStage")
        // After install:
        if (isWaitingForInstall()) {
            if (installStage == InstallStage.maximStarted) {
                os.logger?.warning(TAG, "Connected between CPUs install :-(")
                timeoutMaximInstallStart()
            } else if (installStage == InstallStage.stWaitOk) {
                os.logger?.log(
                    TAG,
                    "onConnected - waiting for system info..."
                )
                timeoutStInstallStart()
            }
        }
    }

    /**
     * Both fields get the same color metadata when it is valid, and both become null otherwise.
     * Null fields make startOtaProcess report that no update was found. The call is refused during
     * an update so the running files are not swapped.
     */
    override fun setOtaToInstall(otaVersion: OtaVersion) {
        if (isDuringOta()) {
            os.logger?.error(TAG, "FAILED: ota is progress | set COLOR OTA to install: ${otaVersion.version}")
            return
        }
        os.logger?.warning(TAG, "set OTA to install: ${otaVersion.version}")
        _stmUpdateToInstall = if (otaVersion.color != null && otaVersion.color?.isValid == true) otaVersion.color else null
        _maximUpdateToInstall = if (otaVersion.color != null && otaVersion.color?.isValid == true) otaVersion.color else null
    }

    private fun isWaitingForInstall(): Boolean {
        return _waitingForInstall
    }

    // OTA requires SDK support and real glasses (not a simulator)
    private fun doesSdkSupportsOTA(notify: Boolean = false): Boolean {
        val support = SDK.OTA_SUPPORT && !(sdkInstance as EvsApp).commService.isSimulator()
        if (!support && notify) {
            val msg = "This SDK version does not support OTA"
            os.logger?.error(TAG, msg)
            try {
                otaProcessHandler?.onOtaFailed(OtaErrorCode.NotSupported, msg)
            } catch (e: Exception) {

            }
        }
        return support
    }

    override fun isDuringOta(): Boolean {
        return _otaStarted
    }

    /**
     * The glasses' acknowledgement only matters in maximRequested; any other stage is left as it
     * is.
     */
    override fun onGlassesReportedOtaInstallStarted() {
        os.logger?.log(TAG, "onGlassesReportedOtaInstallStarted")
        if (installStage == InstallStage.maximRequested) {
            installStage = InstallStage.maximStarted
        }
        os.logger?.log(TAG, "onGlassesReportedOtaInstallStarted -> installStage: $installStage")
    }

    private fun reportInstalling() {
        if (didReportInstalling) {
            return
        }
        didReportInstalling = true
        os.logger?.log(TAG, "reportInstalling")
        try {
            otaProcessHandler?.onOtaInstallStarted()
        } catch (e: Exception) {

        }
        this.otaScreen?.text?.setText("Installing")
    }


    /**
     * Runs on each tick and on ready while the Maxim install is outstanding. Example: command sent
     * at 10000 ms; a tick at 15000 (diff 5000) keeps waiting, and a tick at 17500 (diff 7500)
     * proceeds. The STM command is sent only once READY holds; until then each tick waits again.
     * Still being in maximRequested after the wait means no acknowledgement arrived.
     */
    private fun checkMaximOtaProgress() {
        if (installStage == InstallStage.maximRequested || installStage == InstallStage.maximStarted) {
            os.logger?.debug(TAG, "checkMaximOtaProgress installStage $installStage")

            // when we got disconnection after installation of Maxim
            // check the time passed and if needed continue with ST burn
            val ts = os.resources.timestampMs()
            val diff = ts - burnMaximStartTs
            if (diff < MAXIM_WAIT_INTERVAL_MS) {
                os.logger?.log(TAG, "checkMaximOtaProgress: $installStage install still in progress for ${diff}ms- waiting...")
                return
            }
            if (installStage == InstallStage.maximStarted) {
                if (READY) {
                    os.logger?.log(TAG, "checkMaximOtaProgress: continue with ST burn")
                    requestContinueWithStBurnCommand()
                } else {
                    os.logger?.warning(TAG, "checkMaximOtaProgress: continue with ST burn - NO READY")
                }
            } else {
                // installStage is maximRequested - we are waiting for ack and didn't get one
                reportOtaErrorAndStopOta(OtaErrorCode.InstallError, "Didn't get install ack from glasses")
            }
        }
    }

    /**
     * Order per tick: advance the startup stages, then handle a pending resend, then the Maxim
     * wait, then the send timeout. Returning early while a resend is pending keeps the timeout and
     * Maxim checks from running during the retry delay.
     */
    override fun onSystemTick(timestamp: Long) {
        if (!isDuringOta()) {
            //no reason to be here
            return
        }

        if (installStage == InstallStage.wait_for_render) {
            installStage = InstallStage.pending
            os.logger?.log(TAG, "wait_for_render -> pending")
            return
        } else if (installStage == InstallStage.pending) {
            installStage = InstallStage.uploading
            os.logger?.log(TAG, "pending -> uploading")
            createBufferAndStartUpload()
            return
        }

        if (retryUploadCurrentExe(timestamp)) {
            return
        }

        checkMaximOtaProgress()
        failOnTimeout(timestamp)
    }

    /**
     * During upload, the limit comes from getBulkSendTimeout and expiry marks a retry until the
     * fail count passes FAIL_MAX_RETRIES. Once uploads are done, the limit is
     * AFTER_INSTALL_RECONNECT_TIMEOUT_MS and expiry aborts with ReconnectTimeout.
     */
    private fun failOnTimeout(ts: Long) {
        // if waiting for data or during install
        if (!timeoutIsActive()) {
            return
        }
        val diffMs = ts - (this._timeoutStartMs!!)
        val timeoutForWait = timeoutInterval()
        os.logger?.log(TAG, "tick diff MS = $diffMs, timeout=$timeoutForWait")

        if (diffMs > timeoutForWait) {
            if (_waitingForInstall) {
                val msg = "Reconnect Timeout. Please reboot glasses and try again"
                reportOtaErrorAndStopOta(OtaErrorCode.ReconnectTimeout, msg)
            } else if (_otaSequentialFailCount > FAIL_MAX_RETRIES) {
                val msg = "OTA Timeout. Please reboot glasses and try again"
                reportOtaErrorAndStopOta(OtaErrorCode.UploadTimeout, msg)
            } else {
                this.retryUploadCurrentSectionMark("Timeout")
            }
        }
    }

    private fun timeoutInterval():Int {
        return  if (_waitingForInstall) AFTER_INSTALL_RECONNECT_TIMEOUT_MS else (sdkInstance as EvsApp).commService.getBulkSendTimeout()
    }

    /**
     * Also called from onConnected, which moves the start of the Maxim wait to the reconnect time.
     */
    private fun timeoutMaximInstallStart() {
        // Start timeout to wait for reconnection
        os.logger?.log(TAG, "start MAXIM INSTALL timeout")
        burnMaximStartTs = os.resources.timestampMs()
    }

    private fun timeoutStInstallStart() {
        // Start timeout to wait for reconnection
        os.logger?.log(TAG, "start ST INSTALL timeout")
        burnStStartTs = os.resources.timestampMs()
    }

    private fun timeoutIsActive(): Boolean {
        return _timeoutStartMs != null
    }

    private fun timeoutStart() {
        os.logger?.debug(TAG, "start timeout")
        _timeoutStartMs = os.resources.timestampMs()
    }

    private fun timeoutStop() {
        _timeoutStartMs = null
        os.logger?.debug(TAG, "stop timeout")
    }

    /**
     * Only the first failure starts a retry and raises the fail count; further failures while one
     * is pending are ignored. Stopping the timeout keeps failOnTimeout from firing again for the
     * same section.
     */
    private fun retryUploadCurrentSectionMark(err: String) {
        timeoutStop()
        if (_otaRetryRequestTs == 0L) {
            os.logger?.warning(TAG, "FAILED [$err]: pending OTA retry current section ${uploadBuffer!!.otaInfo.otaPrevSection} (retries=$_otaSequentialFailCount)")
            _otaRetryRequestTs = os.resources.timestampMs()
            _otaSequentialFailCount += 1
        } else {
            os.logger?.debug(TAG, "FAILED [$err]: pending OTA retry current section - already pending")
        }
    }

    /**
     * Returns true whenever a resend is pending, even before the 5000 ms delay has passed, so
     * onSystemTick skips its remaining checks. Clearing the timestamp before resending lets
     * onSectionUploadCompleted accept the next completion.
     */
    private fun retryUploadCurrentExe(timestamp: Long):Boolean {
        if (_otaRetryRequestTs == 0L) {
            return false
        }

        // Wait a bit and then retry:
        if ((timestamp - _otaRetryRequestTs) > 5000L) {
            os.logger?.warning(TAG, "retrying upload current section ${uploadBuffer!!.otaInfo.otaPrevSection} (retries=$_otaSequentialFailCount)")
            timeoutStop()
            _otaRetryRequestTs = 0
            uploadBuffer!!.reUploadLastOtaSection(this)
            (sdkInstance as EvsApp).commService.sendData(uploadBuffer!!.endFrame(),
                SendPriority.High, flush = true)
        }
        return true
    }

    // Called from App Developer code to start Ota process
    override fun startOtaProcess() {
        if (!doesSdkSupportsOTA(true)) {
            return
        }
        os.logger?.log(TAG, "**** startOtaProcess ****")

        if (isDuringOta()) {
            os.logger?.warning(TAG, "startOtaProcess: already during OTA")
            return
        }

        if (_stmUpdateToInstall == null && _maximUpdateToInstall == null) {
            (sdkInstance as EvsApp).systemStatusData?.let {
                searchOtasListToInstall(it, true)
            }
        }

        if (_stmUpdateToInstall == null && _maximUpdateToInstall == null) {
            val msg = "No firmware update was found"
            os.logger?.log(TAG, "startOtaProcess: $msg")
            try {
                otaProcessHandler?.onOtaFailed(OtaErrorCode.NoUpdateIsRequired, msg)
            } catch (e: Exception) {
            }
        } else {
            startOta()
        }

    }

    /**
     * The first handler ever set is remembered as the default that restoreOtaDefaultHandlers
     * returns to.
     */
    override fun overrideOtaProcessHandler(handler: IEvsOtaEventsHandler) {
        otaProcessHandler = handler
        os.logger?.debug(TAG, "overrideOtaProcessHandler $otaProcessHandler")
        if (firstOtaProcessHandler == null) {
            firstOtaProcessHandler = this.otaProcessHandler
        }
    }

    override fun overrideOtaAvailableHandler(handler: IEvsOtaAvailableHandler) {
        otaAvailableHandler = handler
        os.logger?.debug(TAG, "overrideOtaAvailableHandler $otaAvailableHandler")
        if (firstOtaAvailableHandler == null) {
            firstOtaAvailableHandler = this.otaAvailableHandler
        }
    }

    /**
     * Handlers set after the first are dropped. If none was ever set, both stay null.
     */
    override fun restoreOtaDefaultHandlers() {
        if (otaProcessHandler != firstOtaProcessHandler) {
            os.logger?.debug(TAG, "restoreOtaDefaultHandlers: process")
            otaProcessHandler = firstOtaProcessHandler
        }
        if (otaAvailableHandler != firstOtaAvailableHandler) {
            otaAvailableHandler = firstOtaAvailableHandler
            os.logger?.debug(TAG, "restoreOtaDefaultHandlers: available")
        }
    }

    /**
     * Hides the available version while the app is not ready or an update is running.
     */
    override fun getAvailableOta(): Int? {
        if ((sdkInstance as EvsApp).isReady() && !isDuringOta()) {
            return availableOtaVersion
        }
        return null
    }

    /**
     * Unpausing announces again only if metadata is selected and a version is currently available.
     */
    override fun pauseOtaAvailableNotification(shouldPause: Boolean) {
        pauseOtaAvailableNotifications = shouldPause
        if (!pauseOtaAvailableNotifications) {
            if (_stmUpdateToInstall != null) {
                getAvailableOta()?.let {
                    onOtaAvailable(it)
                }
            }
        }
    }

    override fun isOtaAvailableNotificationPaused():Boolean {
        return pauseOtaAvailableNotifications
    }

    /**
     * Notifications that arrive while paused are dropped, not queued;
     * pauseOtaAvailableNotification(false) sends the current version again.
     */
    override fun onOtaAvailable(version: Int) {
        if ((sdkInstance as EvsApp).commService.isSimulator()) {
            os.logger?.warning(TAG, "onOtaAvailable: skipping - simulator")
            return
        }
        if (pauseOtaAvailableNotifications) {
            os.logger?.warning(TAG, "onOtaAvailable: $version: skipping notification - paused")

        } else {
            os.logger?.log(TAG, "onOtaAvailable: notifying $version")
            otaAvailableHandler?.onOtaAvailable(version)
        }
    }
}
