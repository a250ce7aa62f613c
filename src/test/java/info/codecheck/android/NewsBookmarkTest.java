package info.codecheck.android;

import static info.codecheck.android.NewsFeedTest.feed;
import static info.codecheck.android.NewsFeedTest.titles;
import static info.codecheck.android.NewsFeedTest.types;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import androidx.room.Room;

import app.news2.ArticleDao;
import app.news2.ArticlePreview;
import app.ui.LocaleHelper;

import info.codecheck.android.model.NewsItem;
import info.codecheck.android.monetization.PaywallPurchasley;
import info.codecheck.android.monetization.SubscriptionManager;
import info.codecheck.android.ui.article.NewsActivity;
import info.codecheck.android.ui.newsfeed.MainActivity;
import info.codecheck.android.ui.newsfeed.Model.CoreDatabase;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Bookmarks from the article's icon to the feed's Bookmarks tab. */
public class NewsBookmarkTest extends AppTest {
    /**
     * English feed title; its stored bookmark is looked up by head id 710 below.
     */
    private static final String TITLE = "Chocolate compared";

    /**
     * Each call builds a new Room handle on the app's database name; main-thread queries are
     * allowed so the tests can read it synchronously.
     */
    private static ArticleDao bookmarks(MainActivity main) {
        return Room.databaseBuilder(main, CoreDatabase.class, "CoreDatabase").allowMainThreadQueries().build().articleDao();
    }

    /**
     * The looper runs first so the tab switch's posted updates are in the views before their texts
     * are read.
     */
    private static List<String> shown(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return texts(main.getWindow().getDecorView());
    }

    /** The store stand-in answers unpaid; a test alone makes the user a subscriber. */
    private static void subscribe() {
        SubscriptionManager.Companion.getInstance().markSubscribed();
    }

    /** A subscriber's bookmark is stored with the app language, listed under Bookmarks, and removed again. */
    @Test
    public void aSubscriberBookmarksAnArticleAndFindsItUnderBookmarks() throws Exception {
        subscribe();
        MainActivity main = feed();
        NewsActivity article = NewsArticleTest.open(main, TITLE);
        // The first click on the icon adds the bookmark; the second click below removes it.
        article.findViewById(R.id.favorite).performClick();
        assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
        ArticlePreview stored = bookmarks(main).findByHeadId(710);
        assertEquals(TITLE, stored.getTitle());
        // The app language when the bookmark was made is stored with it; the language test filters
        // on this value.
        assertEquals("en", stored.getLanguage());

        main.findViewById(R.id.bookmark_select).performClick();
        assertEquals(List.of(TITLE), titles());
        assertTrue(shown(main).contains("Test"));

        // The same icon on the still-open article toggles the bookmark off.
        article.findViewById(R.id.favorite).performClick();
        assertEquals("Bookmark removed", ShadowToast.getTextOfLatestToast());
        assertNull(bookmarks(main).findByHeadId(710));
        main.findViewById(R.id.bookmark_select).performClick();
        // An empty Bookmarks tab is a single NoBookmarks item, not an empty list.
        assertEquals(List.of(NewsItem.Type.NoBookmarks), types());
        assertTrue(shown(main).contains("No bookmarks yet"));
    }

    /** The Bookmarks tab lists the bookmarks of the app's language only. */
    @Test
    public void bookmarksAreListedForTheAppLanguageOnly() throws Exception {
        subscribe();
        MainActivity main = feed();
        NewsArticleTest.open(main, TITLE).findViewById(R.id.favorite).performClick();

        // The saved language changes what the tab lists without a relaunch: the "en" bookmark is
        // hidden under "de" and listed again under "en".
        LocaleHelper.saveLanguage(main, "de");
        main.findViewById(R.id.bookmark_select).performClick();
        assertEquals(List.of(NewsItem.Type.NoBookmarks), types());
        LocaleHelper.saveLanguage(main, "en");
        main.findViewById(R.id.bookmark_select).performClick();
        assertEquals(List.of(TITLE), titles());
    }

    /** A free user gets the premium dialog, from the article and from the Bookmarks tab, and from it the paywall. */
    @Test
    public void aFreeUserGetsThePremiumDialogAndThePaywall() throws Exception {
        MainActivity main = feed();
        NewsActivity article = NewsArticleTest.open(main, TITLE);
        article.findViewById(R.id.favorite).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Bookmarks are a premium feature"));
        dialog.findViewById(R.id.seeMoreButton).performClick();
        assertEquals(PaywallPurchasley.class.getName(), shadowOf(article).getNextStartedActivity().getComponent().getClassName());
        // Opening the paywall from the dialog stored nothing.
        assertNull(bookmarks(main).findByHeadId(710));

        main.findViewById(R.id.bookmark_select).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // The tab shows the same premium dialog instead of a bookmark list.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.seeMoreButton).performClick();
        assertEquals(PaywallPurchasley.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
