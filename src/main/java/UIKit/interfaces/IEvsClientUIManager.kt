package UIKit.interfaces

import java.util.HashSet

/**
 * Names and option meanings are set by the implementation rather than this interface.
 */
interface IEvsClientUIManager {

    /**
     * Will try to show a UI by name
     * @param name Name of the ui
     * @param options UI options (implementation dependant)
     * @return is a UI with this name did exist an is now on?
     */
    fun showUI(name: String, options: HashSet<String>): Boolean
}
