package com.dralevio.tunnel

/**
 * Decoded from PROXY_REQUEST. A null body means the request carries none.
 */
data class ProxyRequest(
    val method: String,
    val url: String,
    val headers: List<Pair<String, String>>,
    val body: ByteArray?
)
