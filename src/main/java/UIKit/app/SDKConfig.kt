/*
 * Feature switches for an SDK build: four are fixed at construction, while EXTENDED_LOGS,
 * NOTIFICATION_SUPPORT and ZIP_SUPPORT can change later.
 */
package UIKit.app

open class SDKConfig(
    val IS_FORMAL_BUILD: Boolean,
    val OTA_SUPPORT: Boolean,
    val AUTO_SCREEN_OFF_SUPPORT: Boolean,
    val RTT_SUPPORT: Boolean,
    var EXTENDED_LOGS: Boolean
) {
    /**
     * Computed on each read, so it is always the opposite of IS_FORMAL_BUILD.
     */
    val TECH_SUPPORT get() = !IS_FORMAL_BUILD
    var NOTIFICATION_SUPPORT = true
    var ZIP_SUPPORT = true
    val PROFILE_FPS = true

    /**
     * Lists enabled flags after the version but leaves out NOTIFICATION_SUPPORT and PROFILE_FPS.
     * For example, SDKFormalBuild gives "v2.5.0 | FORMAL | OTA | AUTO_SCRN | ZIP".
     */
    override fun toString(): String {
        val sb = StringBuilder("v$SDK_VER")
        if(IS_FORMAL_BUILD) sb.append(" | FORMAL")
        if(TECH_SUPPORT) sb.append(" | TECH")
        if(OTA_SUPPORT) sb.append(" | OTA")
        if(AUTO_SCREEN_OFF_SUPPORT) sb.append(" | AUTO_SCRN")
        if(EXTENDED_LOGS) sb.append(" | EX_LOGS")
        if(RTT_SUPPORT) sb.append(" | RTT")
        if(ZIP_SUPPORT) sb.append(" | ZIP")


        return sb.toString()
    }
}
