/*
 * Carries raw image bytes with their ImageType; height and width default to 0 when not given.
 */
package UIKit.app.tech

import UIKit.app.data.ImageType

data class ImageData(
    var data: ByteArray,
    @Suppress("unused")
    var imageType: ImageType,
    @Suppress("unused")
    var height: Int = 0,
    @Suppress("unused")
    var width: Int = 0
)
