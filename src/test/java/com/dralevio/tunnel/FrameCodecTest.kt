/*
 * Checks FrameCodec against bytes it did not write: frames cut short or carrying extra bytes, and
 * msgpack maps built by hand with msgpack-core, including keys the decoders do not know.
 */
package com.dralevio.tunnel

import java.nio.BufferUnderflowException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.msgpack.core.MessagePack
import org.robolectric.RobolectricTestRunner

/** Under Robolectric, as on the phone: msgpack-core reads android.os.Build when it finds it. */
@RunWith(RobolectricTestRunner::class)
class FrameCodecTest {

    @Test
    fun decodeRejectsShortInputAndLengthPastTheEnd() {
        // With a 9-byte header this frame is 12 bytes long. Cutting it to 8 leaves the header
        // short, and cutting it to 11 leaves the length claiming one byte more than remains; both
        // must underflow.
        val frame = FrameCodec.encode(FrameType.AUTH_RESULT, 7, byteArrayOf(1, 2, 3))
        assertThrows(BufferUnderflowException::class.java) { FrameCodec.decode(frame.copyOf(8)) }
        assertThrows(BufferUnderflowException::class.java) { FrameCodec.decode(frame.copyOf(11)) }
        // A trailing byte past the declared length is ignored.
        val (type, reqId, payload) = FrameCodec.decode(frame + byteArrayOf(9))
        assertEquals(FrameType.AUTH_RESULT to 7, type to reqId)
        assertArrayEquals(byteArrayOf(1, 2, 3), payload)
    }

    @Test
    fun decodersSkipUnknownKeys() {
        val auth = MessagePack.newDefaultBufferPacker().apply {
            // The unknown key comes first and holds an array, so the decoder must skip a whole
            // nested value before it reaches the known keys.
            packMapHeader(3).packString("later").packArrayHeader(1).packInt(1)
            packString("ok").packBoolean(true).packString("message").packString("hi")
        }.toByteArray()
        assertEquals(AuthResultMessage(true, "hi"), FrameCodec.decodeAuthResult(auth))

        val request = MessagePack.newDefaultBufferPacker().apply {
            packMapHeader(5).packString("method").packString("POST").packString("url").packString("http://a/")
            // A nested map holding nil must be skipped too. The repeated header name A keeps both
            // of its values, in order.
            packString("extra").packMapHeader(1).packString("k").packNil()
            packString("headers").packArrayHeader(2)
            packArrayHeader(2).packString("A").packString("1").packArrayHeader(2).packString("A").packString("2")
            packString("body").packBinaryHeader(2).writePayload(byteArrayOf(4, 5))
        }.toByteArray()
        val decoded = FrameCodec.decodeProxyRequest(request)
        assertEquals(listOf("POST", "http://a/", listOf("A" to "1", "A" to "2")), listOf(decoded.method, decoded.url, decoded.headers))
        assertArrayEquals(byteArrayOf(4, 5), decoded.body)
    }
}
