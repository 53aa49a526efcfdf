package UIKit.interfaces

/**
 * Exactly one of the two methods is expected per request, with success or an error text.
 */
interface HttpRequestCallback {
    /**
     * HTTP request complete with success
     *
     * @param response The response from host
     */
    fun onHttpSuccess(response: String)

    /**
     * HTTP request has failed
     *
     * @param error Error description
     */
    fun onHttpError(error: String)
}
