package UIKit.services

import UIKit.app.data.BatteryLevel
import UIKit.app.data.FrameSize
import UIKit.app.data.GlassesType

/** Downward services providing glasses state details to upper layers. */
interface IEvsGlassesStateService {
  /**
   * This powers down the glasses, so expect a disconnect afterwards.
   */
  fun turnOff()

  fun batteryPercentage(): Int

  fun isChargerConnected(): Boolean

  fun serial(): String

  fun fwVersion(): String

  /**
   * Numeric form of the firmware version. After a successful OTA it is expected to increase, so
   * use this one, not fwVersion(), when comparing versions.
   */
  fun fwVersionN(): Int

  fun info(): String

  /** Returns enum with logic model of glasses, such as specific display module. */
  fun type(): GlassesType?

  /** Returns enum with logic form-factor version of glasses, such as specific display module. */
  fun frameSize(): FrameSize?

  fun registerGlassesEvents(listener: IEvsGlassesEvents)

  fun unregisterGlassesEvents(listener: IEvsGlassesEvents)

  /**
   * Nullable: there may be no name when the glasses are not known yet.
   */
  fun getGlassesName(): String?

  /** Returns an enumerator presenting estimated battery level state. */
  fun batteryLevel(): BatteryLevel

  /**
   * Estimation of remaining battery time.
   * The accuracy of this value is highly variant, and depends on multiple conditions such as charge level,  battery
   * cell health and glasses' usage habits.
   * When glasses are powered from the charger and battery isn't charged, this function returns 0. Also can return 0
   * when battery is critically low, on battery shutdown mode.
   */
  fun estimatedRemainingTime(): Float

  /**
   * Returns date of production of the provided serial number.
   * @return string set as two fields: "MMDD/YYYY", where "MM" is the month number, "DD" is the day of month, and
   * "YYYY" is the 4 last digits of the referred year. For example: "0102/2024" represents Jan 2nd 2024.
   */
  fun getSerialInfo(serial: String): String
}
