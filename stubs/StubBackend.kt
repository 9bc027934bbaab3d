/*
 * Stand-in for the backend API and the tunnel gateway, which cannot be had here. It listens on
 * 127.0.0.1 only (MockWebServer) and is written from the app's calls: enrolment, pricing, device
 * totals, the gateway's WebSocket, a relay that sends requests through the connected phone, and a
 * heartbeat check. It packs and unpacks msgpack itself, so the app's FrameCodec meets an
 * independent peer.
 */
package stubs

import com.dralevio.tunnel.FrameType
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import org.msgpack.core.MessagePack
import org.msgpack.value.Value

class StubBackend(private val rateCentsPerGb: Int = 50) : Dispatcher() {

    private class Device(val token: String) {
        val bytes = AtomicLong()
        val requests = AtomicInteger()
    }

    private val server = MockWebServer().also { it.dispatcher = this }
    private val devices = ConcurrentHashMap<String, Device>()
    private val nextReqId = AtomicInteger(1)
    @Volatile private var tunnel: Tunnel? = null

    val apiUrl get() = server.url("/").toString().trimEnd('/')
    val gatewayUrl get() = apiUrl.replaceFirst("http", "ws") + "/tunnel"
    val relayUrl get() = "$apiUrl/relay?url="

    fun start() = apply { server.start(InetAddress.getByName("127.0.0.1"), 0) }

    fun stop() {
        tunnel?.webSocket?.close(1001, null)
        server.shutdown()
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        return when {
            request.method == "POST" && path == "/api/v1/devices/register" -> {
                val id = UUID.randomUUID().toString()
                val token = UUID.randomUUID().toString()
                devices[id] = Device(token)
                json(JSONObject().put("device_id", id).put("token", token))
            }
            path == "/api/v1/pricing" -> json(JSONObject().put("earnings_rate_cents_per_gb", rateCentsPerGb))
            path.startsWith("/api/v1/devices/") && path.endsWith("/summary") -> {
                val device = devices[url.pathSegments[3]] ?: return MockResponse().setResponseCode(404)
                val microcents = device.bytes.get().toDouble() / (1L shl 30) * rateCentsPerGb * 1_000_000
                json(
                    JSONObject().put("total_bytes_shared", device.bytes.get())
                        .put("total_requests", device.requests.get())
                        .put("total_earnings_microcents", microcents.toLong())
                )
            }
            path == "/tunnel" -> MockResponse().withWebSocketUpgrade(Tunnel())
            path == "/relay" -> relay(request, url.queryParameter("url") ?: "")
            path == "/ping" -> ping()
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun json(body: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    /** Sends the client's request through the phone, as a proxy would, and answers with its reply. */
    private fun relay(request: RecordedRequest, target: String): MockResponse {
        val t = tunnel ?: return MockResponse().setResponseCode(503).setBody("no device connected\n")
        val headers = request.headers.filter { (name, _) -> name.lowercase() !in setOf("host", "connection", "content-length") }
        val packer = MessagePack.newDefaultBufferPacker()
        packer.packMapHeader(4)
        packer.packString("method").packString(request.method)
        packer.packString("url").packString(target)
        packer.packString("headers").packArrayHeader(headers.size)
        for ((name, value) in headers) packer.packArrayHeader(2).packString(name).packString(value)
        packer.packString("body")
        if (request.bodySize > 0) request.body.readByteArray().let { packer.packBinaryHeader(it.size).writePayload(it) } else packer.packNil()

        val reqId = nextReqId.getAndIncrement()
        val replies = t.expect(reqId)
        t.send(FrameType.PROXY_REQUEST, reqId, packer.toByteArray())
        val response = MockResponse()
        val body = Buffer()
        try {
            while (true) {
                val (type, payload) = replies.poll(30, TimeUnit.SECONDS)
                    ?: return MockResponse().setResponseCode(504).setBody("no reply from the device\n")
                when (type) {
                    FrameType.PROXY_RESPONSE_HEADER -> {
                        val map = unpackMap(payload)
                        response.setResponseCode(map.getValue("status").asIntegerValue().toInt())
                        for (pair in map.getValue("headers").asArrayValue()) {
                            val (name, value) = pair.asArrayValue().map { it.asStringValue().asString() }
                            if (!name.equals("Transfer-Encoding", true)) response.addHeader(name, value)
                        }
                    }
                    FrameType.PROXY_RESPONSE_BODY -> body.write(payload)
                    FrameType.PROXY_RESPONSE_END -> {
                        t.device.bytes.addAndGet(body.size)
                        t.device.requests.incrementAndGet()
                        return response.setBody(body)
                    }
                    FrameType.PROXY_ERROR -> {
                        val message = unpackMap(payload)["message"]?.asStringValue()?.asString()
                        return MockResponse().setResponseCode(502).setBody("$message\n")
                    }
                }
            }
        } finally {
            t.pending.remove(reqId)
        }
    }

    /** Sends HEARTBEAT_PING and tells whether HEARTBEAT_PONG came back under the same req_id. */
    private fun ping(): MockResponse {
        val t = tunnel ?: return MockResponse().setResponseCode(503).setBody("no device connected\n")
        val reqId = nextReqId.getAndIncrement()
        val replies = t.expect(reqId)
        t.send(FrameType.HEARTBEAT_PING, reqId, ByteArray(0))
        val reply = replies.poll(10, TimeUnit.SECONDS)
        t.pending.remove(reqId)
        return if (reply?.first == FrameType.HEARTBEAT_PONG) MockResponse().setBody("pong $reqId\n")
        else MockResponse().setResponseCode(504).setBody("no pong\n")
    }

    private fun unpackMap(payload: ByteArray): Map<String, Value> =
        MessagePack.newDefaultUnpacker(payload).unpackValue().asMapValue().map()
            .mapKeys { it.key.asStringValue().asString() }

    /** One device's tunnel: [type][req_id][length][msgpack payload] frames over a WebSocket. */
    private inner class Tunnel : WebSocketListener() {
        lateinit var webSocket: WebSocket
        lateinit var device: Device
        val pending = ConcurrentHashMap<Int, LinkedBlockingQueue<Pair<Int, ByteArray>>>()

        fun expect(reqId: Int) = LinkedBlockingQueue<Pair<Int, ByteArray>>().also { pending[reqId] = it }

        fun send(type: Int, reqId: Int, payload: ByteArray) {
            val frame = ByteBuffer.allocate(9 + payload.size).put(type.toByte()).putInt(reqId).putInt(payload.size).put(payload)
            webSocket.send(frame.array().toByteString())
        }

        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
            this.webSocket = webSocket
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val buf = ByteBuffer.wrap(bytes.toByteArray())
            val type = buf.get().toInt() and 0xFF
            val reqId = buf.int
            val payload = ByteArray(buf.int).also { buf.get(it) }
            if (type != FrameType.DEVICE_AUTH) {
                pending[reqId]?.add(type to payload)
                return
            }
            val auth = unpackMap(payload)
            val found = devices[auth["device_id"]?.asStringValue()?.asString()]
            val ok = found != null && found.token == auth["token"]?.asStringValue()?.asString()
            val result = MessagePack.newDefaultBufferPacker()
            result.packMapHeader(2).packString("ok").packBoolean(ok)
            result.packString("message").packString(if (ok) "welcome" else "unknown device or token")
            send(FrameType.AUTH_RESULT, reqId, result.toByteArray())
            if (ok) {
                device = found!!
                tunnel = this
            } else {
                webSocket.close(1008, "refused")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            if (tunnel === this) tunnel = null
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) {
            if (tunnel === this) tunnel = null
        }
    }
}
