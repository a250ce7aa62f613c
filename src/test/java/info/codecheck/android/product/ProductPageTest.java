package info.codecheck.android.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import app.news2.ProductList;
import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.co2.CarbonFootPrintDetailActivity;
import info.codecheck.android.monetization.PaywallPurchasley;
import info.codecheck.android.monetization.SubscriptionManager;
import info.codecheck.android.ui.LabelDetailActivity;
import info.codecheck.android.ui.ProductDetailActivity;
import info.codecheck.android.ui.ProductFeedbackActivity;
import info.codecheck.android.ui.WarningDetailActivity;
import info.codecheck.android.ui.WarningsActivity;
import info.codecheck.android.ui.ingredients.detail.IngredientDetailActivity;
import info.codecheck.android.ui.ingredients.list.IngredientsActivity;
import info.codecheck.android.ui.newsfeed.Model.CoreDatabase;
import info.codecheck.android.ui.offers.ShopFinderActivity;
import info.codecheck.android.ui.product.QFProductTriedQuestionActivity;
import info.codecheck.android.ui.product.QFThankYouActivity;
import info.codecheck.android.ui.product.QFProductNotTriedQuestionActivity;
import info.codecheck.android.ui.product.QFUserCommentsActivity;
import stubs.backend.BackendStub;
import info.codecheck.android.AppTest;
import info.codecheck.android.R;
import info.codecheck.android.ui.BaseActivity;
import info.codecheck.android.model.Product;
import info.codecheck.android.ui.product.ProductActivity;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The product page (ui/product/ProductActivity) and what it opens, against the backend stand-in. */
public class ProductPageTest extends AppTest {
    /** The intent the app builds for a product known only by its id (scanner, lists, deep-link router). */
    static Intent productIntent(long id) {
        Product p = new Product();
        p.name = "";
        p.subtitle = "";
        p.id = id;
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class);
        i.putExtra("product", p);
        i.putExtra("preventInterstitial", true);
        return i;
    }

    /** Lets the main looper and the background work run until done holds, at most about 6 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the product page as the system does and waits until its load has ended. */
    static Activity page(Intent intent) throws Exception {
        Activity a = Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
        await(() -> a.isFinishing() || !a.findViewById(R.id.view_loading).isShown());
        return a;
    }

    static Activity page(long id) throws Exception {
        return page(productIntent(id));
    }

    static List<String> shown(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The traffic-light row of the nutrient label: its icon's resource and its texts. */
    static Object[] trafficLight(Activity a, String label) {
        ViewGroup list = a.findViewById(R.id.traffic_light_container).findViewById(R.id.ui_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.text2)).getText().toString().equals(label)) {
                ImageView icon = row.findViewById(R.id.icon);
                return new Object[] {shadowOf(icon.getDrawable()).getCreatedFromResId(),
                        ((TextView) row.findViewById(R.id.text1)).getText().toString(),
                        ((TextView) row.findViewById(R.id.value)).getText().toString()};
            }
        }
        throw new AssertionError("no traffic light for " + label);
    }

    /**
     * Opened with a product known only by its id, the page loads it (rest/prod/id) and shows
     * its name, rating count, ingredient summary and traffic lights; a deep link with only the
     * id opens the same page.
     */
    @Test
    public void viewProduct() throws Exception {
        backend.clearRequests();
        Activity a = page(1001);
        List<String> seen = shown(a);
        assertTrue(seen.toString(), seen.contains("Zartbitter Schokolade 70%"));
        assertEquals("3", ((TextView) a.findViewById(R.id.rating_count)).getText().toString());
        assertTrue(seen.contains("recommendable"));
        assertTrue(backend.requests().toString(), backend.requests().toString().contains("rest/prod/id/73951929605/1001"));
        // Nutrient levels: 42 g fat is high (red), 0.02 g salt is low (green).
        assertEquals(R.drawable.ingr_rating_red, trafficLight(a, "Fat")[0]);
        assertEquals("high", trafficLight(a, "Fat")[1]);
        assertEquals(R.drawable.ingr_rating_green, trafficLight(a, "Salt")[0]);
        assertEquals("0 g", trafficLight(a, "Salt")[2]);

        Activity linked = page(new Intent(Intent.ACTION_VIEW, Uri.parse("codecheck://product/3001"))
                .setClass(RuntimeEnvironment.getApplication(), ProductActivity.class));
        assertTrue(shown(linked).contains("Apfelschorle"));
    }

    /** The activity the page started, checked by class and launched. */
    static Activity opened(Activity from, Class<? extends Activity> expected, Predicate<Activity> ready) throws Exception {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " opened nothing", i);
        assertEquals(expected.getName(), i.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(expected, i).setup().get();
        await(() -> ready.test(a));
        return a;
    }

    /** The activity the page started, checked by class and started, with a short wait. */
    static Activity opened(Activity from, Class<? extends Activity> expected) throws Exception {
        int[] rounds = {0};
        return opened(from, expected, x -> rounds[0]++ > 3);
    }

    static void selectTab(Activity a, int textRes) {
        TabLayout tabs = a.findViewById(R.id.tab_layout);
        String title = a.getString(textRes);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
    }

    /** "see all" ingredients lists them; a row opens the ingredient's detail. */
    @Test
    public void ingredientsListAndDetail() throws Exception {
        Activity a = page(1001);
        a.findViewById(R.id.see_all_container).performClick();
        Activity list = opened(a, IngredientsActivity.class);
        assertTrue(shown(list).contains("Emulgator Sojalecithin"));
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        rows.getChildAt(0).performClick();
        Activity detail = opened(list, IngredientDetailActivity.class);
        assertTrue(shown(detail).contains("Zucker liefert Energie, aber keine weiteren Nährstoffe."));
    }

    /** The labels tab lists the product's labels; a label opens its detail. */
    @Test
    public void labelDetail() throws Exception {
        Activity a = page(1001);
        selectTab(a, R.string.product_tab_labels);
        ViewGroup labels = a.findViewById(R.id.tabs_labels_page).findViewById(R.id.ui_list);
        labels.getChildAt(0).performClick();
        Activity detail = opened(a, LabelDetailActivity.class);
        assertTrue(shown(detail).contains("Siegel für fairen Handel."));
    }

    /** The more-info tab's "see all" opens the full details. */
    @Test
    public void fullDetails() throws Exception {
        Activity a = page(1001);
        selectTab(a, R.string.product_tab_more_info);
        a.findViewById(R.id.tabs_more_info).findViewById(R.id.see_all_layout).performClick();
        Activity detail = opened(a, ProductDetailActivity.class);
        List<String> seen = shown(detail);
        assertTrue(seen.toString(), seen.contains("4012345000016") && seen.contains("Schokolade"));
    }

    /** The personalisation section opens the warnings; a warning opens its detail. */
    @Test
    public void warnings() throws Exception {
        Activity a = page(1001);
        a.findViewById(R.id.activate_layout).performClick();
        Activity warnings = opened(a, WarningsActivity.class);
        assertTrue(shown(warnings).contains("Keine glutenhaltigen Zutaten."));
        ((ViewGroup) warnings.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        Activity detail = opened(warnings, WarningDetailActivity.class);
        assertTrue(shown(detail).contains("Laut Zutatenliste glutenfrei."));
    }

    /**
     * A food product with CO2 data shows its score and opens the details; one without shows
     * "not available", and a vote is kept on the device; an unreachable CO2 host shows the
     * network error.
     */
    @Test
    public void climateScore() throws Exception {
        Activity a = page(1003);
        await(() -> a.findViewById(R.id.cf_rating_Value).isShown());
        assertEquals("180g CO₂e", ((TextView) a.findViewById(R.id.cf_rating_Value)).getText().toString());
        assertEquals("very good", ((TextView) a.findViewById(R.id.cf_rating_txt)).getText().toString());
        a.findViewById(R.id.carbon_foot_container).performClick();
        Activity detail = opened(a, CarbonFootPrintDetailActivity.class);
        assertTrue(shown(detail).toString(), shown(detail).toString().contains("90 g CO₂e") && shown(detail).toString().contains("Haferflocken"));

        Activity none = page(1002);
        await(() -> none.findViewById(R.id.cf_data_not_available).isShown());
        assertTrue(none.findViewById(R.id.cf_data_not_available).isShown());
        none.findViewById(R.id.voteBtn).performClick();
        assertTrue(none.findViewById(R.id.cf_vote_thanks_msg).isShown());
        Activity again = page(1002);
        await(() -> again.findViewById(R.id.cf_vote_thanks_msg).isShown());
        assertFalse("the vote is offered again", again.findViewById(R.id.voteBtn).isShown());

        String co2Host = System.getProperty("codecheck.co2.url");
        System.setProperty("codecheck.co2.url", "http://127.0.0.1:1/");
        try {
            Activity unreachable = page(1001);
            await(() -> unreachable.findViewById(R.id.cf_network_error_layout).isShown());
            assertEquals(unreachable.getString(R.string.no_internet_reload), ((TextView) unreachable.findViewById(R.id.voteBtn)).getText().toString());
        } finally {
            System.setProperty("codecheck.co2.url", co2Host);
        }
    }

    /**
     * Without a subscription the heart stores the favourite on the server (and offers the
     * login); a subscriber picks "My Products" lists, kept in the app's Room database.
     */
    @Test
    public void favouriteAndLists() throws Exception {
        Activity a = page(3001);
        int added = requestsTo("rest/user/favorites/add");
        a.findViewById(R.id.favorites).performClick();
        await(() -> requestsTo("rest/user/favorites/add") > added);
        assertNotNull("no login offered", ((FragmentActivity) a).getSupportFragmentManager()
                .findFragmentByTag(a.getString(R.string.more_app_login)));
        assertTrue(backend.state().users.values().stream().anyMatch(u -> u.favorites.contains(3001L)));
        assertEquals(R.drawable.fav_green_selected, shadowOf(((ImageView) a.findViewById(R.id.favorites)).getDrawable()).getCreatedFromResId());

        CoreDatabase db = Room.databaseBuilder(a, CoreDatabase.class, "CoreDatabase").allowMainThreadQueries().build();
        db.productListDao().insertLists(new ProductList(1, "Einkauf"));
        SubscriptionManager.Companion.getInstance().markSubscribed();
        Activity sub = page(2001);
        sub.findViewById(R.id.favorites).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.CheckBox list = dialog.findViewById(R.id.checkBoxGroup1);
        assertEquals("Einkauf", list.getText().toString());
        list.setChecked(true);
        dialog.findViewById(R.id.groupNameDialogAddBtn).performClick();
        assertEquals(1, db.productListDao().getAllListsWithProducts().get(0).getProducts().size());
        assertEquals(R.drawable.fav_green_selected, shadowOf(((ImageView) sub.findViewById(R.id.favorites)).getDrawable()).getCreatedFromResId());
    }

    /** Share offers the product's web page; "improve" opens its edit page. */
    @Test
    public void shareAndImprove() throws Exception {
        Activity a = page(1001);
        a.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("/produkt/id/1001"));

        a.findViewById(R.id.product_improve_layout).performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, edit.getAction());
        assertTrue(edit.getDataString(), edit.getDataString().contains("1001"));
    }

    /** Feedback about the product reaches the stand-in (rest/feedback). */
    @Test
    public void feedback() throws Exception {
        Activity a = page(1001);
        a.findViewById(R.id.product_feedback_layout).performClick();
        Activity f = opened(a, ProductFeedbackActivity.class);
        ((EditText) f.findViewById(R.id.email)).setText("test@example.com");
        ((EditText) f.findViewById(R.id.feedback)).append(" Die Menge stimmt nicht.");
        ((Spinner) f.findViewById(R.id.feedback_category_spinner)).setSelection(1);
        f.findViewById(R.id.sendButton).performClick();
        await(() -> !backend.state().feedback.isEmpty());
        List<JsonObject> got = backend.state().feedback;
        assertTrue(got.toString(), got.toString().contains("Zartbitter Schokolade 70%") && got.toString().contains("test@example.com"));
    }

    /** A star rating from the questionnaire is sent, thanked for, and counted on reload. */
    @Test
    public void rateProduct() throws Exception {
        Activity a = page(3002);
        String before = ((TextView) a.findViewById(R.id.rating_count)).getText().toString();
        int sent = requestsTo("rest/feedback/add");
        a.findViewById(R.id.rating_btn_yes).performClick();
        Activity q = opened(a, QFProductTriedQuestionActivity.class);
        ((RatingBar) q.findViewById(R.id.rating_bar)).setRating(4);
        q.findViewById(R.id.send_button).performClick();
        opened(q, QFThankYouActivity.class, x -> requestsTo("rest/feedback/add") > sent);
        assertEquals(sent + 1, requestsTo("rest/feedback/add"));
        Activity reloaded = page(3002);
        assertEquals(Integer.parseInt(before) + 1, Integer.parseInt(((TextView) reloaded.findViewById(R.id.rating_count)).getText().toString()));
    }

    /** The ratings tab shows the comments; a vote is sent and its count shows in the answer. */
    @Test
    public void commentsAndVote() throws Exception {
        Activity a = page(1001);
        selectTab(a, R.string.product_tab_ratings);
        assertTrue(shown(a).contains("Schön herb, nicht zu süß."));
        ViewGroup comments = a.findViewById(R.id.comments_list);
        comments.getChildAt(0).findViewById(R.id.yes_btn_layout).performClick();
        await(() -> "4".contentEquals(((TextView) comments.getChildAt(0).findViewById(R.id.positive_count)).getText()));
        assertEquals(1, requestsTo("rest/comment/vote/501/1001/1"));
        assertEquals("4", ((TextView) comments.getChildAt(0).findViewById(R.id.positive_count)).getText().toString());

        a.findViewById(R.id.tabs_user_comments_page).findViewById(R.id.see_all_layout).performClick();
        Activity all = opened(a, QFUserCommentsActivity.class);
        assertTrue(shown(all).contains("Schön herb, nicht zu süß."));
    }

    /** The buy button opens the shop's page; "compare prices" lists every offer. */
    @Test
    public void offers() throws Exception {
        Activity a = page(1001);
        a.findViewById(R.id.buy_button).performClick();
        assertEquals("https://shop.example/p/1001", shadowOf(a).getNextStartedActivity().getDataString());
        a.findViewById(R.id.product_prices).performClick();
        Activity shops = opened(a, ShopFinderActivity.class,
                x -> ((RecyclerView) x.findViewById(R.id.recycler_view)).getChildCount() > 1);
        List<String> seen = shown(shops);
        assertTrue(seen.toString(), seen.contains("Bio-Markt Online") && seen.contains("Süßwaren Direkt"));
    }

    /** An alternative's tile opens that product, loaded as an alternative (rest/proda). */
    @Test
    public void alternatives() throws Exception {
        Activity a = page(1001);
        RecyclerView grid = a.findViewById(R.id.alternatives_list);
        grid.getChildAt(0).performClick();
        Activity other = opened(a, ProductActivity.class, x -> !x.findViewById(R.id.view_loading).isShown());
        assertTrue(shown(other).contains("Vollmilch Nuss Schokolade"));
        assertEquals(1, requestsTo("/1002/1"));
        assertTrue(backend.requests().toString().contains("rest/proda/id/"));
    }

    /** The ad slots get no fill and stay hidden; "remove ads" opens the paywall. */
    @Test
    public void adsAndRemoveAds() throws Exception {
        Activity a = page(1001);
        for (int id : new int[] {R.id.top_ad_container, R.id.middle_ad_container, R.id.bottom_ad_container}) {
            assertFalse(a.findViewById(id).findViewById(R.id.ad_top_banner).isShown());
        }
        a.findViewById(R.id.top_ad_container).findViewById(R.id.ad_switch_off).performClick();
        opened(a, PaywallPurchasley.class);
    }

    /** A delivery-location change for this product reloads it. */
    @Test
    public void theScenarioActionScrollsThePageToItsEnd() throws Exception {
        Activity a = page(1001);
        android.widget.ScrollView scroll = (android.widget.ScrollView) a.findViewById(R.id.product_detail_container);
        assertEquals(0, scroll.getScrollY());
        a.sendBroadcast(new Intent(BaseActivity.ACTION_SCROLL_TO_BOTTOM).setPackage(a.getPackageName()));
        int end = a.findViewById(R.id.main_container).getHeight() - scroll.getHeight();
        assertTrue(end > 0);
        // The smooth scroll advances as frames are drawn; the host draws none, so the test steps it.
        await(() -> { scroll.computeScroll(); return scroll.getScrollY() == end; });
        assertEquals(end, scroll.getScrollY());
    }

    @Test
    public void deliveryLocationChangeReloads() throws Exception {
        Activity a = page(2002);
        int loads = requestsTo("rest/prod/id/");
        Product p = new Product();
        p.id = 2002;
        LocalBroadcastManager.getInstance(a).sendBroadcast(
                new Intent("info.codecheck.android.ACTION_DELIVERY_LOCATION_CHANGED").putExtra("product", p));
        await(() -> requestsTo("rest/prod/id/") > loads);
        assertEquals(loads + 1, requestsTo("rest/prod/id/"));
    }

    /**
     * Errors: an unknown id leaves the page empty; without a network nothing is asked; an
     * unreachable server (503) marks it overloaded and closes the page.
     */
    @Test
    public void errors() throws Exception {
        Activity unknown = Robolectric.buildActivity(ProductActivity.class, productIntent(999999)).setup().get();
        await(() -> requestsTo("/999999") == 1);
        int[] rounds = {0};
        await(() -> rounds[0]++ > 10);
        assertFalse(shown(unknown).contains("Zartbitter Schokolade 70%"));
        assertFalse(unknown.isFinishing());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        int asked = backend.requests().size();
        Activity offline = page(1001);
        assertEquals(asked, backend.requests().size());
        assertFalse(offline.findViewById(R.id.view_loading).isShown());
    }

    @Test
    public void serverDown() throws Exception {
        int port = backend.port();
        backend.stop();
        try {
            Activity a = page(1001);
            assertTrue(a.isFinishing());
            assertTrue(((CodecheckApplication) a.getApplication()).isServerOverloaded());
        } finally {
            backend = BackendStub.start(port, null);
        }
    }

    /**
     * The questionnaire's branches: no stars or a too short comment send nothing; "not tried"
     * needs a reason of at least 15 characters, then it is sent and thanked for.
     */
    @Test
    public void questionnaireBranches() throws Exception {
        Activity a = page(2002);
        int sent = requestsTo("rest/feedback/add");
        a.findViewById(R.id.rating_btn_yes).performClick();
        Activity tried = opened(a, QFProductTriedQuestionActivity.class);
        tried.findViewById(R.id.send_button).performClick();
        assertNull(shadowOf(tried).getNextStartedActivity());
        ((RatingBar) tried.findViewById(R.id.rating_bar)).setRating(3);
        ((EditText) tried.findViewById(R.id.question_two_et)).setText("zu kurz");
        tried.findViewById(R.id.send_button).performClick();
        assertTrue(tried.findViewById(R.id.msg_length_alert_answer_one).isShown());
        assertNull(shadowOf(tried).getNextStartedActivity());

        a.findViewById(R.id.rating_btn_no).performClick();
        Activity notTried = opened(a, QFProductNotTriedQuestionActivity.class);
        EditText reason = notTried.findViewById(R.id.edit_text_ques);
        reason.setText("zu teuer");
        notTried.findViewById(R.id.send_button).performClick();
        assertTrue(notTried.findViewById(R.id.msg_length_alert).isShown());
        assertNull(shadowOf(notTried).getNextStartedActivity());
        reason.setText("Der Duft ist mir zu stark.");
        notTried.findViewById(R.id.send_button).performClick();
        opened(notTried, QFThankYouActivity.class, x -> requestsTo("rest/feedback/add") > sent);
        assertEquals(sent + 1, requestsTo("rest/feedback/add"));
    }

    /** Favourite state: a second tap removes the favourite on the server and from the device. */
    @Test
    public void favouriteRemoved() throws Exception {
        Activity a = page(2001);
        ImageView heart = a.findViewById(R.id.favorites);
        heart.performClick();
        await(() -> requestsTo("rest/user/favorites/add") > 0);
        CodecheckApplication app = (CodecheckApplication) a.getApplication();
        assertTrue(app.getOfflineFavouriteProductIds().contains("2001"));
        heart.performClick();
        await(() -> requestsTo("rest/user/favorites/remove") > 0);
        assertFalse(app.getOfflineFavouriteProductIds().contains("2001"));
        assertEquals(R.drawable.fav_green, shadowOf(heart.getDrawable()).getCreatedFromResId());
    }

    /**
     * The personal summary follows the product's scores for the user's settings: without a diet
     * turned on only the palm oil warning (400) counts; with the lactose warning on, lactose 600 is
     * not suitable.
     */
    @Test
    public void warningSummary() throws Exception {
        assertEquals("Suitable for your settings",
                ((TextView) page(1001).findViewById(R.id.warning_summary)).getText().toString());
        assertEquals("Suitable for your settings under conditions",
                ((TextView) page(1002).findViewById(R.id.warning_summary)).getText().toString());
        CodecheckApplication app = (CodecheckApplication) RuntimeEnvironment.getApplication();
        new info.codecheck.android.model.CodecheckService(app.getSession()).updatePersonalizationSettings(false, true, false, false, null);
        Activity b = page(1002);
        assertEquals("Not suitable for your settings", ((TextView) b.findViewById(R.id.warning_summary)).getText().toString());
        assertNotNull(((ImageView) b.findViewById(R.id.warning_sign_summary)).getDrawable());
    }
}
