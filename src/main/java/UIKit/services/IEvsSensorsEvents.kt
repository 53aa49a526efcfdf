package UIKit.services

import UIKit.app.data.ProximityActionType
import UIKit.app.data.SensorType

interface IEvsSensorsEvents {
  fun onAmbient(lux: Float) {}

  /**
   * A proximity transition happened.
   * @param proximity current state of proximity detection on the Glasses.
   * @return true to drop the event, so it's not stored by the service-app. This is useful so users of the SDK
   * can block propagation of events that start some action, such as triggering touch recognition for a long period of
   * time. The event is processed normally by the Glasses.
   */
  fun onProximity(proximity: ProximityActionType): Boolean {
    // By default the event is kept; return true to drop it from the service app. The glasses still
    // process it either way.
    return false
  }

  fun onSensorEnableChange(sType: SensorType, isEnabled: Boolean) {}

  /**
   * This fires for the request; onSensorEnableChange reports the applied state.
   */
  fun onSensorEnableRequested(sType: SensorType, isEnabledRequested: Boolean) {}
}
