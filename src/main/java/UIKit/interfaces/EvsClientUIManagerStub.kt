package UIKit.interfaces

class EvsClientUIManagerStub: IEvsClientUIManager {
    override fun showUI(name: String, options: HashSet<String>): Boolean {
        // Calling this throws NotImplementedError.
        TODO("Not yet implemented")
    }
}
