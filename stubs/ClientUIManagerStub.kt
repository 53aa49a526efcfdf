// Stand-in for the phone app's own UI: it records the names the SDK asks it to show.
package stubs

import UIKit.interfaces.IEvsClientUIManager

class ClientUIManagerStub : IEvsClientUIManager {
    val shown = ArrayList<String>()
    override fun showUI(name: String, options: HashSet<String>): Boolean = shown.add(name)
}
