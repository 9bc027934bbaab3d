/*
 * Holds one immutable snapshot of sharing status, traffic counters and earnings; the defaults
 * describe an idle, disconnected session with zero totals.
 */
package com.dralevio.ui

/**
 * Being a data class, it is changed by copying with new values; earnings fields count microcents,
 * while the rate is in whole cents per gigabyte.
 */
data class UiState(
    val isSharing: Boolean = false,
    val isConnected: Boolean = false,
    val totalBytesShared: Long = 0L,
    val totalRequests: Int = 0,
    val totalEarningsMicrocents: Long = 0L,
    val sessionBytes: Long = 0L,
    val sessionEarningsMicrocents: Long = 0L,
    val earningsRateCentsPerGb: Int = 50,
    val gatewayUrl: String = "wss://relay.example",
    val deviceId: String = "",
    val token: String = "",
    val ipRotation: Boolean = false,
    val ipRotationBonusPct: Int = 10,
    val isOnWifi: Boolean = false
)
