package UIKit.addons

/**
 * AddOns complement the core functionality of the framework. The methods are defined by the AddOn they provide.
 */
interface IEvsAddOn {

    /**
     * Each AddOn has a unique name to be identified by and this is the AddOn name.
     */
    val addOnName: String
}
