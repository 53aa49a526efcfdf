/*
 * Gives this package typed access to the global SDK instance, cast to EvsApp on every read.
 */
package UIKit.app

import UIKit.app.global.sdkInstance

val evsSdkCoreInternal: EvsApp
  inline get() = sdkInstance as EvsApp
