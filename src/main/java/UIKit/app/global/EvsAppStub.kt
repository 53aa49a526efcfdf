package UIKit.app.global

import UIKit.addons.IEvsAddOn
import UIKit.app.interfaces.IEvsApp
import UIKit.services.IEvsAppEvents
import UIKit.services.IEvsAuthService
import UIKit.services.IEvsCommunicationService
import UIKit.services.IEvsDisplayService
import UIKit.services.IEvsGlassesStateService
import UIKit.services.IEvsOtaService
import UIKit.services.IEvsScreenService
import UIKit.services.IEvsSensorsService

internal class EvsAppStub : IEvsApp() {
    override fun start(): Boolean {
        TODO("Not yet implemented")
    }

    override fun startExt(options: HashSet<String>): Boolean {
        TODO("Not yet implemented")
    }

    override fun stop(): Boolean {
        TODO("Not yet implemented")
    }

    override val SDKVersion: String get() {
        TODO("Not yet implemented")
    }

    override fun registerAppEvents(listener: IEvsAppEvents) {
        TODO("Not yet implemented")
    }

    override fun unregisterAppEvents(listener: IEvsAppEvents) {
        TODO("Not yet implemented")
    }

    override fun glasses(): IEvsGlassesStateService {
        TODO("Not yet implemented")
    }

    override fun auth(): IEvsAuthService {
        TODO("Not yet implemented")
    }

    override fun display(): IEvsDisplayService {
        TODO("Not yet implemented")
    }

    override fun screens(): IEvsScreenService {
        TODO("Not yet implemented")
    }

    override fun sensors(): IEvsSensorsService {
        TODO("Not yet implemented")
    }

    override fun comm(): IEvsCommunicationService {
        TODO("Not yet implemented")
    }

    override fun ota(): IEvsOtaService {
        TODO("Not yet implemented")
    }

    override fun showUI(name: String): Boolean {
        TODO("Not yet implemented")
    }

    override fun isReady(): Boolean {
        TODO("Not yet implemented")
    }

    override fun hasOption(option: String): Boolean {
        TODO("Not yet implemented")
    }

    /**
     * Throws like the rest, so a caller never gets null from this placeholder; the nullable return
     * is part of the IEvsApp contract.
     */
    override fun getAddOn(addOnName: String): IEvsAddOn? {
        TODO("Not yet implemented")
    }
}
