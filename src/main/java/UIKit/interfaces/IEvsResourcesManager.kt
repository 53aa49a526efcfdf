package UIKit.interfaces

import UIKit.app.data.FontType
import UIKit.app.data.ImageType
import UIKit.app.tech.FontData
import UIKit.app.tech.ImageData
import UIKit.app.tech.OtaVersion

import java.util.ArrayList

interface IEvsResourcesManager {
    /**
     * Load a file from resources
     * @param name Name as it appears in resources
     * @param extensionType File type extension
     * @return File data as ByteArray
     */
    fun loadFile(
        name: String, extensionType: String
    ): ByteArray?

    fun loadImage(name: String, imageType: ImageType): ImageData?

    fun loadImageAndResize(
        name: String, imageType: ImageType, w: Int, h: Int
    ): ImageData?

    fun loadFont(name: String, fontType: FontType): FontData?

    fun loadOtaData(name: String, extensionType: String): ByteArray?

    fun loadCertificateData(fileNameWithoutExt: String): ByteArray?

    fun loadDefaultCertificateData(): ByteArray?

    fun loadAndValidateApiKeyData(
        fileNameWithoutExt: String, extensionType: String, bas64PublicKey: String
    ): EvsApiTokenClaimsResult?

    fun makeHttpRequestAsync(
        urlString: String, token: String, callback: HttpRequestCallback
    )

    /**
     * Fills the list passed in rather than returning one, so callers keep ownership of it.
     */
    fun loadOtasMetaData(
        otaVersionRef: ArrayList<OtaVersion>
    )

    /**
     * Unlike most loaders here the result is non-null, so failure has to be carried inside the
     * result object.
     */
    fun validateTokenAndGetGlassesCertificateClaims(
        publicKeyBase64: String, token: String
    ): EvsGlassesClaimsResult

    /**
     * Time base for timestamps the engine compares; sleep blocks the calling thread for the given
     * milliseconds.
     */
    fun timestampMs(): Long
    fun sleep(ms: Long)

    /**
     * Takes a single file name, whereas the loaders take a name and an extension separately.
     */
    fun isFileExist(fileName: String): Boolean

    /**
     * Returns a short description of the build string environment
     */
    val buildDescription: String

    /**
     * Platform properties read by the engine; exact formats are up to each implementation.
     */
    val platformBatteryPercentage: Int
    val namespaceOrBundleId: String
    val appVersion: String
}
