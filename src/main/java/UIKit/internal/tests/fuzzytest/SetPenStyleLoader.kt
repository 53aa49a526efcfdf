/*
 * Wraps SystemCanvasBuffer.setPenStyleInternal as an unbound four-argument function. The caller
 * passes the canvas, a pixel size, a PenShape and a LineStyle, and the canvas method's Boolean
 * comes back unchanged.
 */
package UIKit.internal.tests.fuzzytest

import UIKit.app.data.LineStyle
import UIKit.app.data.PenShape
import UIKit.internal.canvas.SystemCanvasBuffer
import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Description: Класс для указания метода записи команды setPenStyle
 */
internal object SetPenStyleLoader :
    FunctionReferenceImpl(
        4, SystemCanvasBuffer::class.java, "setPenStyleInternal",
        "setPenStyleInternal\$NativeEvsKit(ILUIKit/app/data/PenShape;LUIKit/app/data/LineStyle;)Z", 0
    ),
    Function4<SystemCanvasBuffer,
            Int,
            PenShape,
            LineStyle,
            Any?> {
    /**
     * The arity of 4 includes the canvas. The JVM signature string lists only the three method
     * parameters, because the canvas is the receiver.
     */
    override fun invoke(canvas: SystemCanvasBuffer,
                        sizePixels: Int,
                        shape: PenShape,
                        lineStyle: LineStyle): Boolean =
        canvas.setPenStyleInternal(sizePixels, shape, lineStyle)
}
