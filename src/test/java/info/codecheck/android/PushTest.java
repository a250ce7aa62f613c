/*
 * Hands RemoteMessages built from raw FCM bundle keys to
 * AppFirebaseMessagingService.onMessageReceived and reads the result from Robolectric's
 * NotificationManager shadow. The first test then follows the tap: the notification's content
 * intent launches MainActivity, and the activity that MainActivity starts must be the NewsActivity
 * for the message's news_id. The second test sends two messages to one service and checks that the
 * first notification listed carries the second message's text and id.
 */
package info.codecheck.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import info.codecheck.android.analitics.AppFirebaseMessagingService;
import info.codecheck.android.model.NewsItem;
import info.codecheck.android.ui.article.NewsActivity;
import info.codecheck.android.ui.newsfeed.MainActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A push message as FCM hands it to the app's messaging service. */
public class PushTest extends AppTest {

    /**
     * The message is posted as a notification on the app's channel; tapping it opens MainActivity,
     * which opens the article the message names.
     */
    @Test
    public void aPushMessageIsNotifiedAndItsTapOpensTheArticle() throws Exception {
        // NewsFeedTest.feed sets the same onboarding flags; here they must be set before the
        // notification's tap launches MainActivity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("startFirstTime", false).putBoolean("user_agreed", true).commit();
        // setupService creates the service and runs its onCreate before the message is delivered.
        Robolectric.setupService(AppFirebaseMessagingService.class).onMessageReceived(message("710", "Chocolate compared"));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // One message gives exactly one posted notification.
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        // Since Android 8 a notification must name a channel, so that channel has to exist on the
        // NotificationManager.
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        assertEquals("New article", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Chocolate compared", n.extras.getString(Notification.EXTRA_TEXT));

        // The PendingIntent's saved intent is what the system would start on a tap.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // MainActivity is launched with the tap's intent, and next() launches the activity it
        // started from it, which must be NewsActivity.
        NewsActivity article = (NewsActivity) next(launch(tap));
        assertEquals(710, ((NewsItem) article.getIntent().getSerializableExtra("news-item")).id);
        assertEquals(true, texts(article.getWindow().getDecorView()).contains("Chocolate compared"));
    }

    /** A second message replaces the first notification, and its tap carries the second article. */
    @Test
    public void aSecondPushMessageOpensItsOwnArticle() throws Exception {
        // Both messages go to one service instance, as FCM would deliver them.
        AppFirebaseMessagingService service = Robolectric.setupService(AppFirebaseMessagingService.class);
        service.onMessageReceived(message("710", "Chocolate compared"));
        service.onMessageReceived(message("711", "Choosing a sunscreen"));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first notification is read; it must hold the second message.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Choosing a sunscreen", n.extras.getString(Notification.EXTRA_TEXT));
        // The article id travels in the tap intent as the string extra "news_id", as it came in
        // the message.
        assertEquals("711", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("news_id"));
    }

    /**
     * Keys starting with "gcm.n." are the notification fields of an FCM message; "news_id" is a
     * plain data entry that the service passes on to the tap intent.
     */
    private static RemoteMessage message(String newsId, String body) {
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "New article");
        message.putString("gcm.n.body", body);
        message.putString("news_id", newsId);
        return new RemoteMessage(message);
    }
}
