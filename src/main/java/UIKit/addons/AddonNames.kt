/*
 * Defines four compile-time string constants, each equal to its own identifier.
 */
package UIKit.addons

const val EVS_ADDON_CONTROLLER = "EVS_ADDON_CONTROLLER"
const val EVS_ADDON_DEVELOPER = "EVS_ADDON_DEVELOPER"
const val EVS_ADDON_TECH = "EVS_ADDON_TECH"
const val EVS_ADDON_NOTIFICATION = "EVS_ADDON_NOTIFICATION"
