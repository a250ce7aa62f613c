/*
 * Turns incoming Firebase Cloud Messaging messages that carry a notification payload into a system
 * notification that opens MainActivity when tapped. onMessageReceived passes the notification's
 * title and body, together with the message's data map, to showNotification. That method builds
 * the launch intent, makes sure the "news" channel exists and posts the notification.
 */
package info.codecheck.android.analitics

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import info.codecheck.android.R
import info.codecheck.android.ui.newsfeed.MainActivity

class AppFirebaseMessagingService : FirebaseMessagingService() {
    private val TAG = "FirebaseMessagingService"
    private val CHANNEL_ID = "news"
    /**
     * Creating the channel again on every call is allowed, since Android keeps an existing
     * channel's importance and the user's settings for it.
     */
    private fun showNotification(title: String?, body: String?, data: Map<String, String>) {

        val intent = Intent(this, MainActivity::class.java)
        // The message's data go along as extras, as FCM's own notification hands them on; a
        // "news_id" there makes MainActivity open that article.
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        // If MainActivity is already in the task, the activities above it are closed and it
        // receives this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT gives one shared PendingIntent whose extras are
        // replaced by the latest message's, and FLAG_ONE_SHOT lets it fire only once.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // From Android 8 a notification shows only on a channel the app has created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel(CHANNEL_ID, getString(R.string.news_push_channel), NotificationManager.IMPORTANCE_DEFAULT))
        }
        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)


        // With the fixed id 0, each new notification replaces the one shown before.
        notificationManager.notify(0, notificationBuilder.build());
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        // Messages that carry only a data payload produce no notification here.
        if (remoteMessage.notification != null) {
            showNotification(
                    remoteMessage.notification?.title,
                    remoteMessage.notification?.body,
                    remoteMessage.data
            );
        }
    }

    override fun onNewToken(token: String) {
    }
}
