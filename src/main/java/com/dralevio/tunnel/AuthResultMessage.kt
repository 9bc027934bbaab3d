/*
 * Decoded server reply to device authentication: a success flag plus message text.
 */
package com.dralevio.tunnel

data class AuthResultMessage(
    val ok: Boolean,
    val message: String
)
