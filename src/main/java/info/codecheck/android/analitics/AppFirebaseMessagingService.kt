package info.codecheck.android.analitics

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import info.codecheck.android.R
import info.codecheck.android.ui.newsfeed.MainActivity

class AppFirebaseMessagingService : FirebaseMessagingService() {
    private val TAG = "FirebaseMessagingService"
    private fun showNotification(title: String?, body: String?) {

        val intent = Intent(this, MainActivity::class.java)
        // If MainActivity is already in the task, it is reused and the activities above it are
        // closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_ONE_SHOT lets this pending intent be sent only once. FLAG_IMMUTABLE is needed
        // because recent Android versions require every pending intent to declare whether it is
        // mutable.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
        val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


        // The fixed id 0 means each new message replaces the notification already shown instead of
        // adding another one.
        notificationManager.notify(0, notificationBuilder.build());
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        // Only messages with a notification payload are shown. Data-only messages are ignored
        // here.
        if (remoteMessage.notification != null) {
            showNotification(
                    remoteMessage.notification?.title,
                    remoteMessage.notification?.body
            );
        }
    }

    override fun onNewToken(token: String) {
    }
}
