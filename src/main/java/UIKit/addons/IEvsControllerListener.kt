package UIKit.addons

import UIKit.app.data.ControllerAction
import UIKit.app.data.ControllerButton
import UIKit.services.IEvsCommunicationEvents

/**
 * Defines the behavior of a listener for receiving various events related to controller communication.
 */
interface IEvsControllerListener: IEvsCommunicationEvents {

    /**
     * Handles events related to controller actions.
     *
     * @param button The button on the controller that was pressed.
     * @param action The action performed on the controller.
     */
    fun onControllerAction(button: ControllerButton, action: ControllerAction)
}
