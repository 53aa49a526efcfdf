// Stand-in for the phone platform's resources manager: files, images, fonts and OTA files come
// from a folder (stubs/res by default); the clock is the real one. It also stands in for the
// licence: every API key and certificate is refused, and the activation server always errors.
package stubs

import UIKit.app.data.FontType
import UIKit.app.data.GlassesType
import UIKit.app.data.ImageType
import UIKit.app.tech.FontData
import UIKit.app.tech.ImageData
import UIKit.app.tech.OtaMetaData
import UIKit.app.tech.OtaVersion
import UIKit.interfaces.ActivationResult
import UIKit.interfaces.EvsApiTokenClaimsResult
import UIKit.interfaces.EvsGlassesClaims
import UIKit.interfaces.EvsGlassesClaimsResult
import UIKit.interfaces.HttpRequestCallback
import UIKit.interfaces.IEvsResourcesManager
import java.io.File
import javax.imageio.ImageIO

class ResourcesManagerStub(private val folder: File = File("stubs/res")) : IEvsResourcesManager {
    /** Names of the key and certificate files the SDK asked for, in order. */
    val licenceRequests = ArrayList<String>()
    /** URLs the SDK sent to the activation server. */
    val httpRequests = ArrayList<String>()

    private fun file(name: String) = File(folder, name.removePrefix("file://"))

    override fun loadFile(name: String, extensionType: String): ByteArray? =
        file("$name.$extensionType").takeIf { it.isFile }?.readBytes()

    override fun loadImage(name: String, imageType: ImageType): ImageData? {
        val bytes = loadFile(name, imageType.name) ?: return null
        val image = ImageIO.read(bytes.inputStream()) ?: return null
        return ImageData(bytes, imageType, image.height, image.width)
    }

    override fun loadImageAndResize(name: String, imageType: ImageType, w: Int, h: Int) = loadImage(name, imageType)

    /** The SDK passes the name without its extension ("digits.4bpp" for digits.4bpp.sif). */
    override fun loadFont(name: String, fontType: FontType): FontData? =
        loadFile(name, fontType.toResourceExt())?.let { FontData(it) }

    override fun loadOtaData(name: String, extensionType: String) = loadFile(name, extensionType)

    override fun loadCertificateData(fileNameWithoutExt: String): ByteArray? {
        licenceRequests.add("$fileNameWithoutExt.cert")
        return loadFile(fileNameWithoutExt, "cert")
    }

    override fun loadDefaultCertificateData(): ByteArray? = loadCertificateData("default")

    /** The licence check stays in force: no key file is ever accepted. */
    override fun loadAndValidateApiKeyData(fileNameWithoutExt: String, extensionType: String, bas64PublicKey: String): EvsApiTokenClaimsResult? {
        licenceRequests.add("$fileNameWithoutExt.$extensionType")
        return null
    }

    /** The activation server cannot be reached from here: every request errors. */
    override fun makeHttpRequestAsync(urlString: String, token: String, callback: HttpRequestCallback) {
        httpRequests.add(urlString)
        callback.onHttpError("activation server unavailable")
    }

    /** Reads ota/otas.txt: one OTA a line, "version;releaseDate;required;formal;stFile;maximFile;extension". */
    override fun loadOtasMetaData(otaVersionRef: ArrayList<OtaVersion>) {
        val list = file("ota/otas.txt").takeIf { it.isFile } ?: return
        list.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.forEach { line ->
            val f = line.split(';').map { it.trim() }
            val ota = OtaVersion(f[0].toInt(), f[1], f[2].toBoolean(), f[3].toBoolean())
            ota.color = OtaMetaData(GlassesType.color, f[0].toInt(), "", f[6], "ota/" + f[4], "ota/" + f[5])
            otaVersionRef.add(ota)
        }
    }

    /** The licence check stays in force: no certificate is ever valid. */
    override fun validateTokenAndGetGlassesCertificateClaims(publicKeyBase64: String, token: String) =
        EvsGlassesClaimsResult(ActivationResult.CertificateInvalidSignature, EvsGlassesClaims())

    override fun timestampMs() = System.currentTimeMillis()
    override fun sleep(ms: Long) = Thread.sleep(ms)
    override fun isFileExist(fileName: String) = file(fileName).isFile

    override val buildDescription = "stubs"
    override val platformBatteryPercentage = 100
    override val namespaceOrBundleId = "com.example.glasses"
    override val appVersion = "1.0"
}
