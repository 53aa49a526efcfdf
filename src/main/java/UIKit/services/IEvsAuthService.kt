package UIKit.services

/**
 * Every setter here must be called before os.start(). Passing null is accepted by the signatures.
 */
interface IEvsAuthService {
  /**
   * Set a fixed API key. This must be called before os.start() and can be used for development
   * to override on-disk, default or custom keys. API keys can normally expire, therefore for production use
   * the integrator must ensure to rely on the regularly released default or on-disk keys.
   * @param apiKey byte array containing the binary API key.
   * @return true if set successfully and it's compatible with the current version.
   */
  fun setApiKey(apiKey: ByteArray?): Boolean

  /**
   * Set a custom name for on-disk API key. This must be called before os.start().
   * @param fileNameWithoutExt name of the API key file, without the extension.
   * @return true if the name was accepted, or false if associated file was not found or the key file is incompatible
   * with the current version.
   */
  fun setApiKeyName(fileNameWithoutExt: String?): Boolean

  /**
   * Set a fixed certificate key. This must be called before os.start().
   * @param certificate byte array containing the binary certificate.
   * @return true if the certificate belongs to this application and to the connected device.
   */
  fun setCertificate(certificate: ByteArray?): Boolean

  /**
   * Set a custom name for on-disk certificate key. This must be called before os.start().
   * @param fileNameWithoutExt name of the certificate file, without the extension.
   * @return true if the certificate belongs to this application and to the connected device.
   */
  fun setCertificateName(fileNameWithoutExt: String?): Boolean
}
