/*
 * Holds the base URL and API-token public key for activation requests.
 */
package UIKit.internal.services

data class ActivationRequestConfig(
    var baseUrl: String,
    var publicKeyForApiToken: String,
)
