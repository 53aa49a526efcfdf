/*
 * Wraps SystemCanvasBuffer.loadImageInternal as an unbound four-argument function. The caller
 * passes the canvas first, then the slot, the image bytes and the image type, and gets back the
 * Boolean that the canvas method returns.
 */
package UIKit.internal.tests.fuzzytest

import UIKit.app.data.ImageType
import UIKit.internal.canvas.SystemCanvasBuffer
import UIKit.internal.helpers.ImageSlot
import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Description: Класс для указания метода загрузки изображения loadImageInternal.
 */
internal object LoadPngImageLoader :
    FunctionReferenceImpl(
        4, SystemCanvasBuffer::class.java, "loadImageInternal",
        "loadImageInternal\$NativeEvsKit(LUIKit/internal/helpers/ImageSlot;[BLUIKit/app/data/ImageType;)Z", 0
    ),
    Function4<SystemCanvasBuffer,
            ImageSlot,
            ByteArray,
            ImageType,
            Any?> {

    /**
     * The arity of 4 counts the canvas as the first argument. The Any? return declared by
     * Function4 is narrowed to Boolean here.
     */
    override operator fun invoke(
        canvas: SystemCanvasBuffer,
        slot: ImageSlot,
        imageData: ByteArray,
        imageType: ImageType): Boolean {
        return canvas.loadImageInternal(slot, imageData, imageType)
    }
}
