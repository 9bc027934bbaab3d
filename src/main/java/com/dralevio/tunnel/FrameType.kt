/*
 * Frame type codes carried in the first header byte; 0x08 is not assigned here, and every code
 * must fit in one byte.
 */
package com.dralevio.tunnel

object FrameType {
    const val PROXY_REQUEST = 0x01
    const val PROXY_RESPONSE_HEADER = 0x02
    const val PROXY_RESPONSE_BODY = 0x03
    const val PROXY_RESPONSE_END = 0x04
    const val PROXY_ERROR = 0x05
    const val HEARTBEAT_PING = 0x06
    const val HEARTBEAT_PONG = 0x07

    const val DEVICE_AUTH = 0x09
    const val AUTH_RESULT = 0x0A
}
