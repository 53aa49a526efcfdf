/*
 * A group element that adds nothing to its base group class.
 */
package UIKit.widgets

@kotlin.ExperimentalStdlibApi
public open class Frame : UIElementsGroup {
	constructor() : super() {}
	constructor(id: String) : super(id) {}
}
