/*
 * Runs the "auth" system test. Start drops the connection, sets a test API key name and extra
 * certificate query params, optionally clears the certificate cache, and reconnects. Stop clears
 * those settings the same way.
 */
package UIKit.internal.tests

import UIKit.app.EvsApp
import UIKit.app.global.sdkInstance

import java.util.HashMap

internal class AuthTest : SystemTest("auth") {
    override fun start(params: HashMap<String, String>?) {
        (sdkInstance as EvsApp).comm().disconnect()
        (sdkInstance as EvsApp).authService.setApiKeyName("test")
        (sdkInstance as EvsApp).authService.evsCertificateHelper.setGenerateCertificateAdditionalQueryParams(params?.get("params"))
        // Only the exact string "true" clears the cache; a null map or a missing key leaves it
        // alone.
        if(params?.get("clearCache") == "true")
            (sdkInstance as EvsApp).authService.evsCertificateHelper.clearCertificateCache()
        (sdkInstance as EvsApp).comm().connect()
    }

    override fun stop(params: HashMap<String, String>?) {
        (sdkInstance as EvsApp).comm().disconnect()
        (sdkInstance as EvsApp).authService.setApiKeyName(null)
        (sdkInstance as EvsApp).authService.evsCertificateHelper.setGenerateCertificateAdditionalQueryParams(null)
        (sdkInstance as EvsApp).comm().connect()
    }
}
