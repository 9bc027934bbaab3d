/*
 * Converts between raw tunnel frames and typed messages. decode splits a frame into type, request
 * id and payload, and encode is its inverse over the big-endian header. The per-type helpers pack
 * or unpack MessagePack maps with string keys. Decoders accept keys in any order, skip unknown
 * ones and keep defaults for absent ones.
 */
package com.dralevio.tunnel

import java.io.ByteArrayOutputStream
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.msgpack.core.MessageInsufficientBufferException
import org.msgpack.core.MessagePack

/**
 * Encodes/decodes tunnel frames.
 * Frame header: [1 byte type][4 bytes req_id][4 bytes payload_length]
 * Payload serialized with MessagePack.
 */
object FrameCodec {
    /**
     * One type byte plus two 4-byte ints.
     */
    private const val HEADER_SIZE = 9

    /**
     * Example: type 0x06, reqId 7 and an empty payload give 06 00 00 00 07 00 00 00 00, which is 9
     * bytes.
     */
    fun encode(type: Int, reqId: Int, payload: ByteArray): ByteArray {
        val buf = ByteBuffer.allocate(HEADER_SIZE + payload.size)
        buf.order(ByteOrder.BIG_ENDIAN)
        // toByte keeps only the low 8 bits, so a type above 255 wraps.
        buf.put(type.toByte())
        buf.putInt(reqId)
        buf.putInt(payload.size)
        buf.put(payload)
        return buf.array()
    }

    /**
     * A frame shorter than 9 bytes throws BufferUnderflowException from the header reads, and any
     * bytes past the declared length are ignored.
     */
    fun decode(data: ByteArray): Triple<Int, Int, ByteArray> {
        val buf = ByteBuffer.wrap(data)
        buf.order(ByteOrder.BIG_ENDIAN)
        // Masking to 0..255 keeps types of 0x80 and above from turning negative.
        val type = buf.get().toInt() and 0xFF
        val reqId = buf.getInt()
        val length = buf.getInt()
        // Checks the declared length before allocating, so a corrupt header cannot ask for an
        // array larger than the data.
        if (length < 0 || length > buf.remaining()) {
            throw BufferUnderflowException()
        }
        val payload = ByteArray(length)
        buf.get(payload)
        return Triple(type, reqId, payload)
    }

    // --- DeviceAuth ---

    fun encodeDeviceAuth(auth: DeviceAuthMessage): ByteArray {
        val out = ByteArrayOutputStream()
        val packer = MessagePack.newDefaultPacker(out)
        // This count must equal the three key/value pairs packed below.
        packer.packMapHeader(3)
        packer.packString("device_id"); packer.packString(auth.deviceId)
        packer.packString("token"); packer.packString(auth.token)
        packer.packString("ip_rotation"); packer.packBoolean(auth.ipRotation)
        // close flushes the packer's internal buffer into out; reading out before this would give
        // incomplete bytes.
        packer.close()
        return out.toByteArray()
    }

    // --- AuthResult ---

    fun decodeAuthResult(payload: ByteArray): AuthResultMessage {
        val unpacker = MessagePack.newDefaultUnpacker(payload)
        val mapSize = unpacker.unpackMapHeader()
        var ok = false
        // Missing keys leave ok false and message empty, so an incomplete reply reads as a
        // failure.
        var message = ""
        for (i in 0 until mapSize) {
            when (unpacker.unpackString()) {
                "ok" -> ok = unpacker.unpackBoolean()
                "message" -> message = unpacker.unpackString()
                else -> unpacker.skipValue()
            }
        }
        unpacker.close()
        return AuthResultMessage(ok, message)
    }

    // --- ProxyRequest ---

    fun decodeProxyRequest(payload: ByteArray): ProxyRequest {
        val unpacker = MessagePack.newDefaultUnpacker(payload)
        val mapSize = unpacker.unpackMapHeader()
        var method = ""
        var url = ""
        val headers = mutableListOf<Pair<String, String>>()
        var body: ByteArray? = null

        for (i in 0 until mapSize) {
            when (unpacker.unpackString()) {
                "method" -> method = unpacker.unpackString()
                "url" -> url = unpacker.unpackString()
                "headers" -> {
                    val arrSize = unpacker.unpackArrayHeader()
                    for (j in 0 until arrSize) {
                        unpacker.unpackArrayHeader() // pair of 2
                        val key = unpacker.unpackString()
                        val value = unpacker.unpackString()
                        // A list keeps repeated header names and their order.
                        headers.add(key to value)
                    }
                }
                "body" -> {
                    // A nil body gives null, the same as an absent key.
                    if (unpacker.tryUnpackNil()) {
                        body = null
                    } else {
                        val len = unpacker.unpackBinaryHeader()
                        // Caps the declared length at the whole payload size, which bounds the
                        // allocation in readPayload.
                        if (len < 0 || len > payload.size) {
                            throw MessageInsufficientBufferException()
                        }
                        body = unpacker.readPayload(len)
                    }
                }
                else -> unpacker.skipValue()
            }
        }
        unpacker.close()
        return ProxyRequest(method, url, headers, body)
    }

    // --- ProxyResponseHeader ---

    fun encodeProxyResponseHeader(header: ProxyResponseHeader): ByteArray {
        val out = ByteArrayOutputStream()
        val packer = MessagePack.newDefaultPacker(out)
        packer.packMapHeader(2)
        packer.packString("status"); packer.packInt(header.status)
        packer.packString("headers")
        // Uses the same [name, value] pair layout that decodeProxyRequest reads, so duplicate
        // header names are kept.
        packer.packArrayHeader(header.headers.size)
        for ((k, v) in header.headers) {
            packer.packArrayHeader(2)
            packer.packString(k)
            packer.packString(v)
        }
        packer.close()
        return out.toByteArray()
    }

    // --- ProxyError ---

    fun encodeProxyError(error: ProxyError): ByteArray {
        val out = ByteArrayOutputStream()
        val packer = MessagePack.newDefaultPacker(out)
        packer.packMapHeader(2)
        packer.packString("code"); packer.packInt(error.code)
        packer.packString("message"); packer.packString(error.message)
        packer.close()
        return out.toByteArray()
    }
}
