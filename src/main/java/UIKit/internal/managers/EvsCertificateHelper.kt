/*
 * Downloads an activation certificate for a device serial, checks it, and caches accepted
 * certificates in preferences under one key per serial. The path runs from activateAppOnline,
 * which builds the request URL and calls os.resources.makeHttpRequestAsync, through
 * validateCertificateData to savedOnlineCertificateToCache, and ends at the caller's onCompleted.
 * Only certificates with no error are cached. A comma-separated serial list, newest first, records
 * which per-serial keys exist, so clearCertificateCache can remove them. Extra query parameters
 * are held in a field and read each time a URL is built, so they must be set before the download
 * starts.
 */
package UIKit.internal.managers

import UIKit.app.SDK
import UIKit.app.global.os
import UIKit.interfaces.ActivationResult
import UIKit.interfaces.HttpRequestCallback
import UIKit.services.AppErrorCode

class EvsCertificateHelper {
    private val TAG = "AuthService"
    /**
     * Each cached certificate is stored under this prefix, a hyphen and the serial, for example
     * "glassesActivationCertificate-ABC123".
     */
    private val PREF_GLASSES_KEY = "glassesActivationCertificate"
    /**
     * Holds the cached serials as one comma-separated string with the newest first, or an empty
     * string once cleared.
     */
    private val PREF_SERIAL_LIST_KEY = "serialsList"
    /**
     * Stays null until the setter is called; null or blank means nothing is appended to the
     * certificate URL.
     */
    private var certificateAdditionalQueryParams : String? = null

    /**
     * Carries the outcome of one download or validation; glassesKey is empty on every path in this
     * class that does not end in Ok.
     */
    data class CertificateValidationResult(var glassesKey: ByteArray = ByteArray(0),
                                           var res: ActivationResult,
                                           var needsRefresh: Boolean = false) {
        var hasError: Boolean = false
        var msg: String = ""

        /**
         * Sets msg and hasError from res when the object is built, so hasError is false only for
         * Ok; changing res later does not update them.
         */
        init {
            when (res) {
                ActivationResult.Ok -> {
                    msg = "Certificate ok"
                    hasError = false
                }
                ActivationResult.CertificateBadOrMalformed -> {
                    msg = "Invalid Certificate"
                    hasError = true
                }
                ActivationResult.CertificateExpired -> {
                    msg = "Certificate Expired"
                    hasError = true
                }
                ActivationResult.CertificateInvalidSignature -> {
                    msg = "Invalid Certificate Signature"
                    hasError = true
                }
                ActivationResult.CertificateInvalidApp -> {
                    msg = "Invalid Certificate App Id"
                    hasError = true
                }
                ActivationResult.CertificateInvalidSerial -> {
                    msg = "Invalid Certificate Serial"
                    hasError = true
                }
                ActivationResult.CertificateInvalidVersion -> {
                    msg = "Invalid certificate app version"
                    hasError = true
                }
                ActivationResult.ServerError -> {
                    msg = "Server or Internet Error"
                    hasError = true
                }
            }
        }

        /**
         * Maps several distinct certificate failures to ApiKeyInvalid, so callers lose the detail;
         * msg still holds it.
         */
        fun toAppError() : AppErrorCode? {
            return when (res) {
                ActivationResult.Ok -> null
                ActivationResult.CertificateBadOrMalformed -> AppErrorCode.ApiKeyInvalid
                ActivationResult.CertificateExpired -> AppErrorCode.ApiKeyExpired
                ActivationResult.CertificateInvalidSignature -> AppErrorCode.ApiKeyInvalid
                ActivationResult.CertificateInvalidApp -> AppErrorCode.ApiKeyInvalid
                ActivationResult.CertificateInvalidSerial -> AppErrorCode.ApiKeyBadSerial
                ActivationResult.CertificateInvalidVersion -> AppErrorCode.ApiKeyInvalid
                ActivationResult.ServerError -> AppErrorCode.ActivationError
            }
        }
    }

    fun setGenerateCertificateAdditionalQueryParams(params : String?) {
        certificateAdditionalQueryParams = params
    }

    /**
     * The second argument of onCompleted is always the same array as the result's glassesKey.
     */
    fun activateAppOnline(token: String,
                          publicKeyBase64: String,
                          baseUrl: String,
                          serial: String,
                          packageName: String,
                          version: String,
                          onCompleted: (CertificateValidationResult, ByteArray) -> Unit) {
        os.logger?.log(TAG,"tryDownloadGlassesCertificate")

        // serial, packageName and version are inserted as given, with no encoding.
        var url = "$baseUrl/maverick/certificate?serial=$serial&namespace=$packageName&appVersion=$version"
        if (!this.certificateAdditionalQueryParams.isNullOrBlank()) {
            if (SDK.TECH_SUPPORT)
                os.logger?.warning(TAG, "additional params: ${this.certificateAdditionalQueryParams}")

            // The stored text is appended after an ampersand exactly as given, so the caller must
            // pass ready-made key=value pairs.
            url += "&${this.certificateAdditionalQueryParams}"
        }

        os.resources.makeHttpRequestAsync(url, token, object : HttpRequestCallback {
            override fun onHttpSuccess(cert: String) {
                os.logger?.debug(TAG,"Certificate Http call ok")
                // The response body is treated as the token to validate, checked against the
                // package name and version sent in the request.
                val validationResult = validateCertificateData(publicKeyBase64, cert, packageName, version)
                if (validationResult.hasError) {
                    onCompleted(validationResult, validationResult.glassesKey)
                    return
                }
                // Caching happens only after validation passes, so a rejected certificate never
                // replaces an older cached one.
                savedOnlineCertificateToCache(cert, serial)
                onCompleted(validationResult, validationResult.glassesKey)
                return
            }

            override fun onHttpError(error: String) {
                val e =  "Server Error: $error"
                os.logger?.error(TAG,e)
                // Any HTTP failure becomes ServerError with an empty key, which toAppError maps to
                // ActivationError.
                onCompleted(CertificateValidationResult(res = ActivationResult.ServerError), ByteArray(0))
                return
            }
        })
    }

    // - Save downloaded certificate to cache
    // - Saves a list of Serial numbers for each Certificate cached
    private fun savedOnlineCertificateToCache(certData: String, serial: String) {
        // With no stored list, split gives one empty element, so the size check fails and the
        // empty-string branch below adds the first serial alone.
        val serialsListCache = os.preferences.loadString(PREF_SERIAL_LIST_KEY) ?: ""
        var serialsArray = serialsListCache.split(",")
        var updatedSerialsList = serialsListCache

        // With six or more entries, the last, oldest serial is dropped before the new one is
        // prepended, so the list settles at six entries. With five, nothing is dropped, which
        // gives six. A serial already in the list is prepended again.
        if (serialsArray.size > 5) { // Remove oldest cached certificate
            val serialToRemove = serialsArray.last()
            os.preferences.saveString("$PREF_GLASSES_KEY-$serialToRemove", null)
            serialsArray = serialsArray.dropLast(1)
            updatedSerialsList = serialsArray.joinToString(",")
            updatedSerialsList = "$serial,$updatedSerialsList"
        } else if (updatedSerialsList == "") {
            updatedSerialsList = "$serial"
        } else {
            updatedSerialsList = "$serial,$updatedSerialsList"
        }

        os.preferences.saveString(PREF_SERIAL_LIST_KEY, updatedSerialsList)
        // The certificate is written after the list, under the same serial-based key that
        // loadOnlineCachedCertificate reads.
        os.preferences.saveString("$PREF_GLASSES_KEY-$serial", certData)
        os.logger?.debug(TAG,"did save certData len:${certData.length}")
    }

    internal fun clearCertificateCache() {
        os.logger?.debug(TAG,"clearCertificateCache")

        // On an empty list, split still yields one empty element, so the loop clears the bare
        // prefix key and the list is rewritten as an empty string.
        val serialsListCache = os.preferences.loadString(PREF_SERIAL_LIST_KEY) ?: ""
        val serialsArray = serialsListCache.split(",")

        if (!serialsArray.isNullOrEmpty()) {
            for (serial in serialsArray) {
                os.logger?.debug(TAG,"clearCertificateCache - clearing $serial")
                os.preferences.saveString("$PREF_GLASSES_KEY-$serial", null)
            }
            os.logger?.debug(TAG,"clearCertificateCache - clearing serials List")
            os.preferences.saveString(PREF_SERIAL_LIST_KEY, "")
        }
    }

    /**
     * Returns the raw cached token with no checks; callers pass it through validateCertificateData
     * before use.
     */
    internal fun loadOnlineCachedCertificate(serial: String) : String? {
        return os.preferences.loadString("$PREF_GLASSES_KEY-$serial")
    }

    /**
     * Checks run in order: signature and claims in os.resources, then expiry, namespace, version.
     * The first failure returns with an empty key.
     */
    internal fun validateCertificateData(publicKeyBase64: String, token: String, namespace: String, version: String) : CertificateValidationResult {
        os.logger?.log(TAG,"validateCertificateData")

        try {
            val res = os.resources.validateTokenAndGetGlassesCertificateClaims(publicKeyBase64, token)
            if (res.result != ActivationResult.Ok) {
                // needsRefresh is set only when the failure is expiry, which tells the caller a
                // new download may help.
                return CertificateValidationResult(glassesKey = ByteArray(0), res = res.result, needsRefresh = res.result == ActivationResult.CertificateExpired)
            }

            val glassesKey = res.claims.glassesCertificate
            val namespaceFromToken = res.claims.appNamespace
            val tokenExpiryEpoch = res.claims.expirationTimestamp
            // The expiry claim is compared with this millisecond clock, so both must be in the
            // same unit.
            val currentSystemEpoch = os.resources.timestampMs()
            val appVersion = res.claims.appVersion

            // check expiration
            if (currentSystemEpoch > tokenExpiryEpoch) {
                return CertificateValidationResult(glassesKey = ByteArray(0), res = ActivationResult.CertificateExpired, needsRefresh = true)
            }

            // check namespace
            if (namespaceFromToken != "*" && namespace != namespaceFromToken) {
                return CertificateValidationResult(glassesKey = ByteArray(0), res = ActivationResult.CertificateInvalidApp, needsRefresh = false)
            }

            // check version
            if (appVersion != "*" && appVersion != version) {
                return CertificateValidationResult(glassesKey = ByteArray(0), res = ActivationResult.CertificateInvalidVersion, needsRefresh = false)
            }

            // Refresh ahead of time when the certificate expires soon
            val _4_days_in_milliseconds = 345600000L
            // For example, a certificate expiring 3 days from now (259200000 ms) is under
            // 345600000 ms, so the result is Ok with needsRefresh true.
            val needPreemptiveRefresh = tokenExpiryEpoch - currentSystemEpoch < _4_days_in_milliseconds

            return CertificateValidationResult(glassesKey = glassesKey, res = ActivationResult.Ok, needsRefresh = needPreemptiveRefresh)
        } catch (e : Exception) {
            // Any exception from parsing or reading claims is reported as a malformed certificate,
            // with no refresh requested.
            return CertificateValidationResult(glassesKey = ByteArray(0), res = ActivationResult.CertificateBadOrMalformed, needsRefresh = false)
        }
    }
}
