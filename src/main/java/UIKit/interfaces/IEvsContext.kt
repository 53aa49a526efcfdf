package UIKit.interfaces

import UIKit.addons.IEvsController

/**
 * EVS SDK object, containing all root engine and related mechanisms
 */
interface IEvsContext {
    /**
     * Get the Sensors-fusion manager
     * @return Sensors fusion manager
     */
    fun getSensorsFusionManager(): IEvsSensorsFusionManager
    /**
     * Get the SDK's communication channel to the smart-glasses output device
     * @return The communication channel
     */
    fun getCommChannel(): IEvsGlassesChannel
    /**
     * Get the Resources-manager holding all resources required by the engine and add-ons
     * @return The resources-manager
     */
    fun getResourcesManager(): IEvsResourcesManager
    /**
     * Get the client's UI manager
     */
    fun getClientUIManager(): IEvsClientUIManager
    /**
     * Get the engine's persistence manager
     * @return Persistent SDK value storage
     */
    fun getPersistentPreferences(): IEvsPreferences

    /**
     * Get the engine's controller module
     */
    fun getController(): IEvsController
    
    /**
     * Get the engine's notification service
     * @return The notification service if available
     */
    fun getNotificationService(): IEvsNotificationsService?

    /**
     * Terminate all runtime operations
     */
    fun terminate()
}
