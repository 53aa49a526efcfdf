package UIKit.app.data

import kotlin.math.max
import kotlin.math.min

data class BoundingBox(
    var topLeftX: Float = 0f,
    var topLeftY: Float = 0f,
    var bottomRightX: Float = 0f,
    var bottomRightY: Float = 0f
) {
    /**
     * Indentify whether this area intersects the given one or not
     * @param other The other box
     * @return true if it's intersecting
     */
    fun isIntersecting(other: BoundingBox): Boolean {
        // If one square is on side of the other
        return when {
            // An empty box never intersects anything, even when its edges fall inside the other
            // box.
            other.isEmpty() -> false
            isEmpty() -> false
            // Touching edges do not count: boxes sharing only a border are not intersecting.
            topLeftX >= other.bottomRightX || other.topLeftX >= bottomRightX -> false
            topLeftY >= other.bottomRightY || other.topLeftY >= bottomRightY -> false
            else -> true
        }
    }

    /**
     * Indentify whether this area contains the given cordinate or not
     * @param x     The x cordinate
     * @param y     The y cordinate
     * @return true if the cordinate is inside this area
     */
    fun isInside(x: Float, y: Float): Boolean {
        // Both bounds are inclusive, so a point lying exactly on an edge counts as inside.
        val hitOnX = x <= bottomRightX && topLeftX <= x
        val hitOnY = y <= bottomRightY && topLeftY <= y

        return hitOnX && hitOnY
    }

    /**
     * Add another rectangle to this BoundingBox.
     * The resulting BoundingBox will contain both rectangles
     * @param other The other box to include
     * @param clone Optional boolean parameter that will return a cloned area instance instead of the current instance
     */
    fun union(other: BoundingBox, clone: Boolean = false): BoundingBox {
        // Union takes no account of emptiness: joining (0,0,0,0) with (5,5,10,10) gives
        // (0,0,10,10), not (5,5,10,10).
        return if (clone) {
            BoundingBox(
                min(topLeftX, other.topLeftX),
                min(topLeftY, other.topLeftY),
                max(bottomRightX, other.bottomRightX),
                max(bottomRightY, other.bottomRightY)
            )
        } else {
            topLeftX = min(topLeftX, other.topLeftX)
            topLeftY = min(topLeftY, other.topLeftY)
            bottomRightX = max(bottomRightX, other.bottomRightX)
            bottomRightY = max(bottomRightY, other.bottomRightY)
            this
        }
    }

    /**
     * Intersect this area with the given one.
     * @param other The other box to use to intersect
     * @param clone Optional boolean parameter that will return a cloned area instance instead of the current instance
     * @return the intersected area
     */
    fun intersect(other: BoundingBox, clone: Boolean = false): BoundingBox {
        // An empty other box yields an all-zero box rather than a degenerate leftover of this one.
        return if (other.isEmpty()) {
            if (clone) BoundingBox()
            else {
                setEmpty()
                this
            }
        } else intersect(other.topLeftX, other.topLeftY, other.bottomRightX, other.bottomRightY, clone)
    }

    /**
     * Intersect this area with the given one.
     * @param topLeftX      The left cordinate
     * @param topLeftY      The top cordinate
     * @param bottomRightX  The right cordinate
     * @param bottomRightY  The bottom cordinate
     * @param clone Optional boolean parameter that will return a cloned area instance instead of the current instance
     * @return the intersected area
     */
    fun intersect(
        topLeftX: Float,
        topLeftY: Float,
        bottomRightX: Float,
        bottomRightY: Float,
        clone: Boolean = false
    ): BoundingBox {
        // Disjoint boxes can produce inverted corners, e.g. (0,0,2,2) with (5,5,8,8) gives
        // (5,5,2,2), which width() and height() report as 0.
        return if (clone) BoundingBox(
            max(topLeftX, this.topLeftX),
            max(topLeftY, this.topLeftY),
            min(bottomRightX, this.bottomRightX),
            min(bottomRightY, this.bottomRightY)
        ) else {
            // Each field is read before being overwritten, and the parameters shadow the
            // properties, hence the explicit this.
            this.topLeftX = max(topLeftX, this.topLeftX)
            this.topLeftY = max(topLeftY, this.topLeftY)
            this.bottomRightX = min(bottomRightX, this.bottomRightX)
            this.bottomRightY = min(bottomRightY, this.bottomRightY)
            this
        }
    }

    /**
     * This area will be expanded in all directions by the given number of pixels
     * @param pixels The number of pixels to add
     * @param clone Optional boolean parameter that will return a cloned area instance instead of the current instance
     */
    fun expandBy(pixels: Float, clone: Boolean = false): BoundingBox {
        // A negative value shrinks the box and may invert the corners; width() and height() then
        // clamp to 0.
        return if (clone) {
            BoundingBox(
                topLeftX - pixels,
                topLeftY - pixels,
                bottomRightX + pixels,
                bottomRightY + pixels
            )
        } else {
            topLeftX -= pixels
            topLeftY -= pixels
            bottomRightX += pixels
            bottomRightY += pixels
            this
        }
    }

    /**
     * This area will be expanded in all directions up to the other area defined parameters
     * @param other The other box to use to expand
     * @param clone Optional boolean parameter that will return a cloned area instance instead of the current instance
     * @return the expanded area
     */
    fun expandUpTo(other: BoundingBox, clone: Boolean = false) =
        expandUpTo(other.topLeftX, other.topLeftY, other.bottomRightX, other.bottomRightY, clone)

    /**
     * This area will be expanded in all directions up to the given its parameters
     * @param minX    The left cordinate
     * @param minY    The top cordinate
     * @param maxX    The right cordinate
     * @param maxY    The bottom cordinate
     * @param clone   Optional boolean parameter that will return a cloned area instance instead of the current instance
     * @return this area
     */
    fun expandUpTo(
        minX: Float,
        minY: Float,
        maxX: Float,
        maxY: Float,
        clone: Boolean = false
    ): BoundingBox {
        // Unlike union, this only moves a corner outward, so the result always covers this box.
        return if (clone) BoundingBox(
            if (minX < topLeftX) minX else topLeftX,
            if (minY < topLeftY) minY else topLeftY,
            if (maxX > bottomRightX) maxX else bottomRightX,
            if (maxY > bottomRightY) maxY else bottomRightY
        ) else {
            if (minX < topLeftX) topLeftX = minX
            if (minY < topLeftY) topLeftY = minY
            if (maxX > bottomRightX) bottomRightX = maxX
            if (maxY > bottomRightY) bottomRightY = maxY
            this
        }
    }

    /**
     * Copy the given box values to this instance
     * @param other The other box to copy from
     */
    fun copyFrom(other: BoundingBox) {
        topLeftX = other.topLeftX
        topLeftY = other.topLeftY
        bottomRightX = other.bottomRightX
        bottomRightY = other.bottomRightY
    }

    /**
     * Get the width in pixels
     * @return The width in pixels
     */
    fun width(): Float {
        // Inverted corners are clamped to 0 so callers never see a negative width.
        return if (bottomRightX - topLeftX < 0) 0f else bottomRightX - topLeftX
    }

    /**
     * Get the height in pixels
     * @return The height in pixels
     */
    fun height(): Float {
        // Inverted corners are clamped to 0 so callers never see a negative height.
        return if (bottomRightY - topLeftY < 0) 0f else bottomRightY - topLeftY
    }

    /**
     * Get whether this area is empty or not
     * @return true if it's empty
     */
    fun isEmpty() = height() == 0f || width() == 0f

    /**
     * Get weather this area is valid or not
     * @return true if it's valid
     */
    fun isValid() = height() > 0 && width() > 0

    /**
     * Set in Screen coordinates: x=0, y=0, w=0, and h=0.
     */
    fun setEmpty() {
        // Resets to the origin, so a later union will stretch the box to include (0,0).
        topLeftX = 0f
        topLeftY = 0f
        bottomRightX = 0f
        bottomRightY = 0f
    }

    /**
     * Get a fresh new copy of this area shape
     * @return The new cloned object
     */
    fun clone() = BoundingBox(topLeftX, topLeftY, bottomRightX, bottomRightY)

    /**
     * Indentify whether this box is the same as the given other or not
     * @param other The other box to use to compare values
     * @return true if it's the same as the given one
     */
    fun isSameAs(other: BoundingBox) =
        isSameAs(other.topLeftX, other.topLeftY, other.bottomRightX, other.bottomRightY)

    /**
     * Indentify whether this box is the same as the given coordinates or not
     * @param topLeftX      The left cordinate
     * @param topLeftY      The top cordinate
     * @param bottomRightX  The right cordinate
     * @param bottomRightY  The bottom cordinate
     * @return true if it's the same as the given one
     */
    fun isSameAs(
        topLeftX: Float,
        topLeftY: Float,
        bottomRightX: Float,
        bottomRightY: Float
    ): Boolean {
        return topLeftX == this.topLeftX && topLeftY == this.topLeftY && bottomRightX == this.bottomRightX && bottomRightY == this.bottomRightY
    }

    /**
     * Transform this box to a string for display and debuging purpose
     * @return The dispalyable string
     */
    override fun toString() =
        "x:[${topLeftX}->${topLeftX + width()}] | y:[${topLeftY}->${topLeftY + height()}] | w:${width()} h:${height()}"

    /* Override the equals() and hashCode() functions of Any */
    override fun equals(other: Any?) = when {
        // Compares raw corners with Float ==, so two differently inverted empty boxes are not
        // equal.
        other === this -> true
        other == null -> false
        other !is BoundingBox -> false
        else -> topLeftX == other.topLeftX
                && topLeftY == other.topLeftY
                && bottomRightX == other.bottomRightX
                && bottomRightY == other.bottomRightY
    }

    /**
     * Combines the same four fields equals() compares, keeping equal boxes hashing alike.
     */
    override fun hashCode(): Int {
        var result = topLeftX.hashCode()
        result = 31 * result + topLeftY.hashCode()
        result = 31 * result + bottomRightX.hashCode()
        result = 31 * result + bottomRightY.hashCode()
        return result
    }
}
