/*
 * Describes a rectangle inside a larger image as if it were a separate image, always in slot s0.
 * Loading is done by ImgSrc, after which the reported image size is reset to the sprite's size.
 * Equality and hashing add the rectangle to the parent's name-and-slot identity.
 */
package UIKit.app.resources

import UIKit.app.data.ImageType

/**
 * Sprite Image object (work as it is separate image)
 *
 * This is class that provide full information about image
 * @property spriteX Sprite X location (top left) in image
 * @property spriteY Sprite Y location (top left) in image
 * @property spriteWidth Sprite width in main image
 * @property spriteHeight Sprite height in main image
 */
open class SpriteImgSrc: ImgSrc {
    var spriteWidth = 0
        protected set
    var spriteHeight = 0
        protected set
    var spriteX = 0
        protected set
    var spriteY = 0
        protected set

    /**
     * Used only by toString.
     */
    private var tag: String = ""

    constructor(nameWithExtension: String, spriteX: Int, spriteY: Int, spriteWidth: Int, spriteHeight: Int,
                tag: String = "") : super(nameWithExtension, Slot.s0) {
        // These are preset before any load; loadResource sets them again because the parent
        // overwrites them with the full image's size.
        this.imageHeight = spriteHeight
        this.imageWidth = spriteWidth
        this.spriteHeight = spriteHeight
        this.spriteWidth = spriteWidth
        this.spriteX = spriteX
        this.spriteY = spriteY
        this.tag = tag
    }

    constructor(nameWithExtension: String, spriteX: Short, spriteY: Short, spriteWidth: Short, spriteHeight: Short,
                tag: String = "")
        : super(nameWithExtension, Slot.s0) {
        this.imageHeight = spriteHeight.toInt()
        this.imageWidth = spriteWidth.toInt()
        this.spriteHeight = spriteHeight.toInt()
        this.spriteWidth = spriteWidth.toInt()
        this.spriteX = spriteX.toInt()
        this.spriteY = spriteY.toInt()
        this.tag = tag
    }

    /**
     * The parent gets the sprite size as width and height. If the parent marks the data as failed,
     * these fields are still set.
     */
    constructor(data: ByteArray, iType: ImageType, spriteX: Int, spriteY: Int, spriteWidth: Int, spriteHeight: Int,
                tag: String = "")
        : super(data, iType, Slot.s0, spriteWidth, spriteHeight) {
        this.spriteHeight = spriteHeight
        this.spriteWidth = spriteWidth
        this.spriteX = spriteX
        this.spriteY = spriteY
        this.tag = tag
    }

    override fun loadResource(): Boolean {
        if (super.loadResource()) {
            // The parent has just stored the loaded image's full size here, or returned early
            // because data was already loaded.
            imageHeight = spriteHeight
            imageWidth = spriteWidth
            return true
        }
        return false
    }

    override fun equals(other: Any?): Boolean {
        // The parent requires both objects to be configured and to share file name and slot.
        if (!super.equals(other)) return false
        return if (other !is SpriteImgSrc) false
        else spriteHeight == other.spriteHeight && spriteWidth == other.spriteWidth && spriteX == other.spriteX &&
                spriteY == other.spriteY
    }

    override fun hashCode(): Int {
        // The rectangle is included so that sprites cut from the same file, all in slot s0, such
        // as (0,0) and (16,0), hash apart.
        return if (wasConfigured())
            "$nameWithExtension-$slot-$spriteHeight-$spriteWidth-$spriteX-$spriteY".hashCode()
        else super.hashCode()
    }

    override fun toString(): String {
        return "SpriteImgSrc | $tag | $nameWithExtension ($spriteX,$spriteY)"
    }
}
