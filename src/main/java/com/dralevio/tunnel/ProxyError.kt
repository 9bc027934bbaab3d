package com.dralevio.tunnel

/**
 * Sent in a PROXY_ERROR frame when a request could not be fetched.
 */
data class ProxyError(
    val code: Int,
    val message: String
)
