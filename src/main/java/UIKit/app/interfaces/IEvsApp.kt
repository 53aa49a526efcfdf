/*
 * Declares the contract for the SDK entry object. It covers lifecycle calls that report success as
 * a Boolean, registration of app-event listeners, and accessors for each service: glasses state,
 * auth, display, screens, sensors, communication and OTA. It also has queries for readiness,
 * options and named add-ons.
 */
package UIKit.app.interfaces

import UIKit.addons.IEvsAddOn
import UIKit.services.IEvsAppEvents
import UIKit.services.IEvsAuthService
import UIKit.services.IEvsCommunicationService
import UIKit.services.IEvsDisplayService
import UIKit.services.IEvsGlassesStateService
import UIKit.services.IEvsOtaService
import UIKit.services.IEvsScreenService
import UIKit.services.IEvsSensorsService

import java.util.HashSet

abstract class IEvsApp {
    abstract fun start(): Boolean
    /**
     * Same as start, but also takes a set of option strings.
     */
    abstract fun startExt(options: HashSet<String>): Boolean
    abstract fun stop(): Boolean
    abstract val SDKVersion: String

    abstract fun registerAppEvents(listener: IEvsAppEvents)
    abstract fun unregisterAppEvents(listener: IEvsAppEvents)


    abstract fun glasses(): IEvsGlassesStateService
    abstract fun auth(): IEvsAuthService
    abstract fun display(): IEvsDisplayService
    abstract fun screens(): IEvsScreenService
    abstract fun sensors(): IEvsSensorsService
    abstract fun comm(): IEvsCommunicationService
    abstract fun ota(): IEvsOtaService

    abstract fun showUI(name: String): Boolean
    abstract fun isReady(): Boolean
    abstract fun hasOption(option: String): Boolean
    /**
     * The result is nullable, so callers must handle the case where no add-on has that name.
     */
    abstract fun getAddOn(addOnName:String): IEvsAddOn?
}
