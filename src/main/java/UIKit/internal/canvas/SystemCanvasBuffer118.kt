/*
 * Canvas buffer variant that sets pixelScale to 2 and adds session-offset and polygon commands,
 * both packing coordinates with add12XY at that scale.
 */
package UIKit.internal.canvas

import UIKit.app.data.FillStyle
import UIKit.app.drawPolygonOpCode
import UIKit.app.global.MTU_SIZE_TO_SEND
import UIKit.app.global.os
import UIKit.internal.helpers.OpCode

@ExperimentalUnsignedTypes
open class SystemCanvasBuffer118 : SystemCanvasBuffer104() {
    init {
        pixelScale = 2.0f
    }

    override fun setSessionParams(dx: Float, dy: Float): Boolean {
        val c = queue.Command(OpCode.setSessionParams.rawValue)
        c.add12XY(dx, dy, pixelScale)
        return c.push()
    }

    override fun drawPolygonInternal(
        xScreen: Float, yScreen: Float,
        xyPointsCopy: FloatArray,
        size: Int, style: FillStyle, convex: Boolean,
        offset: Int, stride: Int
    ): Boolean {
        // Rejects polygons whose estimated size, 2 bytes plus 3 per point, exceeds one MTU. With
        // an MTU of 100, at most 32 points fit.
        if (2 + 3 * size > MTU_SIZE_TO_SEND) {
            os.logger?.error(TAG, "drawPolygonInternal points overflow mtu")
            return false
        }

        val scale = pixelScale
        val c = queue.Command(drawPolygonOpCode)
        c.add11_6(
            style == FillStyle.fill,
            convex,
            size,
        )
        // offset counts points and stride counts floats per point; each point is shifted by the
        // screen origin before packing.
        for (index in offset until offset + size) {
            val idx = stride * index
            c.add12XY(xyPointsCopy[idx] + xScreen, xyPointsCopy[idx + 1] + yScreen, scale)
        }
        return c.push()
    }
}
