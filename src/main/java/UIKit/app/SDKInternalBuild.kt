/*
 * Internal build preset: the same as the formal one, but not marked formal.
 */
package UIKit.app

class SDKInternalBuild: SDKConfig(
  IS_FORMAL_BUILD = false,
  OTA_SUPPORT = true,
  AUTO_SCREEN_OFF_SUPPORT = true,
  RTT_SUPPORT = false,
  EXTENDED_LOGS = false,
)
