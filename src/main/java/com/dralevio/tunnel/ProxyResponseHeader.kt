package com.dralevio.tunnel

/**
 * Sent in a PROXY_RESPONSE_HEADER frame before the body frames.
 */
data class ProxyResponseHeader(
    val status: Int,
    val headers: List<Pair<String, String>>
)
