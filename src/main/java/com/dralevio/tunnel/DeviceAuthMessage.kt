/*
 * Credentials sent to authenticate a device; ip rotation defaults to off.
 */
package com.dralevio.tunnel

data class DeviceAuthMessage(
    val deviceId: String,
    val token: String,
    val ipRotation: Boolean = false
)
