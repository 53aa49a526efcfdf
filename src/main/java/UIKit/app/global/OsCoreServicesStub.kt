/*
 * Supplies the default value of the global os holder by passing a stub for each of the four
 * managers.
 */
package UIKit.app.global

import UIKit.interfaces.EvsClientUIManagerStub
import UIKit.interfaces.EvsPreferencesStub
import UIKit.interfaces.EvsResourcesManagerStub
import UIKit.interfaces.EvsSensorsFusionManagerStub

internal class OsCoreServicesStub() : OsCoreServices(
        EvsResourcesManagerStub(),
        EvsPreferencesStub(),
        EvsClientUIManagerStub(),
        EvsSensorsFusionManagerStub()
)
