// Stand-in for the context the phone app hands the SDK: it joins the other stand-ins in stubs/.
package stubs

import UIKit.addons.IEvsController
import UIKit.interfaces.IEvsClientUIManager
import UIKit.interfaces.IEvsContext
import UIKit.interfaces.IEvsGlassesChannel
import UIKit.interfaces.IEvsNotificationsService
import UIKit.interfaces.IEvsPreferences
import UIKit.interfaces.IEvsResourcesManager
import UIKit.interfaces.IEvsSensorsFusionManager

class ContextStub(
    val channel: GlassesChannelStub = GlassesChannelStub(),
    val resources: ResourcesManagerStub = ResourcesManagerStub(),
    val preferences: PreferencesStub = PreferencesStub(),
    val fusion: SensorsFusionStub = SensorsFusionStub(),
    val clientUI: ClientUIManagerStub = ClientUIManagerStub(),
    val controller: ControllerStub = ControllerStub(),
    private val notifications: IEvsNotificationsService? = null,
    /** What the SDK gets as its resources manager: [resources] unless a test wraps it. */
    private val resourcesManager: IEvsResourcesManager = resources,
) : IEvsContext {
    var terminated = false
        private set

    override fun getSensorsFusionManager(): IEvsSensorsFusionManager = fusion
    override fun getCommChannel(): IEvsGlassesChannel = channel
    override fun getResourcesManager(): IEvsResourcesManager = resourcesManager
    override fun getClientUIManager(): IEvsClientUIManager = clientUI
    override fun getPersistentPreferences(): IEvsPreferences = preferences
    override fun getController(): IEvsController = controller
    override fun getNotificationService(): IEvsNotificationsService? = notifications

    /** Ends nothing it did not start; it only records that the SDK let it go. */
    override fun terminate() { terminated = true }
}
