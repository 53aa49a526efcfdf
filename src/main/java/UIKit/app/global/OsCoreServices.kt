/*
 * Groups four platform managers (resources, preferences, client UI and sensor fusion) into
 * read-only properties set once in init. setOsGlobalServices builds it from an IEvsContext. The
 * class is open so OsCoreServicesStub can fill it with stub managers.
 */
package UIKit.app.global

import UIKit.app.interfaces.IEvsLogger
import UIKit.app.interfaces.IEvsSystemLogger
import UIKit.interfaces.IEvsClientUIManager
import UIKit.interfaces.IEvsPreferences
import UIKit.interfaces.IEvsResourcesManager
import UIKit.interfaces.IEvsSensorsFusionManager

open class OsCoreServices(resourcesManager: IEvsResourcesManager,
                          preferences: IEvsPreferences,
                          clientUIManager: IEvsClientUIManager,
                          sensorsFusionManager: IEvsSensorsFusionManager
){
    /**
     * Both loggers start as null and nothing here sets them, so any reader must handle null.
     */
    var logger : IEvsLogger?=null
    var systemLogger : IEvsSystemLogger?=null

    val resources: IEvsResourcesManager

    val preferences: IEvsPreferences

    val clientUI: IEvsClientUIManager

    val sensorFusion: IEvsSensorsFusionManager

    init {
        resources=resourcesManager
        this.preferences=preferences
        clientUI=clientUIManager
        this.sensorFusion=sensorsFusionManager
    }

}
