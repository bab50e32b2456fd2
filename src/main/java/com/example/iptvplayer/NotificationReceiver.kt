package com.example.iptvplayer

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Fired by the alarm that MainViewModel.scheduleNotification sets for a watch reservation. Tapping
 * the notification opens MainActivity on the reserved channel.
 */
class NotificationReceiver : BroadcastReceiver() {

    @SuppressLint("MissingPermission")
    override fun onReceive(context: Context, intent: Intent) {
        val channelName = intent.getStringExtra("channel_name") ?: return
        val programmeTitle = intent.getStringExtra("programme_title") ?: ""
        val channelUrl = intent.getStringExtra("channel_url")
        val reservationId = intent.getStringExtra("reservation_id") ?: channelName

        val manager = NotificationManagerCompat.from(context)
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName("시청 예약 알림")
                .build()
        )

        val openIntent = Intent(context, MainActivity::class.java).apply {
            putExtra("channel_url", channelUrl)
            putExtra("channel_name", channelName)
            putExtra(MainActivity.EXTRA_FROM_NOTIFICATION, true)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            context, reservationId.hashCode(), openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("$channelName 시청 예약")
            .setContentText("$programmeTitle 방송이 곧 시작됩니다.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        manager.notify(reservationId.hashCode(), notification)
    }

    companion object {
        const val CHANNEL_ID = "watch_reservation"
    }
}
