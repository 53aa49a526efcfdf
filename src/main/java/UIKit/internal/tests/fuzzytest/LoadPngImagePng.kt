package UIKit.internal.tests.fuzzytest

import UIKit.app.data.ImageType
import kotlin.jvm.functions.Function0

/**
 * Description: Класс для указания типа ImageType (png).
 */
internal object LoadPngImagePng : Function0<ImageType> {
    /**
     * Always returns png, so every generated loadPngImage command uses the same image type.
     */
    override operator fun invoke() = ImageType.png
}
