/*
 * Authenticates the app with connected glasses. It picks one credential: a cached certificate for
 * the same serial, an explicit certificate, certificate files, or an API key that leads to a
 * cached or online-fetched certificate. That credential is validated against the configured public
 * key, then an auth handshake is queued to the glasses. The setters choose at most one external
 * source, since a certificate clears the key and a key clears the certificate. They refuse changes
 * while a handshake or online activation is running, or after success. beginAuth drives the
 * choice, handleAuth queues the handshake and reportHandshakeResult finishes it, keeping the
 * accepted certificate per serial for the next beginAuth.
 */
package UIKit.internal.services

import UIKit.app.EvsApp
import UIKit.app.global.READY
import UIKit.app.global.os
import UIKit.app.global.sdkInstance
import UIKit.interfaces.ActivationResult
import UIKit.interfaces.SendPriority
import UIKit.interfaces.platformName
import UIKit.internal.helpers.GlassesErrorCode
import UIKit.internal.helpers.OpCode
import UIKit.internal.helpers.Sku
import UIKit.internal.helpers.dataUtils
import UIKit.internal.managers.EvsCertificateHelper
import UIKit.services.AppErrorCode
import UIKit.services.IEvsAuthService

/**
 * The evsApp parameter is used only for the final authenticated callback; every other call to the
 * app goes through the global sdkInstance cast to EvsApp.
 */
internal class AuthService(private var evsApp: EvsApp) : BaseService(), IEvsAuthService {
    internal val TAG = "AuthService"

    /**
     * setApiKey(byte[]):
     *
     * - Sets an external API key token for authentication.
     * - Failed validation will cause auth failure.
     */
    override fun setApiKey(apiKey: ByteArray?): Boolean {
        (os.logger)?.log(TAG, "setApiKey")
        // These three guards keep the credential fixed while an online activation or a handshake
        // may still be using it, and once auth has succeeded.
        if (this.isDuringOnlineAuth) {
            (os.logger)?.warning(TAG, "setApiKey: cant set ApiKey, during online auth process")
            return false
        }

        if (this.isDuringAuth) {
            (os.logger)?.warning(TAG, "setApiKey: cant set ApiKey, during auth process")
            return false
        }

        if (this.isAuthenticated) {
            (os.logger)?.warning(TAG, "setApiKey: cant set ApiKey, already authenticated")
            return false
        }

        // A null or empty key withdraws the key request, so beginAuth falls back to certificate
        // files and bundled key files; clearing always returns true.
        if ((apiKey == null) || (apiKey.isEmpty())) {
            this.externalApiKey = null
            this.externalApiKeyRequested = false
            return true
        }

        if (!apiKey.contentEquals(this.externalCert)) {
            this.lastUsedGlassesCert = null
        }

        // Choosing a key cancels any certificate choice, so after this call at most one of
        // externalApiKeyRequested and externalCertRequested is true.
        this.externalApiKeyRequested = true

        this.externalCert = null
        this.externalCertRequested = false

        this.externalApiKey = apiKey.decodeToString()
        (os.logger)?.debug(TAG, "externalApiKey set")
        return true
    }

    /**
     * setApiKeyName(String):
     * - Loads the api key {fileNameWithoutExt}.key from the app resources and sets it.
     */
    override fun setApiKeyName(fileNameWithoutExt: String?): Boolean {
        (os.logger)?.log(TAG, "setApiKeyName: " + fileNameWithoutExt)
        // The old key is cleared before loading. If the load fails, externalApiKeyRequested stays
        // true with no key, and tryHandleToken then reports ApiKeyMissing instead of falling back
        // to bundled key files.
        this.externalApiKey = null
        if (fileNameWithoutExt == null) {
            this.externalApiKeyRequested = false
            this.lastUsedGlassesCert = null
            return true
        }

        this.externalApiKeyRequested = true

        this.externalCert = null
        this.externalCertRequested = false

        // The file is checked against the configured public key. Only its apiToken is passed on,
        // re-encoded to bytes, so setApiKey's guards and state changes apply to it.
        var data = (os.resources).loadAndValidateApiKeyData(fileNameWithoutExt, "key", this.activationRequestConfig.publicKeyForApiToken)
        if (data == null) {
            (os.logger)?.error(TAG, "setApiKeyName: failed loading key " + fileNameWithoutExt + ".key")
            this.lastUsedGlassesCert = null
            return false
        }

        return setApiKey(data.apiToken.encodeToByteArray())
    }

    /**
     * setCertificate(byte[]):
     * Sets a external certificate for authentication.
     * Failed validation will cause auth failure.
     */
    override fun setCertificate(certificate: ByteArray?): Boolean {
        (os.logger)?.log(TAG, "setCertificate")
        if (this.isDuringOnlineAuth) {
            (os.logger)?.warning(TAG, "setCertificate: cant set Certificate, during online auth process")
            return false
        }

        if (this.isDuringAuth) {
            (os.logger)?.warning(TAG, "setCertificate: cant set Certificate, during auth process")
            return false
        }

        if (this.isAuthenticated) {
            (os.logger)?.warning(TAG, "setCertificate: cant set Certificate, already authenticated")
            return false
        }

        // Changing the certificate forgets the certificate cached from the last handshake, so the
        // next beginAuth validates the new one instead of reusing the old.
        this.lastUsedGlassesSerial = null
        this.lastUsedGlassesCert = null

        if (((certificate == null) || (certificate.isEmpty()))) {
            this.externalCert = null
            this.externalCertRequested = false
            return true
        }

        // The array is copied, so later changes to the caller's array do not alter the stored
        // certificate.
        this.externalCert = certificate.copyOf()
        this.externalCertRequested = true

        this.externalApiKey = null
        this.externalApiKeyRequested = false
        return true
    }


    /**
     * setCertificateName(String):
     * - Sets the certificate name to be loaded from the app resources.
     */
    override fun setCertificateName(fileNameWithoutExt: String?): Boolean {
        (os.logger)?.log(TAG, "setCertificateName: " + fileNameWithoutExt)
        // As in setApiKeyName, a failed load leaves externalCertRequested true with no
        // certificate; tryHandleCertificateFromFile then reports ApiKeyMissing rather than trying
        // files or keys.
        this.externalCert = null
        if (fileNameWithoutExt == null) {
            this.externalCertRequested = false
            this.lastUsedGlassesCert = null
            return true
        }

        this.externalCertRequested = true

        this.externalApiKey = null
        this.externalApiKeyRequested = false

        val data = (os.resources).loadCertificateData(fileNameWithoutExt)

        if ((data != null) && (!data.isEmpty())) {
            return setCertificate(data)
        }
        (os.logger)?.error(TAG, "setCertificateName: failed loading certificate " + fileNameWithoutExt)
        this.lastUsedGlassesCert = null
        return false
    }

    /**
     * Resets both the auth state and every external credential, so the next session starts with no
     * chosen source and no cached certificate.
     */
    override fun stop() {
        super.stop()
        this.isAuthenticated = false
        this.lastUsedGlassesSerial = null
        this.lastUsedGlassesCert = null
        this.cancelAuthInternal()

        this.externalCert = null
        this.externalCertRequested = false

        this.externalApiKey = null
        this.externalApiKeyRequested = false
    }

    /**
     * Clears only the state of the handshake in flight; isAuthenticated, the lastUsed cache and
     * isDuringOnlineAuth are left for callers to reset.
     */
    private fun cancelAuthInternal() {
        this.isDuringAuth = false
        this.authStartTs = 0L
        this.authOKTs = 0L
        this.duringCert = null
        this.duringSn = null
    }


    /**
     * Set by tryHandleToken just before an online activation request, and checked by beginAuth and
     * the credential setters.
     */
    internal var isDuringOnlineAuth: Boolean = false
    private var externalCert: ByteArray? = null
    private var externalCertRequested = false

    private var externalApiKey: String? = null
    private var externalApiKeyRequested = false
    /**
     * The base URL for online activation and the public key used for every token and certificate
     * check; setAppOptions can replace either value.
     */
    private var activationRequestConfig: ActivationRequestConfig = ActivationRequestConfig(
        baseUrl = "https://activation-api.example",
        publicKeyForApiToken = "LS0tLS1CRUdJTiBQVUJMSUMgS0VZLS0tLS0KTUlJQ0lqQU5CZ2txaGtpRzl3MEJBUUVGQUFPQ0FnOEFNSUlDQ2dLQ0FnRUF2WnhDOVd6THlPd1VvWEdLU1JORgpIUmluZXlId0hYQjRlSWluSHhibEZEUEx0R3pDeHRDcmxGNjZ2c3FnMjlia01vdVBXbzd6ODFkYXNGTldnaVo0CkVSeEJwN1BJdGVDQkEyeWplWFM1ZCtvQjFzd0o0K3ZWb0pSQTlsblJMdzB6UE1JdElBb0s0NUpXZW1zRHpDTWkKMlBJNitxckpodmw1SXhhYkJWNUFqYXMrY1VyZVV4T1hPYTJMZWdnRis0bGVzWnVCUGpjc1FycS9KUTFRN29VVwpYOFk2dXlMOTJsUS93U0RzbS9nNm1GWWtzcHl3Y24vbmw5d0huQTV3RlVyOHRzSkVuR0hmNDVrVEV4eFhIZjdVCkROMzRLSXRNQ0pIckh0N3ZmbHVSTUtWbHp6cFN3THUrT1lnVXI2aklmQVVGQlIzY0pYZHdQYjZqSG5lQ0RUZkEKVE1DM0daS24raVBFTE1KYW0yYUkvY2RYWjVpWVh5Z1lHVUtiUlJCang4RjRvZWtYcHE5T1NGNFI2VloxME9QVQoxM21QTmR2bVJSekd6SWZ6WGNkeG95NE5URHJCWVJHVDRGdVo2UmpZd2plZ0N5bzVtb1JGZzh5azRzY1RLV3ZsCjJyaVlEbXh3b2grRUcwbFhnSDRnYUt3K2FNMEVrQ1B3SVo3dDZQSElpc3UyZ2ZVMXdGUXozSDlNaUNmZzh0d2YKR3RneHdKb1hoZ2RVb1phbVZLd0o0RWFWZ0l0a1ZGRmJCbytzemFVRHZsSHlQRXRYN0dqeHZWc012L09YOTMzVwpVSVNHbkpLTDJrTDlEeFVwdmdFaytTTXpjR0o2eVE5cStqRDl6eU1oNEEzam5nR3R3bXZXL1YweWtNY0RZVVFMCmhhalZBU01rZGYxUEcrTTIwMHhvZDA4Q0F3RUFBUT09Ci0tLS0tRU5EIFBVQkxJQyBLRVktLS0tLQo="
    )
    internal val evsCertificateHelper: EvsCertificateHelper = EvsCertificateHelper()

    /**
     * Both timestamps are in milliseconds from os.resources.timestampMs. authStartTs is set when a
     * handshake is queued and authOKTs when one succeeds; cancelAuthInternal sets both back to
     * zero.
     */
    internal var authStartTs: Long = 0L; private set
    internal var authOKTs: Long = 0L; private set
    internal var isAuthenticated: Boolean = false; private set
    internal var isDuringAuth: Boolean = false; private set
    /**
     * These hold the certificate and serial of the handshake in flight; reportHandshakeResult
     * promotes them to the lastUsed fields on success.
     */
    private var duringCert: ByteArray? = null
    private var duringSn: String? = null
    /**
     * This cache lets beginAuth reuse the accepted certificate for the same serial without
     * reloading or revalidating it.
     */
    private var lastUsedGlassesCert: ByteArray? = null
    private var lastUsedGlassesSerial: String? = null

    /**
     * Does nothing while an online activation or handshake is running. Otherwise the precedence
     * is: the cached certificate for this serial, then certificates (unless a key was requested),
     * then keys and online activation (unless a certificate was requested).
     */
    internal fun beginAuth(serial: String, fwVersion: Int, authSystemTimeSec: UInt) {
        if (isDuringOnlineAuth) {
            (os.logger)?.debug(TAG, "beginAuth: already during online auth")
            return
        }
        if (isDuringAuth) {
            (os.logger)?.debug(TAG, "beginAuth: already authenticating")
            return
        }
        (sdkInstance as EvsApp).reportAuthenticating(serial, fwVersion)

        // A different serial drops the cache. For example, after auth with serial "A",
        // beginAuth("B") clears it, so B's glasses never receive A's certificate.
        if (lastUsedGlassesSerial != serial) {
            this.lastUsedGlassesCert = null
            this.lastUsedGlassesSerial = null
        }
        val cert = lastUsedGlassesCert
        if (cert != null) {
            (os.logger)?.log(TAG, "beginAuth: in memory cert is used")
            handleAuth(sdkInstance as EvsApp, serial, authSystemTimeSec, cert)
            return
        }

        val namespace = (os.resources).namespaceOrBundleId
        val appVer = (os.resources).appVersion

        // The helper returns true once it has either started a handshake or reported an error;
        // false means no usable certificate file, so the flow falls through to the key path.
        if (!externalApiKeyRequested && tryHandleCertificateFromFile(
                serial,
                namespace,
                appVer,
                authSystemTimeSec
            )
        ) {
            return
        }
        if (!externalCertRequested) {
            tryHandleToken(serial, namespace, appVer, authSystemTimeSec)
        }
    }

    /**
     * Key precedence is the explicit key, then app.key, then sdk.<serial>.key, then sdk.key. A
     * valid cached online certificate starts a handshake at once, and online activation runs only
     * if there is no valid cache or it needs a refresh.
     */
    private fun tryHandleToken(
        serial: String, namespace: String, appVer: String, authSystemTimeSec: UInt
    ) {
        // When the Sku check on the serial returns true, auth fails with ApiKeyMissing without
        // looking for any key.
        if ((Sku(serial, "")).isBmwSerial()) {
            handleErrorResult(AppErrorCode.ApiKeyMissing)
            return
        }
        // An explicitly requested key that failed to load is an error; it never silently falls
        // back to bundled keys.
        if (externalApiKeyRequested && (externalApiKey == null)) {
            (os.logger)?.error(TAG, "beginAuth: auth failed - failed loading external ApiKey")
            handleErrorResult(AppErrorCode.ApiKeyMissing)
        } else {
            var apiKey = externalApiKey
            if (apiKey == null) {
                apiKey = tryLoadAppKeyToken()
                if (apiKey == null) {
                    apiKey = tryLoadSdkKeyToken(serial)
                    apiKey = apiKey ?: tryLoadSdkKeyToken()
                }
            }
            if (apiKey == null) {
                (os.logger)?.error(TAG, "beginAuth: auth failed - failed loading ApiKey")
                handleErrorResult(AppErrorCode.ApiKeyMissing)
                return
            }
            var needRefresh = false
            val onlineCert = loadOnlineCertificateFromCacheBySerial(serial)
            if (onlineCert != null) {
                val certStr = onlineCert.decodeToString()
                val result = evsCertificateHelper.validateCertificateData(
                    this.activationRequestConfig.publicKeyForApiToken, certStr, namespace, appVer
                )
                val err = result.toAppError()
                if (err == null) {
                    (os.logger)?.log(TAG, "using online cache certificate")
                    handleAuth(sdkInstance as EvsApp, serial, authSystemTimeSec, result.glassesKey)
                    // Example: the cached certificate is valid but needsRefresh is true. The
                    // handshake is already started with its key, and the online request below is
                    // still sent, but its callback only clears the flag.
                    needRefresh = result.needsRefresh
                    if (!needRefresh) {
                        return
                    }
                } else {
                    (os.logger)?.warning(TAG, "invalid cache cert: " + err + ',' + result.res)
                }
            }
            (os.logger)?.log(
                TAG,
                "beginAuth: try get certificate from online server using api key isRefresh[needRefresh:" + needRefresh + ']'
            )
            // While this flag is set, beginAuth and the credential setters are rejected. It is
            // cleared only by a matching callback, a refresh included, or by onDisconnected.
            this.isDuringOnlineAuth = true
            // The request id is a timestamp captured by the callback. If a later request has
            // replaced it (say 1000 ms, then 2500 ms), the older callback sees a mismatch and does
            // nothing.
            this.currentOnlineRequestId = (os.resources).timestampMs()
            val requestId = this.currentOnlineRequestId
            (evsCertificateHelper).activateAppOnline(
                apiKey,
                this.activationRequestConfig.publicKeyForApiToken,
                this.activationRequestConfig.baseUrl,
                serial,
                namespace,
                appVer
            ) { res, certData ->
                if (needRefresh) {
                    (os.logger)?.debug(this.TAG, "cert refresh completed with res: " + res.res)
                    // A refresh never starts a second handshake or reports errors, because the
                    // cached certificate is already being used.
                    if (currentOnlineRequestId == requestId) this.isDuringOnlineAuth = false
                } else if (currentOnlineRequestId == requestId) {
                    (os.logger)?.debug(TAG, "online cert completed with res: " + res.res)
                    this.isDuringOnlineAuth = false
                    val err = res.toAppError()
                    if (err == null) {
                        // On this path the certData returned by activation goes straight to
                        // handleAuth, while the cache and file paths pass result.glassesKey.
                        handleAuth(sdkInstance as EvsApp, serial, authSystemTimeSec, certData)
                    } else {
                        handleErrorResult(err)
                    }
                }
            }
        }
    }

    /**
     * The app key is accepted only if validation is Ok, its scopes include "app", its namespace
     * equals the local one exactly, and its app type equals platformName ignoring case. Missing
     * claims become "", so they match only empty local values; for example, a token type "IOS"
     * matches a local "ios".
     */
    private fun tryLoadAppKeyToken(): String? {
        val data = (os.resources).loadAndValidateApiKeyData(
            "app", "key", this.activationRequestConfig.publicKeyForApiToken
        )
        if (data != null) {
            val dt = data
            if (dt.result == ActivationResult.Ok && dt.claims.scopes.contains("app")) {
                val tokenAppNamespace = dt.claims.appNamespace ?: ""
                val tokenAppType = dt.claims.appType ?: ""
                val localNamespace = (os.resources).namespaceOrBundleId
                val localAppType = platformName
                (os.logger)?.log(TAG, "validate APP Token")
                (os.logger)?.log(TAG, "Local: [namespace:" + localNamespace + ", appType:" + localAppType + ']')
                (os.logger)?.log(TAG, "Token: [namespace:" + tokenAppNamespace + ", appType:" + tokenAppType + ']')
                val isSameNamespace = localNamespace == tokenAppNamespace
                (os.logger)?.log(TAG, "isSameNamespace " + isSameNamespace)
                val isSamePlatform = localAppType.equals(tokenAppType, ignoreCase = true)
                (os.logger)?.log(TAG, "isSamePlatform " + isSamePlatform)
                return if (isSameNamespace && isSamePlatform) {
                    (os.logger)?.log(TAG, "validate APP Token - OK")
                    dt.apiToken
                } else {
                    (os.logger)?.error(TAG, "invalid local app token validation")
                    null
                }
            }
        }
        (os.logger)?.log(TAG, "there is no local app token")
        return null
    }

    /**
     * With serial "X1" the file loaded is sdk.X1.key, and with no serial it is sdk.key. An sdk key
     * needs an Ok result and the "sdk" scope, with no namespace or platform check.
     */
    private fun tryLoadSdkKeyToken(serial: String? = null): String? {
        val fileName = if (serial==null) "sdk" else "sdk."+serial
        val data = (os.resources).loadAndValidateApiKeyData(
            fileName, "key", this.activationRequestConfig.publicKeyForApiToken
        )
        if (data != null) {
            val dt = data
            if (dt.result == ActivationResult.Ok && dt.claims.scopes.contains("sdk")) {
                (os.logger)?.log(TAG, "validate SDK Token")
                (os.logger)?.log(TAG, "validate SDK Token - OK")
                return dt.apiToken
            }
            (os.logger)?.error(TAG, "invalid local sdk token validation")
            return null
        }
        (os.logger)?.log(TAG, "there is no local sdk token")
        return null
    }

    private fun tryHandleCertificateFromFile(
        serial: String, namespace: String, appVer: String, authSystemTimeSec: UInt
    ): Boolean {
        // With an explicit certificate this branch always returns true, whether the handshake
        // starts or an error is reported, so no other source is tried.
        if (externalCertRequested) {
            val copy = loadExternalCertificate()
            if (copy == null) {
                handleErrorResult(AppErrorCode.ApiKeyMissing)
                return true
            }
            val result = evsCertificateHelper.validateCertificateData(
                this.activationRequestConfig.publicKeyForApiToken, copy.decodeToString(), namespace, appVer
            )
            val err = result.toAppError()
            if (err == null) {
                (os.logger)?.log(TAG, "using external certificate")
                handleAuth(sdkInstance as EvsApp, serial, authSystemTimeSec, result.glassesKey)
                return true
            }
            handleErrorResult(err)
            return true
        }

        val genericCert = loadGenericFileCertificate()
        // The generic certificate takes priority over the serial one, and only the first one found
        // is validated. An invalid generic certificate therefore returns false without trying the
        // serial file.
        val copy = genericCert ?: loadCertificateFromFileBySerial(serial)
        if (copy == null) {
            return false
        }

        val result = evsCertificateHelper.validateCertificateData(
            this.activationRequestConfig.publicKeyForApiToken, copy.decodeToString(), namespace, appVer
        )
        val err = result.toAppError()
        if (err == null) {
            (os.logger)?.log(TAG, "using local certificate")
            handleAuth(sdkInstance as EvsApp, serial, authSystemTimeSec, result.glassesKey)
            return true
        }
        (os.logger)?.error(TAG, "verify error: " + result.msg + " err:" + err)
        // Returning false on an invalid local certificate lets beginAuth still try the key path,
        // unless a certificate was explicitly requested.
        return false
    }

    private fun loadExternalCertificate(): ByteArray? {
        val certCache = this.externalCert
        if (certCache != null) {
            (os.logger)?.log(TAG, "beginAuth: using external cert")
        }
        return certCache
    }

    private fun loadGenericFileCertificate(): ByteArray? {
        val certCache = (os.resources).loadDefaultCertificateData()
        if (certCache != null) {
            (os.logger)?.log(TAG, "beginAuth: cert loaded from file - generic")
        }
        return certCache
    }

    private fun loadCertificateFromFileBySerial(serial: String): ByteArray? {
        val certCache = (os.resources).loadCertificateData(serial)
        if (certCache != null) {
            (os.logger)?.log(TAG, "beginAuth: cert loaded from file - serial based")
        }
        return certCache
    }

    private fun loadOnlineCertificateFromCacheBySerial(serial: String): ByteArray? {
        // The helper keeps the online certificate as a string; it is turned into bytes here and
        // decoded back to a string for validation in tryHandleToken.
        val s = (evsCertificateHelper).loadOnlineCachedCertificate(serial)
        if (s != null) {
            val certCache = s.encodeToByteArray()
            (os.logger)?.log(TAG, "beginAuth: online cert loaded from cache")
            return certCache
        }
        return null
    }

    /**
     * The order is to clear the handshake state, disconnect, then report the error to the app.
     */
    internal fun handleErrorResult(error: AppErrorCode) {
        (os.logger)?.error(TAG, "App auth Failed " + error)
        cancelAuthInternal();
        (sdkInstance as EvsApp).comm().disconnect();
        (sdkInstance as EvsApp).reportError(
            error, "App auth Failed " +
                    error
        )
    }

    private fun handleAuth(sdk: EvsApp, serial: String, authSystemTimeSec: UInt, cert: ByteArray) {
        (os.logger)?.log(TAG, "beginAuth: certificate is valid, try authenticating with glasses")
        isDuringAuth = true;
        authStartTs = ((os.resources).timestampMs());
        // This is the local clock minus the glasses clock, in seconds, and is used only for the
        // log. For example, local 5000 and glasses 4990 give 10.
        var systemTimeSec = ((authStartTs / 1000) - authSystemTimeSec.toLong())
        (os.logger)?.debug(TAG, "beginAuth: " + "local " +
                    (authStartTs / 1000).toString() +
                    ", fromStatus: " +
                    (authSystemTimeSec).toString() +
                    ", diff(local-glasses):" +
                    systemTimeSec +
                    "sec," +
                    (dataUtils).secondsToString(systemTimeSec))
        authOKTs = (0L);
        duringCert = cert;
        duringSn = serial
        // The handshake is queued at Critical priority. The lambda reads duringCert and the
        // timestamp when it runs, not when it is queued, so it sends whatever certificate is
        // current at send time.
        sdk.addToCachedCanvas(
            SendPriority.Critical,
            {
                val handshakeTs = ((os.resources).timestampMs() / 1000).toInt()
                (os.logger)?.debug(TAG, "beginAuth: handshakeTs=" + handshakeTs)
                (it).auth(handshakeTs, duringCert!!)
            })
        (os.logger)?.log(TAG, "Begin Auth process started OK")
    }

    internal fun reportHandshakeResult(opCode: OpCode, result: GlassesErrorCode) {
        (os.logger)?.log(TAG, "reportHandshakeResult: " + opCode + ':' + (result))
        // Only handshake results matter here, and they are ignored while the global READY flag is
        // set.
        if (opCode != (OpCode.handshake)) {
            return
        }

        if (READY) {
            (os.logger)?.log(TAG, "reportHandshakeResult: SKIPPING, in READY STATE")
            return
        }

        this.isAuthenticated = (result == GlassesErrorCode.no_error);
        if (this.isAuthenticated) {
            // The certificate must be copied before cancelAuthInternal below, which nulls
            // duringCert and duringSn.
            this.lastUsedGlassesCert = this.duringCert
            this.lastUsedGlassesSerial = this.duringSn
            (os.logger)?.log(TAG, "reportHandshakeResult: AUTH OK")
        } else {
            this.lastUsedGlassesCert = null
            this.lastUsedGlassesSerial = null
            (os.logger)?.error(TAG, "reportHandshakeResult: AUTH ERR")

            val err: AppErrorCode

            // Both bad_appid and appid_in_use map to OtherAppIsConnected, bad_time to
            // ApiKeyExpired and bad_sn to ApiKeyBadSerial; every other code becomes ApiKeyInvalid.
            when (result) {
                GlassesErrorCode.handshake_bad_appid -> {
                    err = AppErrorCode.OtherAppIsConnected
                }
                GlassesErrorCode.handshake_bad_time -> {
                    err = AppErrorCode.ApiKeyExpired
                }
                GlassesErrorCode.handshake_bad_sn -> {
                    err = AppErrorCode.ApiKeyBadSerial
                }
                GlassesErrorCode.handshake_appid_in_use -> {
                    err = AppErrorCode.OtherAppIsConnected
                }
                else -> {
                    err = AppErrorCode.ApiKeyInvalid
                }
            }
            (sdkInstance as EvsApp).reportError(err, "failed validating api key " + err)
        }
        this.cancelAuthInternal()
        if (this.isAuthenticated) {
            // authOKTs is set after cancelAuthInternal, which would otherwise reset it to zero.
            this.authOKTs = ((os.resources).timestampMs())
        }
        // The app is told the outcome on both success and failure, before any disconnect on
        // failure.
        evsApp.authenticated(this.isAuthenticated, false)

        if (!this.isAuthenticated) {
            if (result == (GlassesErrorCode.handshake_bad_appid)) {
                (os.logger)?.warning(TAG, "reportHandshakeResult: handshake_bad_appid")
            }
            (os.logger)?.warning(TAG, "reportHandshakeResult: Disconnecting")
            (sdkInstance as EvsApp).comm().disconnect()
        }
    }

    /**
     * A failed connection is handled like a disconnect, so a pending online activation is reported
     * as failed.
     */
    override fun onFailedToConnect() {
        this.onDisconnected()
    }

    override fun onDisconnected() {
        if (this.isDuringOnlineAuth) {
            // Still inside online activation: drop the link and report the activation failure
            // (the flag is cleared first, as the disconnect may report back into this method)
            this.isDuringOnlineAuth = false
            (sdkInstance as EvsApp).comm().disconnect()

            (sdkInstance as EvsApp).reportError(
                AppErrorCode.ActivationError,
                "App Activation Failed"
            )
        }
        // The lastUsed cache is kept, so reconnecting to the same serial reuses the accepted
        // certificate.
        this.isAuthenticated = false
        this.cancelAuthInternal()
    }

    /**
     * This holds the id of the latest online activation request; tryHandleToken's callbacks
     * compare it with their captured id.
     */
    internal var currentOnlineRequestId: Long = 0L

    private var _options: HashSet<String> = hashSetOf()
    /**
     * The set is stored by reference. Each entry that starts with baseUrl or publicKeyForApiToken
     * sets that config field to the text between its first and second comma; for example,
     * "publicKeyForApiToken,ABC" sets the key to "ABC".
     */
    internal fun setAppOptions(options: HashSet<String>) {
        this._options = options
        this._options.forEach { option ->
            if (option.startsWith("baseUrl")) {
                this.activationRequestConfig.baseUrl = option.split(",")[1]
            }
            if (option.startsWith("publicKeyForApiToken")) {
                this.activationRequestConfig.publicKeyForApiToken = option.split(",")[1]
            }
        }
    }
}
