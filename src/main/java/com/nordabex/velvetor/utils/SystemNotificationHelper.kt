/*
 * Posts a notification with the given title and message through the application context. On
 * Android O and newer the channel is created before posting, and the builder uses the same channel
 * ID.
 */
package com.nordabex.velvetor.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build

import androidx.core.app.NotificationCompat

import com.nordabex.velvetor.R
import com.nordabex.velvetor.application.VelveTorApplication

object SystemNotificationHelper {

    fun showSimpleNotification(title: String,notificationMessage: String) {
        val notificationManager =
            VelveTorApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only from API 26, and on those versions the notification
        // must name a registered channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel =
                NotificationChannel("com.nordabex.velvetor", "Notification", NotificationManager.IMPORTANCE_MIN)
            notificationChannel.description = "Velvetor Channel"
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.GREEN
            // Calling this again with the same ID does not create a second channel.
            notificationManager.createNotificationChannel(notificationChannel)
        }

        val builder = NotificationCompat.Builder(
            VelveTorApplication.getAppContext(), "com.nordabex.velvetor"
        )
            .setAutoCancel(true)
            .setSmallIcon(R.drawable.logo)
            .setContentTitle(title)
            .setContentText(notificationMessage)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notificationMessage))

        // Every call uses the fixed ID 1001, so a new notification replaces one still shown.
        notificationManager.notify(1001, builder.build())
    }
}
