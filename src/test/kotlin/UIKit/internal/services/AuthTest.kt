/*
 * Tests the authentication that runs once connected glasses report their status. Depending on the
 * auth setters called, the SDK checks certificate files, then API key files, then an online
 * activation certificate, and on failure reports an app error and disconnects. The Licence wrapper
 * records every certificate and key check, can supply chosen claims, and can hold back activation
 * answers until the test releases them. Results are read from h.events as "auth:<serial>" and
 * "error:<code>". Further tests cover credentials refused while activating and once ready,
 * handshake error codes, claim checks in EvsCertificateHelper, and the options that set the server
 * and the public key.
 */
package UIKit.internal.services

import UIKit.app.SdkHarness
import UIKit.app.SdkHarness.Companion.SERIAL
import UIKit.interfaces.ActivationResult
import UIKit.interfaces.EvsGlassesClaims
import UIKit.interfaces.EvsGlassesClaimsResult
import UIKit.interfaces.HttpRequestCallback
import UIKit.interfaces.IEvsResourcesManager
import UIKit.internal.helpers.OpCode
import UIKit.internal.managers.EvsCertificateHelper
import UIKit.services.AppErrorCode
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.ContextStub
import stubs.GlassesMessages.commandResult
import stubs.GlassesMessages.systemStatus
import stubs.ResourcesManagerStub
import java.io.File

/**
 * The licence stand-in as the SDK sees it, with what a test supplies on top: the claims a
 * certificate check returns (never an accepted one), and activation answers held back until the
 * test lets the stand-in give them (always its error).
 */
private class Licence(val stub: ResourcesManagerStub = ResourcesManagerStub(File("stubs/res/licence"))) :
    IEvsResourcesManager by stub {
    /**
     * When set, claims takes the place of the stub's certificate check, so a test can supply
     * chosen claims or throw.
     */
    var claims: (() -> EvsGlassesClaimsResult)? = null
    val checked = ArrayList<String>() // "publicKey:token" of every certificate check
    val keys = ArrayList<String>() // the public key of every key file check
    /**
     * While holdAnswers is true, each activation request is stored in held rather than passed on,
     * and the stub answers only when the test calls that entry.
     */
    var holdAnswers = false
    val held = ArrayList<() -> Unit>()

    override fun validateTokenAndGetGlassesCertificateClaims(publicKeyBase64: String, token: String): EvsGlassesClaimsResult {
        checked += "$publicKeyBase64:$token"
        // The check is recorded before the result is chosen, so it stays listed even when the
        // claims lambda throws.
        return claims?.invoke() ?: stub.validateTokenAndGetGlassesCertificateClaims(publicKeyBase64, token)
    }

    override fun loadAndValidateApiKeyData(fileNameWithoutExt: String, extensionType: String, bas64PublicKey: String) =
        stub.loadAndValidateApiKeyData(fileNameWithoutExt, extensionType, bas64PublicKey).also { keys += bas64PublicKey }

    override fun makeHttpRequestAsync(urlString: String, token: String, callback: HttpRequestCallback) {
        if (holdAnswers) held += { stub.makeHttpRequestAsync(urlString, token, callback) }
        else stub.makeHttpRequestAsync(urlString, token, callback)
    }
}

class AuthTest {
    private var sdk: SdkHarness? = null
    /**
     * JUnit creates a new test instance for each method by default, so every test starts with
     * empty records.
     */
    private val licence = Licence()
    /**
     * The activation URL the SDK should build from the default base URL, the harness serial, the
     * app namespace and the app version.
     */
    private val url = "https://activation-api.example/maverick/certificate?serial=$SERIAL&namespace=com.example.glasses&appVersion=1.0"

    @AfterEach
    fun tearDown() { sdk?.close() }

    /**
     * The context gets the raw stub as resources and the Licence wrapper as resources manager, so
     * the checks pass through the wrapper's recording.
     */
    private fun harness(options: HashSet<String>? = null) =
        SdkHarness(ContextStub(resources = licence.stub, resourcesManager = licence), options).also { sdk = it }

    /** Connects, lets the glasses report their status, and returns what the SDK then did. */
    private fun SdkHarness.authOnce(serial: String = SERIAL): List<String> {
        // Clears every record, so the returned list describes only this attempt.
        events.clear(); licence.stub.licenceRequests.clear(); licence.stub.httpRequests.clear()
        app.comm().connect()
        deliver(systemStatus(serial, 118, 80))
        // authOnce asserts that the attempt ended in a disconnect, so it only fits attempts that
        // are expected to fail.
        assertFalse(channel.isConnected)
        // Error events come first, then the licence files requested, then the HTTP URLs.
        return events.filter { it.startsWith("error") } + licence.stub.licenceRequests + licence.stub.httpRequests
    }

    @Test
    fun `an API key is refused by the activation server with an error and a disconnect`() {
        val h = harness()
        assertTrue(h.app.auth().setApiKey("app-api-key".encodeToByteArray()))
        h.app.comm().connect()
        h.deliver(systemStatus(SERIAL, 118, 80))
        // The stub answers the activation request with its error, so ActivationError follows the
        // auth event.
        assertEquals(listOf("auth:$SERIAL", "error:ActivationError"), h.events)
        assertEquals(listOf(url), licence.stub.httpRequests)
        assertFalse(h.channel.isConnected)
    }

    @Test
    fun `beginAuth tries certificates, then keys, then the online certificate, as the setters ask`() {
        val h = harness()
        val auth = h.app.auth()
        // The key files are tried in this order after the certificate files.
        val keyFiles = listOf("app.key", "sdk.$SERIAL.key", "sdk.key")
        // the per-serial file is there but refused, so the keys are tried
        assertEquals(listOf("error:ApiKeyMissing", "default.cert", "$SERIAL.cert") + keyFiles, h.authOnce())
        // serials the Sku excludes never reach the keys
        assertEquals(listOf("error:ApiKeyMissing", "default.cert", "123456100001.cert"), h.authOnce("123456100001"))

        // a certificate from a file is used alone, with no fallback; an API key then replaces it
        assertTrue(auth.setCertificateName("mycert"))
        // Only the named certificate is checked; its failure gives ApiKeyInvalid and no bundled
        // file is tried.
        assertEquals(listOf("error:ApiKeyInvalid"), h.authOnce())
        assertTrue(auth.setApiKey("k".encodeToByteArray()))
        // The API key replaces the certificate, so the attempt goes online and ends in
        // ActivationError.
        assertEquals(listOf("error:ActivationError", url), h.authOnce())
        assertTrue(auth.setCertificate("c".encodeToByteArray()))
        assertEquals(listOf("error:ApiKeyInvalid"), h.authOnce())
        // An empty certificate clears the setting and brings back the default sequence.
        assertTrue(auth.setCertificate(ByteArray(0)))
        assertEquals(listOf("error:ApiKeyMissing", "default.cert", "$SERIAL.cert") + keyFiles, h.authOnce())

        // an API key that fails to load is not replaced by the bundled ones
        assertFalse(auth.setApiKeyName("mykey"))
        assertEquals(listOf("error:ApiKeyMissing"), h.authOnce())
        assertTrue(auth.setApiKeyName(null))
        // A failed setCertificateName, like the failed setApiKeyName before it, leaves an attempt
        // that tries no file and reports ApiKeyMissing.
        assertFalse(auth.setCertificateName("nocert"))
        assertEquals(listOf("error:ApiKeyMissing"), h.authOnce())

        // an online certificate cached for the serial is checked before the activation request
        assertTrue(auth.setApiKey("k".encodeToByteArray()))
        // Online certificates are cached under "glassesActivationCertificate-" followed by the
        // serial.
        h.context.preferences.saveString("glassesActivationCertificate-$SERIAL", "cached")
        licence.checked.clear()
        assertEquals(listOf("error:ActivationError", url), h.authOnce())
        // The cached value reached the check as its token; since the stub refuses it, the
        // activation request still follows.
        assertTrue(licence.checked.single().endsWith(":cached"))
    }

    @Test
    fun `credentials are refused during activation and once authenticated, and an old activation answer is ignored`() {
        val h = harness()
        val auth = h.app.auth()
        // Held answers keep the activation running while the test acts.
        licence.holdAnswers = true
        auth.setApiKey("k".encodeToByteArray())
        h.app.comm().connect()
        h.deliver(systemStatus(SERIAL, 118, 80))
        // A second status during activation starts no new attempt, so only one auth event appears.
        h.deliver(systemStatus(SERIAL, 118, 80))
        assertEquals(listOf("auth:$SERIAL"), h.events)
        assertFalse(auth.setApiKey("other".encodeToByteArray()))
        assertFalse(auth.setCertificate("c".encodeToByteArray()))

        // the link drops during activation: that fails it, and a new connection asks again
        h.channel.disconnect()
        assertEquals(listOf("auth:$SERIAL", "error:ActivationError"), h.events)
        Thread.sleep(2)
        h.app.comm().connect()
        h.deliver(systemStatus(SERIAL, 118, 80))
        // held has the answer to the abandoned attempt and the answer to the new one.
        assertEquals(2, licence.held.size)
        h.events.clear()
        // The abandoned attempt's answer is ignored: no event, and the link stays up.
        licence.held[0]()
        assertEquals(emptyList<String>(), h.events)
        assertTrue(h.channel.isConnected)
        // The current attempt's answer is acted on: the stub's error fails it and disconnects.
        licence.held[1]()
        assertEquals(listOf("error:ActivationError"), h.events)
        assertFalse(h.channel.isConnected)

        licence.holdAnswers = false
        h.connectReady()
        // Once the glasses are ready, both setters refuse again.
        assertFalse(auth.setApiKey("k".encodeToByteArray()))
        assertFalse(auth.setCertificate("c".encodeToByteArray()))
    }

    @Test
    fun `the glasses' handshake errors map to app errors and disconnect, but not once READY`() {
        val h = harness()
        // 0x55 lies outside the 0xE0 to 0xE4 codes and still gives ApiKeyInvalid.
        val expected = mapOf(
            0xE2 to AppErrorCode.OtherAppIsConnected, 0xE4 to AppErrorCode.OtherAppIsConnected,
            0xE1 to AppErrorCode.ApiKeyExpired, 0xE3 to AppErrorCode.ApiKeyBadSerial,
            0xE0 to AppErrorCode.ApiKeyInvalid, 0x55 to AppErrorCode.ApiKeyInvalid,
        )
        for ((code, error) in expected) {
            h.events.clear()
            h.app.comm().connect()
            // Each code arrives as the handshake result on a new connection.
            h.deliver(commandResult(OpCode.handshake.rawValue, code.toByte()))
            assertEquals(listOf("error:$error"), h.events, "code $code")
            assertFalse(h.channel.isConnected)
        }
        h.connectReady()
        h.events.clear()
        // Once READY, the same code is ignored: no event, and the link stays up.
        h.deliver(commandResult(OpCode.handshake.rawValue, 0xE2.toByte()))
        assertEquals(emptyList<String>(), h.events)
        assertTrue(h.app.isReady() && h.channel.isConnected)
    }

    @Test
    fun `certificate checks refuse what the claims say, and the activation request follows the options`() {
        // This first harness only reveals which public key the built-in options use for key files;
        // use closes it before the harness with options starts.
        harness().use { it.app.auth().setApiKeyName("mykey") }
        val builtInKey = licence.keys.single().also { licence.keys.clear() }
        // Options are "name,value" strings that set the activation base URL and the public key for
        // API tokens.
        val h = harness(hashSetOf("baseUrl,https://activation.test", "publicKeyForApiToken,PK"))
        val helper = EvsCertificateHelper()
        fun check(result: ActivationResult = ActivationResult.Ok, namespace: String = "com.example.glasses",
                  version: String = "1.0", expiresInMs: Long = 86_400_000L): EvsCertificateHelper.CertificateValidationResult {
            // Each check installs claims with the given fields, expiring expiresInMs from now, and
            // validates them against namespace com.example.glasses and version 1.0.
            licence.claims = {
                EvsGlassesClaimsResult(result, EvsGlassesClaims().apply {
                    glassesCertificate = byteArrayOf(1); appNamespace = namespace; appVersion = version
                    expirationTimestamp = System.currentTimeMillis() + expiresInMs
                })
            }
            return helper.validateCertificateData("PK", "token", "com.example.glasses", "1.0")
        }
        // Collects the result, its app error, whether a refresh is needed, and the length of the
        // glasses key.
        fun summary(r: EvsCertificateHelper.CertificateValidationResult) = listOf(r.res, r.toAppError(), r.needsRefresh, r.glassesKey.size)

        // A certificate that expired a second ago gives CertificateExpired, which maps to
        // ApiKeyExpired and asks for a refresh; none of these failed checks returns a glasses key.
        assertEquals(listOf(ActivationResult.CertificateExpired, AppErrorCode.ApiKeyExpired, true, 0), summary(check(expiresInMs = -1000)))
        assertEquals(listOf(ActivationResult.CertificateInvalidApp, AppErrorCode.ApiKeyInvalid, false, 0), summary(check(namespace = "other.app")))
        // The namespace "*" passes the namespace check, so the version mismatch is what gets
        // reported.
        assertEquals(listOf(ActivationResult.CertificateInvalidVersion, AppErrorCode.ApiKeyInvalid, false, 0), summary(check(namespace = "*", version = "2.0")))
        // A result already carried in the claims passes through with its mapped error.
        assertEquals(listOf(ActivationResult.CertificateInvalidSerial, AppErrorCode.ApiKeyBadSerial, false, 0), summary(check(ActivationResult.CertificateInvalidSerial)))
        assertEquals(listOf(ActivationResult.CertificateExpired, AppErrorCode.ApiKeyExpired, true, 0), summary(check(ActivationResult.CertificateExpired)))
        // A check that throws is reported as CertificateBadOrMalformed.
        licence.claims = { throw IllegalArgumentException("not a token") }
        assertEquals(listOf(ActivationResult.CertificateBadOrMalformed, AppErrorCode.ApiKeyInvalid, false, 0), summary(helper.validateCertificateData("PK", "x", "a", "1")))

        // the options set the server and the key; an API key file is checked with that key
        licence.claims = null
        h.app.auth().setApiKeyName("mykey")
        h.app.auth().setApiKey("k".encodeToByteArray())
        // The request goes to the base URL from the options, with the same path and query.
        assertEquals(listOf("error:ActivationError", url.replace("https://activation-api.example", "https://activation.test")), h.authOnce())
        // The key file was checked with the public key from the options.
        assertEquals(listOf("PK"), licence.keys)

        // The extra parameters are appended after appVersion, joined with &.
        helper.setGenerateCertificateAdditionalQueryParams("region=eu")
        var answer: List<Any>? = null
        helper.activateAppOnline("k", "PK", "https://activation.test", "S1", "ns", "2") { r, key -> answer = listOf(r.toAppError()!!, key.size) }
        // With the stub's error answer, the callback gets ActivationError and an empty key.
        assertEquals(listOf(AppErrorCode.ActivationError, 0), answer)
        assertTrue(licence.stub.httpRequests.last().endsWith("serial=S1&namespace=ns&appVersion=2&region=eu"))

        // the online certificates cached per serial are all cleared at once
        val prefs = h.context.preferences
        // serialsList names the cached serials, separated by commas; clearing removes each listed
        // certificate and leaves the list empty.
        prefs.saveString("serialsList", "S1,S2")
        prefs.saveString("glassesActivationCertificate-S1", "c1")
        prefs.saveString("glassesActivationCertificate-S2", "c2")
        helper.clearCertificateCache()
        assertEquals(listOf(null, null, ""), listOf(helper.loadOnlineCachedCertificate("S1"), helper.loadOnlineCachedCertificate("S2"), prefs.loadString("serialsList")))
        // the options outlive stop: the next tests get the built-in ones back
        h.app.authService.setAppOptions(hashSetOf("baseUrl,https://activation-api.example", "publicKeyForApiToken,$builtInKey"))
    }
}
