/*
 * Formal build preset: OTA and auto screen-off on, RTT and extended logs off.
 */
package UIKit.app

class SDKFormalBuild: SDKConfig(
  IS_FORMAL_BUILD = true,
  OTA_SUPPORT = true,
  AUTO_SCREEN_OFF_SUPPORT = true,
  RTT_SUPPORT = false,
  EXTENDED_LOGS = false,
)
