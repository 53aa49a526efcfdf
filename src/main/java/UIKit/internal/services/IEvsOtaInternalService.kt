/*
 * Declares the internal lifecycle and event hooks an OTA service gets beyond IEvsOtaService:
 * connection changes, ticks, status checks and glasses reports. Hooks with empty default bodies
 * are optional; stop, onDisconnected, onFailedToConnect, onSystemTick and checkOtaState must be
 * implemented.
 */
package UIKit.internal.services

import UIKit.app.tech.OtaVersion
import UIKit.app.tech.SystemStatus
import UIKit.internal.helpers.GlassesErrorCode
import UIKit.internal.helpers.OpCode
import UIKit.services.IEvsOtaService

interface IEvsOtaInternalService : IEvsOtaService {

    fun onOtaAvailable(version: Int) {}
    fun setOtaToInstall(otaVersion: OtaVersion) {}

    fun stop()

    fun onDisconnected()
    fun onFailedToConnect()
    fun onConnected() {}
    fun onSystemTick(timestamp: Long)

    fun checkOtaState(systemStatus: SystemStatus)

    fun onGlassesReportedOtaFailed(opCode: OpCode, errorCode: GlassesErrorCode, additionalInfo: Byte) {}
    fun onGlassesReportedOtaInstallStarted() {}
    fun onSectionUploadCompleted() {}
}
