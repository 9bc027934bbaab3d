/*
 * Keeps one WebSocket tunnel to a gateway open while sharing is on, and answers the frames that
 * arrive on it. A START intent resets the shared counters, shows the foreground notification and
 * calls connect. onOpen then sends the device's auth frame, and only an accepted AUTH_RESULT sets
 * isConnected. Each PROXY_REQUEST is fetched with OkHttp on an IO coroutine and streamed back as a
 * header frame, body frames and an end frame (or an error frame), then counted into today's
 * usage_log row. The socket field marks the current tunnel: callbacks from any other socket are
 * dropped, and a tunnel that closes or fails is reopened after three seconds while isRunning is
 * set.
 */
package com.dralevio.service

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

import com.dralevio.data.AppDatabase
import com.dralevio.data.UsageLog
import com.dralevio.tunnel.DeviceAuthMessage
import com.dralevio.tunnel.FrameCodec
import com.dralevio.tunnel.FrameType
import com.dralevio.tunnel.ProxyError
import com.dralevio.tunnel.ProxyResponseHeader

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Foreground service that keeps the tunnel to the gateway open and serves the requests sent
 * through it. Its companion state is read and written by MainViewModel.
 */
class SharingService : Service() {

    /**
     * Process-wide state, written from OkHttp listener threads, IO coroutines and START/STOP,
     * hence atomics. It outlives any one service instance, so START resets the running, connected
     * and byte values.
     */
    companion object {
        val isRunning = AtomicBoolean(false)
        val isConnected = AtomicBoolean(false)
        /**
         * This class only ever sets it to true, when the gateway refuses the auth frame.
         */
        val authFailed = AtomicBoolean(false)
        /**
         * Counts response body bytes as each body frame is sent; headers and request bodies are
         * not counted.
         */
        val sessionBytes = AtomicLong(0)
        /**
         * Read by logUsage on each served request, so a new rate applies from the next request
         * logged.
         */
        val earningsRateCentsPerGb = AtomicInteger(50)

        private const val RECONNECT_DELAY_MS = 3000L
        /**
         * 1,073,741,824 bytes, so earnings are priced per binary gigabyte.
         */
        private const val BYTES_PER_GB = 1024L * 1024L * 1024L
    }

    private val client = OkHttpClient()
    /**
     * SupervisorJob keeps one failing coroutine from cancelling other requests or a pending
     * reconnect; IO suits serve, which blocks on execute and on body reads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serialises the read-then-upsert of today's row; without it, two requests finishing together
     * could read the same row and one count would be lost.
     */
    private val usageLock = Mutex()

    /** The current tunnel. Events from any other socket are stale and ignored. */
    @Volatile private var socket: WebSocket? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.dralevio.START" -> {
                NotificationHelper.createChannel(this)
                // Starts at 0 bytes and not connected; updateNotification later replaces it in
                // place under the same ID.
                startForeground(NotificationHelper.NOTIFICATION_ID, NotificationHelper.buildNotification(this, 0, false))
                isRunning.set(true)
                isConnected.set(false)
                sessionBytes.set(0)
                // A missing extra becomes an empty string; an empty or malformed gateway URL is
                // then caught in connect.
                val auth = DeviceAuthMessage(
                    intent.getStringExtra("device_id") ?: "",
                    intent.getStringExtra("token") ?: "",
                    intent.getBooleanExtra("ip_rotation", false)
                )
                connect(intent.getStringExtra("gateway_url") ?: "", auth)
            }
            "com.dralevio.STOP" -> {
                // Clearing socket right after asking it to close makes the coming onClosed stale,
                // so retry ignores it; isRunning false also stops any reconnect already waiting.
                socket?.close(1000, null)
                socket = null
                isRunning.set(false)
                isConnected.set(false)
                // Removes the notification along with the foreground state; updateNotification
                // checks isRunning, so it cannot post the notification again.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        // The system does not recreate the service after killing it. An intent with any other
        // action changes nothing.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // cancel drops the tunnel without a close handshake; cancelling the scope also ends
        // reconnect delays that are still waiting.
        socket?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    /** Opens a tunnel in place of the current one. */
    private fun connect(gatewayUrl: String, auth: DeviceAuthMessage) {
        // Cancelling and clearing the old socket first makes its later callbacks stale, so it
        // cannot schedule a second reconnect.
        socket?.cancel()
        socket = null
        try {
            // newWebSocket returns at once, and the outcome arrives through the Tunnel callbacks.
            // If the URL does not parse, no callback fires, so no reconnect is scheduled and the
            // service stays up with no tunnel until STOP.
            socket = client.newWebSocket(Request.Builder().url(gatewayUrl).build(), Tunnel(gatewayUrl, auth))
        } catch (e: IllegalArgumentException) {
            Log.w("SharingService", "Bad gateway URL: $gatewayUrl", e)
        }
    }

    /**
     * Keeps the URL and auth so retry can reopen with the same values; each connect creates a new
     * listener for its own socket.
     */
    private inner class Tunnel(val gatewayUrl: String, val auth: DeviceAuthMessage) : WebSocketListener() {

        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send(frame(FrameType.DEVICE_AUTH, 0, FrameCodec.encodeDeviceAuth(auth)))
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            // Frames still arriving on a replaced socket are ignored.
            if (webSocket !== socket) return
            val (type, reqId, payload) = FrameCodec.decode(bytes.toByteArray())
            // Frame types not listed here are ignored.
            when (type) {
                FrameType.AUTH_RESULT -> {
                    val result = FrameCodec.decodeAuthResult(payload)
                    // isConnected is set only here, after the gateway accepts the auth, and not
                    // when the socket opens.
                    if (result.ok) {
                        isConnected.set(true)
                        updateNotification()
                    } else {
                        Log.w("SharingService", "Auth refused: ${result.message}")
                        authFailed.set(true)
                        // The close still runs through onClosed to retry, so while sharing is on
                        // the same credentials are sent again every three seconds. authFailed is
                        // what reports the refusal outward.
                        webSocket.close(1000, null)
                    }
                }
                // Each request runs on its own coroutine, so the listener thread keeps reading.
                // Replies to parallel requests interleave and are told apart by reqId, and they go
                // out on the socket passed in, not on the field.
                FrameType.PROXY_REQUEST -> scope.launch { serve(webSocket, reqId, payload) }
                // Answered on the listener thread, echoing the ping's reqId with an empty payload.
                FrameType.HEARTBEAT_PING -> webSocket.send(frame(FrameType.HEARTBEAT_PONG, reqId, ByteArray(0)))
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Replying with a normal close completes the handshake, after which onClosed fires.
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = retry(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.w("SharingService", "Tunnel failed", t)
            retry(webSocket)
        }

        /** While sharing is on, a tunnel that ends is opened again after a pause. */
        private fun retry(webSocket: WebSocket) {
            // A socket that is no longer current, after STOP or a reconnect, schedules nothing.
            if (webSocket !== socket) return
            isConnected.set(false)
            updateNotification()
            scope.launch {
                delay(RECONNECT_DELAY_MS)
                // Checked again after the pause, since STOP or another connect may have come in
                // meanwhile.
                if (isRunning.get() && webSocket === socket) connect(gatewayUrl, auth)
            }
        }
    }

    /**
     * Blocks its IO thread for the whole fetch. A POST with a null body, or a GET with one, makes
     * OkHttp's method() throw, and that comes back as a 502 PROXY_ERROR like any other failure.
     */
    private suspend fun serve(webSocket: WebSocket, reqId: Int, payload: ByteArray) {
        try {
            val req = FrameCodec.decodeProxyRequest(payload)
            val request = Request.Builder().url(req.url).method(req.method, req.body?.toRequestBody())
            // addHeader keeps repeated names, so A: 1 and A: 2 both go out.
            for ((name, value) in req.headers) request.addHeader(name, value)
            var total = 0L
            // use closes the response, and so releases its connection, even when a send or a read
            // throws.
            client.newCall(request.build()).execute().use { resp ->
                val header = ProxyResponseHeader(resp.code, resp.headers.toList())
                // Status and headers go out first, before any body frame.
                webSocket.send(frame(FrameType.PROXY_RESPONSE_HEADER, reqId, FrameCodec.encodeProxyResponseHeader(header)))
                val body = resp.body!!.byteStream()
                // The buffer is reused, so copyOf(n) trims each frame to the bytes just read. A
                // 150,000-byte body gives at least ten body frames: nine of 16,384 bytes and one
                // of 2,544, and more if a read returns less.
                val chunk = ByteArray(16 * 1024)
                while (true) {
                    val n = body.read(chunk)
                    if (n < 0) break
                    webSocket.send(frame(FrameType.PROXY_RESPONSE_BODY, reqId, chunk.copyOf(n)))
                    total += n
                    sessionBytes.addAndGet(n.toLong())
                }
            }
            // Sent only after the whole body was read and the response closed.
            webSocket.send(frame(FrameType.PROXY_RESPONSE_END, reqId, ByteArray(0)))
            updateNotification()
            logUsage(total)
        } catch (e: Exception) {
            Log.w("SharingService", "Request $reqId failed", e)
            val error = ProxyError(502, e.message ?: e.toString())
            webSocket.send(frame(FrameType.PROXY_ERROR, reqId, FrameCodec.encodeProxyError(error)))
        }
    }

    /** Adds one served request to today's usage_log row. */
    private suspend fun logUsage(bytes: Long) = usageLock.withLock {
        val dao = AppDatabase.get(this).usageLogDao()
        // Uses the device's local date; Locale.US keeps the key in ASCII digits whatever the
        // device locale.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // The first request of a day starts from a zero row.
        val log = dao.getByDate(today) ?: UsageLog(date = today, bytesShared = 0, requestsServed = 0, earningsCents = 0)
        val rate = earningsRateCentsPerGb.get()
        // Whole cents of the day's bytes, so that requests far below a cent still add up.
        val gained = (log.bytesShared + bytes) * rate / BYTES_PER_GB - log.bytesShared * rate / BYTES_PER_GB
        dao.upsert(
            log.copy(
                bytesShared = log.bytesShared + bytes,
                requestsServed = log.requestsServed + 1,
                earningsCents = log.earningsCents + gained.toInt()
            )
        )
    }

    private fun updateNotification() {
        // A request finishing after STOP must not post the notification again.
        if (!isRunning.get()) return
        getSystemService(NotificationManager::class.java).notify(
            NotificationHelper.NOTIFICATION_ID,
            NotificationHelper.buildNotification(this, sessionBytes.get(), isConnected.get())
        )
    }

    /**
     * Wraps the encoded frame as a ByteString so that it goes out as a binary message.
     */
    private fun frame(type: Int, reqId: Int, payload: ByteArray) = FrameCodec.encode(type, reqId, payload).toByteString()
}
