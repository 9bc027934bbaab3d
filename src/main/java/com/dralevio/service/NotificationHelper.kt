/*
 * Produces the status notification for bandwidth sharing. createChannel registers a low-importance
 * channel, and it must run before any notification built on CHANNEL_ID is posted on Android 8 and
 * later. buildNotification turns the connection state and shared byte count into an ongoing,
 * silent notification that reopens MainActivity when tapped.
 */
package com.dralevio.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.dralevio.ui.MainActivity

object NotificationHelper {
    const val CHANNEL_ID = "proxypool_sharing"
    const val NOTIFICATION_ID = 1

    fun createChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Bandwidth Sharing",
            NotificationManager.IMPORTANCE_LOW // Silent, no sound
        ).apply {
            description = "Shows when bandwidth sharing is active"
            setShowBadge(false)
        }
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    fun buildNotification(
        context: Context,
        bytesShared: Long,
        isConnected: Boolean
    ): Notification {
        val intent = Intent(context, MainActivity::class.java).apply {
            // SINGLE_TOP reuses MainActivity when it is already on top instead of stacking another
            // copy.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with an equal intent means every rebuild gets the same PendingIntent;
        // apps targeting Android 12 or later must pass a mutability flag such as FLAG_IMMUTABLE.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_IMMUTABLE
        )

        val status = if (isConnected) "Connected" else "Connecting..."
        // Divides by 2^20, so 5,242,880 bytes shows as "5.00 MB".
        val mbShared = "%.2f MB".format(bytesShared / 1_048_576.0)

        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle("ProxyPool - $status")
            .setContentText("Shared: $mbShared")
            .setSmallIcon(android.R.drawable.ic_menu_share)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .setSilent(true)
            .build()
    }
}
