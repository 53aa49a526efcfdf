/*
 * Canvas buffer variant whose sprite drawing refuses any slot above 0. It sends the slot,
 * position, sprite origin and sprite size as pairs packed by add12XY at pixelScale.
 */
package UIKit.internal.canvas

import UIKit.internal.helpers.OpCode

@ExperimentalUnsignedTypes
open class SystemCanvasBuffer104 : SystemCanvasBuffer() {
    override fun drawSpriteImageInternal(slot: Int, x: Float, y: Float, spriteX: Float, spriteY: Float, spriteWidth: Float, spriteHeight: Float): Boolean {
        if (slot > 0) {
            return false
        }
        val scale = pixelScale
        val c = queue.Command(OpCode.drawSprite.rawValue)

        c.add(slot.toByte())
        c.add12XY(x, y, scale)
        c.add12XY(spriteX, spriteY, scale)
        c.add12XY(spriteWidth, spriteHeight, scale)
        return c.push()
    }


}
