/*
 * Version constants and the build configuration chosen at startup; SDK_VER comes out as "2.5.0".
 */
package UIKit.app

const val SDK_VER_MAJOR = 2
const val SDK_VER_MINOR = 5
const val SDK_VER_BUILD = 0

const val SDK_VER = "$SDK_VER_MAJOR.$SDK_VER_MINOR.$SDK_VER_BUILD"
internal const val MAX_API_VER_SUPPORT = 118

private const val SDK_FORMAL_BUILD = true

/**
 * SDK_FORMAL_BUILD is true, so SDK is an SDKFormalBuild.
 */
val SDK = when {
    SDK_FORMAL_BUILD -> SDKFormalBuild()
    else -> SDKInternalBuild()
}
