package UIKit.services

/**
 * Receives the target version. fwVersionN only reports that value once the upgrade has succeeded.
 */
interface IEvsOtaAvailableHandler {

  /**
   * When override is set, this method will be invoked when a new release confirms availability to the connected
   * version of glasses.
   * @param version target version to upgrade to. The [fwVersion] property will contain same value after
   * succeeded upgrade only.
   */
  fun onOtaAvailable(version: Int)
}
