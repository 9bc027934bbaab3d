/*
 * Shows MainViewModel's state and forwards taps and edits to it. onCreate wires the toggle, the
 * IP-rotation switch and Done on the two text fields to view-model calls. It then collects
 * vm.state on a main-thread scope and rewrites every view on each new state. The scope is
 * cancelled in onDestroy, and the ViewModelStore is cleared only when the activity is finishing,
 * not for a configuration change.
 */
package com.dralevio.ui

import android.app.Activity
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

import com.dralevio.R

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The main screen. A plain Activity that owns its ViewModelStore, and shows MainViewModel's state.
 */
class MainActivity : Activity(), ViewModelStoreOwner {

    /**
     * A new store comes with each activity instance, since a plain Activity provides none.
     */
    override val viewModelStore = ViewModelStore()
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val vm = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(application))[MainViewModel::class.java]

        val status = findViewById<TextView>(R.id.status)
        val wifi = findViewById<TextView>(R.id.wifi)
        val session = findViewById<TextView>(R.id.session)
        val totals = findViewById<TextView>(R.id.totals)
        val deviceId = findViewById<TextView>(R.id.device_id)
        val toggle = findViewById<Button>(R.id.toggle)
        val gatewayUrl = findViewById<EditText>(R.id.gateway_url)
        val token = findViewById<EditText>(R.id.token)
        val ipRotation = findViewById<Switch>(R.id.ip_rotation)
        toggle.setOnClickListener { vm.toggleSharing() }
        // An edit is confirmed with the keyboard's Done action.
        for ((field, save) in listOf(gatewayUrl to vm::updateGatewayUrl, token to vm::updateToken)) {
            // Returning true only for Done consumes that action; any other action keeps its
            // default handling and saves nothing.
            field.setOnEditorActionListener { v, action, _ ->
                (action == EditorInfo.IME_ACTION_DONE).also { if (it) save(v.text.toString()) }
            }
        }
        // Once the next state arrives, the stored value, not the switch's own flip, decides what
        // isChecked shows.
        ipRotation.setOnClickListener { vm.toggleIpRotation() }

        // The fields are written only when the stored value changes, so typing is never overwritten.
        var shownGatewayUrl: String? = null
        var shownToken: String? = null
        // MainScope runs the collection on the main thread, where the views may be touched.
        scope.launch {
            vm.state.collect { s ->
                status.text = when {
                    s.isConnected -> "Connected"
                    s.isSharing -> "Connecting..."
                    else -> "Not sharing"
                }
                wifi.text = if (s.isOnWifi) "On Wi-Fi" else "Not on Wi-Fi"
                // Sizes are in binary megabytes, so 150,000 bytes / 1,048,576 shows as 0.14 MB.
                // Money is microcents over 100,000,000, so 3,260,000 shows as $0.032600.
                session.text = "Session: %.2f MB, %s at %d cents/GB".format(
                    s.sessionBytes / 1_048_576.0, money(s.sessionEarningsMicrocents), s.earningsRateCentsPerGb
                )
                totals.text = "Total: %s, %.2f MB, %d requests".format(
                    money(s.totalEarningsMicrocents), s.totalBytesShared / 1_048_576.0, s.totalRequests
                )
                deviceId.text = "Device ID: ${s.deviceId}"
                toggle.text = if (s.isSharing) "Stop sharing" else "Start sharing"
                if (s.gatewayUrl != shownGatewayUrl) gatewayUrl.setText(s.gatewayUrl).also { shownGatewayUrl = s.gatewayUrl }
                if (s.token != shownToken) token.setText(s.token).also { shownToken = s.token }
                ipRotation.text = "IP rotation (+${s.ipRotationBonusPct}%)"
                ipRotation.isChecked = s.ipRotation
            }
        }
    }

    /** Microcents as dollars: 100,000,000 microcents make one dollar. */
    private fun money(microcents: Long) = "$%.6f".format(microcents / 100_000_000.0)

    override fun onDestroy() {
        scope.cancel()
        if (!isChangingConfigurations) viewModelStore.clear()
        super.onDestroy()
    }
}
