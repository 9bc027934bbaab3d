/*
 * Keeps the main screen's state in step with stored settings, a remote API and shared counters in
 * SharingService. On creation one coroutine loads settings, registers the device when no ID or
 * token is stored, and then fetches the pricing rate and server totals. A second coroutine polls
 * the service counters and Wi-Fi status about once a second for the life of the view model. UI
 * actions start or stop the service through intents built from the current state, and they save
 * edited settings to the database. Network calls run on the IO dispatcher and log failures instead
 * of throwing, and every result ends up in the single state flow.
 */
package com.dralevio.ui

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.dralevio.data.AppDatabase
import com.dralevio.data.Settings
import com.dralevio.service.SharingService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class MainViewModel(private val app: Application) : AndroidViewModel(app) {

    /**
     * Every writer copies the current value and changes only its own fields, so the init
     * coroutines, the IO calls and the UI methods each update separate parts of the state.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    private val db = AppDatabase.get(app)
    private val httpClient = OkHttpClient()

    init {
        // Load saved settings
        viewModelScope.launch {
            // Missing settings fall back to built-in defaults. A device counts as enrolled only
            // when both ID and token are non-empty, so a stored ID without a token still triggers
            // registration.
            val gatewayUrl = db.settingsDao().get("gateway_url") ?: "wss://gateway.backend.example"
            var deviceId = db.settingsDao().get("device_id") ?: ""
            var token = db.settingsDao().get("token") ?: ""
            val enrolled = deviceId.isNotEmpty() && token.isNotEmpty()

            // Auto-enroll if no device ID or token yet
            if (!enrolled) {
                val apiUrl = db.settingsDao().get("api_url") ?: "https://api.backend.example"
                // On a failed registration this is null: the empty ID and token stay in state,
                // nothing is saved, and both stats fetches below are skipped because deviceId is
                // empty.
                val enrollResult = autoEnroll(apiUrl)
                if (enrollResult != null) {
                    deviceId = enrollResult.first
                    token = enrollResult.second
                    db.settingsDao().set(Settings("device_id", deviceId))
                    db.settingsDao().set(Settings("token", token))
                }
            }

            // Only the exact string "true" turns rotation on, and a missing value reads as false,
            // which matches what toggleIpRotation writes.
            val ipRotation = db.settingsDao().get("ip_rotation") == "true"
            _state.value = _state.value.copy(
                gatewayUrl = gatewayUrl,
                deviceId = deviceId,
                token = token,
                ipRotation = ipRotation,
            )
            // Fetch pricing from backend
            val apiUrl = db.settingsDao().get("api_url") ?: "https://api.backend.example"
            // The rate stored by fetchPricing goes into the service counter, and the poll loop
            // picks it up on its next pass.
            fetchPricing(apiUrl)
            // Fetch backend stats
            if (deviceId.isNotEmpty()) {
                fetchServerStats(deviceId)
            }
            refreshStats()
        }

        // Poll service state
        viewModelScope.launch {
            // The loop ends only when viewModelScope is cancelled as the view model is cleared;
            // delay is where that cancellation takes effect.
            while (true) {
                val bytes = SharingService.sessionBytes.get()
                val rate = SharingService.earningsRateCentsPerGb.get()
                // Session-only estimate in microcents (fractional cents scale)
                val sessionGb = bytes / (1024.0 * 1024.0 * 1024.0)
                // Example: 536,870,912 bytes is 0.5 GB, and at 50 cents/GB that is 25 cents,
                // stored as 25,000,000 microcents.
                val sessionMicrocents = (sessionGb * rate * 1_000_000).toLong()
                // WiFi check
                val cm = app.getSystemService(ConnectivityManager::class.java)
                val network = cm.activeNetwork
                // With no active network or no capabilities this is null, and the == true test
                // turns that into false.
                val onWifi = network?.let { cm.getNetworkCapabilities(it) }
                    ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
                _state.value = _state.value.copy(
                    isSharing = SharingService.isRunning.get(),
                    isConnected = SharingService.isConnected.get(),
                    sessionBytes = bytes,
                    sessionEarningsMicrocents = sessionMicrocents,
                    earningsRateCentsPerGb = rate,
                    isOnWifi = onWifi,
                )

                // Auth failed? Re-enroll
                if (SharingService.authFailed.compareAndSet(true, false)) {
                    // compareAndSet clears the flag as it reads it, so one failure report leads to
                    // one re-registration. The new credentials are saved and put into state before
                    // startSharing, which reads them from there.
                    Log.w("MainViewModel", "Auth failed — re-enrolling")
                    val apiUrl = db.settingsDao().get("api_url") ?: "https://api.backend.example"
                    val result = autoEnroll(apiUrl)
                    if (result != null) {
                        db.settingsDao().set(Settings("device_id", result.first))
                        db.settingsDao().set(Settings("token", result.second))
                        _state.value = _state.value.copy(deviceId = result.first, token = result.second)
                        Log.d("MainViewModel", "Re-enrolled: ${result.first}")
                        startSharing()
                    }
                }

                // This pause sets the polling rate at roughly one pass per second.
                delay(1000)

                // Refresh backend stats roughly every 10 seconds
                if (System.currentTimeMillis() % 10000 < 1100) {
                    // Fires when the wall clock is in the first 1100 ms of a 10-second window; at
                    // 20,400 ms the remainder is 400, so it runs. Because each pass takes a little
                    // over a second, a window may get zero or two hits.
                    refreshStats()
                }
            }
        }
    }

    fun toggleSharing() {
        // The choice follows the polled isSharing flag, which can trail the real service by up to
        // one poll interval.
        if (_state.value.isSharing) stopSharing() else startSharing()
    }

    /**
     * Passes the current gateway, credentials and rotation flag as extras on the START action. A
     * service started with startForegroundService must call startForeground soon after, as Android
     * requires.
     */
    private fun startSharing() {
        val s = _state.value
        val intent = Intent(app, SharingService::class.java).apply {
            action = "com.dralevio.START"
            putExtra("gateway_url", s.gatewayUrl)
            putExtra("device_id", s.deviceId)
            putExtra("token", s.token)
            putExtra("ip_rotation", s.ipRotation)
        }
        app.startForegroundService(intent)
    }

    private fun stopSharing() {
        val intent = Intent(app, SharingService::class.java).apply {
            action = "com.dralevio.STOP"
        }
        // Stopping is only a request: the service receives the STOP action through startService
        // and handles it itself.
        app.startService(intent)
        viewModelScope.launch {
            // Server totals are fetched again 500 ms after the stop request.
            delay(500)
            refreshStats()
        }
    }

    /**
     * State changes at once and the database write follows asynchronously; the service sees the
     * new URL only on the next startSharing.
     */
    fun updateGatewayUrl(url: String) {
        _state.value = _state.value.copy(gatewayUrl = url)
        viewModelScope.launch {
            db.settingsDao().set(Settings("gateway_url", url))
        }
    }

    fun toggleIpRotation() {
        // The flag is saved as "true" or "false", the form init reads back.
        val newVal = !_state.value.ipRotation
        _state.value = _state.value.copy(ipRotation = newVal)
        viewModelScope.launch {
            db.settingsDao().set(Settings("ip_rotation", newVal.toString()))
        }
    }

    /**
     * Replaces only the token; the stored device ID is left unchanged.
     */
    fun updateToken(token: String) {
        _state.value = _state.value.copy(token = token)
        viewModelScope.launch {
            db.settingsDao().set(Settings("token", token))
        }
    }

    /**
     * A non-success response leaves the earlier rate in place. A body without the field gives 50
     * cents/GB, and network or JSON errors are logged and ignored.
     */
    private suspend fun fetchPricing(apiUrl: String) {
        withContext(Dispatchers.IO) {
            try {
                val resp = httpClient.newCall(
                    Request.Builder().url("$apiUrl/api/v1/pricing").build()
                ).execute()

                if (resp.isSuccessful) {
                    val body = resp.body?.string() ?: ""
                    val json = JSONObject(body)
                    val rate = json.optInt("earnings_rate_cents_per_gb", 50)
                    db.settingsDao().set(Settings("earnings_rate_cents_per_gb", rate.toString()))
                    SharingService.earningsRateCentsPerGb.set(rate)
                    Log.d("ProxyPool", "Pricing: $rate cents/GB")
                }
                resp.close()
            } catch (e: Exception) {
                Log.w("ProxyPool", "Failed to fetch pricing", e)
            }
        }
    }

    /**
     * Posts an empty JSON object and returns (device_id, token) on success. A non-success code
     * ends in null, and so does a missing key, because getString throws and the catch falls
     * through to the null at the end.
     */
    private suspend fun autoEnroll(apiUrl: String): Pair<String, String>? {
        return withContext(Dispatchers.IO) {
            try {
                Log.d("ProxyPool", "Auto-enrolling at $apiUrl/api/v1/devices/register")
                val resp = httpClient.newCall(
                    Request.Builder()
                        .url("$apiUrl/api/v1/devices/register")
                        .post("{}".toRequestBody("application/json".toMediaType()))
                        .build()
                ).execute()

                val body = resp.body?.string() ?: ""
                Log.d("ProxyPool", "Enroll response: ${resp.code}")

                if (resp.isSuccessful) {
                    val json = JSONObject(body)
                    val deviceId = json.getString("device_id")
                    val token = json.getString("token")
                    Log.d("ProxyPool", "Enrolled: deviceId=$deviceId")
                    return@withContext Pair(deviceId, token)
                }
            } catch (e: Exception) {
                Log.e("ProxyPool", "Auto-enroll failed", e)
            }
            null
        }
    }

    private suspend fun refreshStats() {
        // Does nothing until a device ID exists in state.
        val deviceId = _state.value.deviceId
        if (deviceId.isNotEmpty()) {
            fetchServerStats(deviceId)
        }
    }

    private suspend fun fetchServerStats(deviceId: String) {
        withContext(Dispatchers.IO) {
            try {
                // api_url is read again on each call, so a changed setting takes effect without a
                // restart.
                val apiUrl = db.settingsDao().get("api_url") ?: "https://api.backend.example"
                // Fetch summary for total earnings
                val resp = httpClient.newCall(
                    Request.Builder().url("$apiUrl/api/v1/devices/$deviceId/summary").build()
                ).execute()

                if (resp.isSuccessful) {
                    val body = resp.body?.string() ?: ""
                    val json = JSONObject(body)
                    // Missing fields default to zero, so a reply without them resets those totals
                    // to 0. A failed request keeps the earlier totals.
                    val totalEarningsMicrocents = json.optLong("total_earnings_microcents", 0)
                    val totalBytes = json.optLong("total_bytes_shared", 0)
                    val totalRequests = json.optInt("total_requests", 0)
                    _state.value = _state.value.copy(
                        totalBytesShared = totalBytes,
                        totalRequests = totalRequests,
                        totalEarningsMicrocents = totalEarningsMicrocents,
                    )
                }
                resp.close()
            } catch (e: Exception) {
                Log.w("ProxyPool", "Failed to fetch server stats", e)
            }
        }
    }
}
