/*
 * Splits a round trip into total time, time between the St timestamps, and the remainder as
 * communication; log prints the total and, at debug level, the raw timestamps.
 */
package UIKit.app.tech

import UIKit.app.global.os

@Suppress("unused")
data class RttInfo(
    val requestTs: UInt,
    val responseTs: UInt,
    val tsStStart: UInt,
    val tsMaxim: UInt,
    val tsStEnd: UInt
) {
    /**
     * UInt subtraction wraps around instead of going negative when responseTs is below requestTs.
     */
    fun totalMs(): UInt {
        return responseTs - requestTs
    }

    private fun glassesMs(): UInt {
        return tsStEnd - tsStStart
    }

    private fun commMs(): UInt {
        return totalMs() - glassesMs()
    }

    fun log() {
        os.logger?.log("RTT", "total:${totalMs()}ms")
        os.logger?.debug("RTT", "total:${totalMs()}ms | tsStStart=${tsStStart}ms | tsMaxim=${tsMaxim}ms | tsStEnd=${tsStEnd}ms")
    }
}
