/*
 * Holds an optional fill color for fillable elements and calls invalidate only when the stored
 * value changes. Setters return the element so calls can be chained.
 */
package UIKit.widgets

import UIKit.app.data.EvsColor

@kotlin.ExperimentalStdlibApi
public abstract class FillableElement : UIElement {

    constructor() : super()
    constructor(id: String) : super(id)

    private var _fillColor: Int? = null

    public fun clearFillColor(): FillableElement {
        if (_fillColor != null) {
            _fillColor = null
            invalidate()
        }
        return this
    }

    public fun setFillColor(evsColor: EvsColor): FillableElement {
        return setFillColor(evsColor.rgba)
    }

    public fun setFillColor(color: Int): FillableElement {
        // A null stored color never equals the argument, so the first set always stores the color
        // and invalidates.
        if (_fillColor?.equals(color) != true) {
            _fillColor = color
            invalidate()
        }
        return this
    }

    public fun getFillColor(): Int? {
        return _fillColor
    }

}
