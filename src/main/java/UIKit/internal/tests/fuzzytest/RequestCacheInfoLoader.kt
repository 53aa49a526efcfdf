/*
 * Wraps SystemCanvasBuffer.requestCacheInfo as an unbound three-argument function. It takes the
 * canvas, a SlotType and a slot byte, and returns the canvas method's Boolean unchanged.
 */
package UIKit.internal.tests.fuzzytest

import UIKit.internal.canvas.SystemCanvasBuffer
import UIKit.internal.helpers.SlotType
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Description: Класс для указания команды requestCacheInfo
 */
internal object RequestCacheInfoLoader : FunctionReferenceImpl(
    3, SystemCanvasBuffer::class.java, "requestCacheInfo",
    "requestCacheInfo\$NativeEvsKit(LUIKit/internal/helpers/SlotType;B)Z", 0
), Function3<SystemCanvasBuffer,
        SlotType,
        Byte,
        Any?> {
    /**
     * The canvas is supplied on each call, so this one shared object serves every buffer.
     */
    override operator fun invoke(
        canvas: SystemCanvasBuffer,
        slotType: SlotType,
        slot: Byte): Boolean = canvas.requestCacheInfo(slotType, slot)
}
