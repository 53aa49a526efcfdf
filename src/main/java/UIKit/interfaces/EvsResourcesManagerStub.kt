package UIKit.interfaces

import UIKit.app.data.FontType
import UIKit.app.data.ImageType
import UIKit.app.tech.FontData
import UIKit.app.tech.ImageData
import UIKit.app.tech.OtaVersion

import java.util.ArrayList

internal class EvsResourcesManagerStub : IEvsResourcesManager {
    override fun loadFile(name: String, extensionType: String): ByteArray? {
        TODO("Not yet implemented")
    }

    override fun loadImage(name: String, imageType: ImageType): ImageData? {
        TODO("Not yet implemented")
    }

    override fun loadImageAndResize(name: String, imageType: ImageType, w: Int, h: Int): ImageData? {
        TODO("Not yet implemented")
    }

    override fun loadFont(name: String, fontType: FontType): FontData? {
        TODO("Not yet implemented")
    }

    override fun loadOtaData(name: String, extensionType: String): ByteArray? {
        TODO("Not yet implemented")
    }

    override fun loadCertificateData(fileNameWithoutExt: String): ByteArray? {
        TODO("Not yet implemented")
    }

    override fun loadDefaultCertificateData(): ByteArray? {
        TODO("Not yet implemented")
    }

    override fun loadAndValidateApiKeyData(fileNameWithoutExt: String, extensionType: String, bas64PublicKey: String)
    : EvsApiTokenClaimsResult? {
        TODO("Not yet implemented")
    }

    /**
     * The callback is never invoked, neither onHttpSuccess nor onHttpError. The throw happens
     * synchronously on the caller's thread.
     */
    override fun makeHttpRequestAsync(urlString: String, token: String, callback: HttpRequestCallback) {
        TODO("Not yet implemented")
    }

    override fun loadOtasMetaData(otaVersionRef: ArrayList<OtaVersion>) {
        TODO("Not yet implemented")
    }

    /**
     * The return type is non-null, yet no result is produced: the call throws before any claims
     * object exists.
     */
    override fun validateTokenAndGetGlassesCertificateClaims(publicKeyBase64: String, token: String)
            : EvsGlassesClaimsResult {
        TODO("Not yet implemented")
    }

    /**
     * The timing helpers throw too, so code that measures time or waits through this manager
     * cannot run against the stub.
     */
    override fun timestampMs(): Long {
        TODO("Not yet implemented")
    }

    override fun sleep(ms: Long) {
        TODO("Not yet implemented")
    }

    override fun isFileExist(fileName: String): Boolean {
        TODO("Not yet implemented")
    }

    override val buildDescription: String
        get() = TODO("Not yet implemented")
    override val platformBatteryPercentage: Int
        get() = TODO("Not yet implemented")
    override val namespaceOrBundleId: String
        get() = TODO("Not yet implemented")
    override val appVersion: String
        get() = TODO("Not yet implemented")
}
