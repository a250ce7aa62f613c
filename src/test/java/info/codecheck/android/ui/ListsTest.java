/*
 * Exercises favourites, product history and the user's product lists through the UI, mixing screen
 * taps with direct state changes. The tests log in through CodecheckService, add favourites to the
 * backend's user state, write visits to the navigation helper and insert rows through the Room
 * DAO. lists() opens the same CoreDatabase file the app uses, so rows the screens write or remove
 * are visible to the assertions, and the other way round. The login hash is cleared after each
 * test so a logged-in session does not carry into the next one.
 */
package info.codecheck.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.room.Room;

import app.news2.ProductList;
import app.news2.ProductListCrossRef;
import app.news2.ProductListDao;
import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.Product;
import info.codecheck.android.model.SessionManager;
import info.codecheck.android.monetization.PaywallPurchasley;
import info.codecheck.android.monetization.SubscriptionManager;
import info.codecheck.android.ui.groups.GroupsDetailActivity;
import info.codecheck.android.ui.newsfeed.Model.CoreDatabase;
import info.codecheck.android.ui.product.ProductActivity;
import login.LoginDialog;


import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Favourites, recently viewed products, the "My Products" lists, an unknown product captured. */
public class ListsTest extends CatalogTest {
    /**
     * The running application, cast to the app's own class for its session and navigation helper.
     */
    private static final CodecheckApplication app() {
        return (CodecheckApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void logOut() {
        // Nulling the hash logs out; without this, the favourites test's login would carry into
        // later tests.
        SessionManager.getInstance().setLoginHash(null);
    }

    private static Activity myProducts() throws Exception {
        Activity root = categories();
        tap(root, "My Products");
        return follow(root);
    }

    private static ProductListDao lists() {
        // Opens the app's database by name; main-thread queries are allowed because the tests call
        // the DAO directly on the test thread.
        return Room.databaseBuilder(app(), CoreDatabase.class, "CoreDatabase").allowMainThreadQueries().build().productListDao();
    }

    /** Not logged in, the favourites ask for a login; logged in, they show the stand-in's list and open a product. */
    @Test
    public void favouritesAfterTheLogin() throws Exception {
        Activity groups = myProducts();
        tap(groups, "Favorites");
        Activity favourites = follow(groups);
        // Without a login hash the favourites screen shows a prompt instead of a list.
        until("login prompt", () -> shows(favourites, "Log in to see your favourites."));
        tap(favourites, "Log in");
        shadowOf(Looper.getMainLooper()).idle();
        // The login dialog is looked up by a tag equal to the login string, so it must have been
        // added under that tag.
        assertTrue(((FragmentActivity) favourites).getSupportFragmentManager().findFragmentByTag(favourites.getString(info.codecheck.android.R.string.more_app_login)) instanceof LoginDialog);
        favourites.finish();

        CodecheckService service = new CodecheckService(app().getSession());
        // Setting the returned hash as the session's login makes the next favourites screen query
        // the backend as this user.
        SessionManager.getInstance().setLoginHash(service.loginWithPassword("test@example.com", "secret", null));
        // Takes the backend state's first user, the one just logged in, and adds product 2001 to
        // its favourites before the screen loads.
        backend.state().users.values().iterator().next().favorites.add(2001L);
        tap(groups, "Favorites");
        Activity mine = follow(groups);
        until("favourites", () -> shows(mine, "Duschgel Meeresbrise"));
        assertTrue(shows(mine, "1"));
        tap(mine, "Duschgel Meeresbrise");
        Intent product = shadowOf(mine).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(2001L, ((Product) product.getSerializableExtra("product")).id);
        assertEquals(210L, product.getLongExtra("categoryId", -1));
    }

    /**
     * The product history tile shows the local usage history after the stand-in refreshed it;
     * a barcode the catalogue does not know offers its capture in the browser.
     */
    @Test
    public void recentlyViewedRefreshedAndAnUnknownOneCaptured() throws Exception {
        Product seen = new Product();
        seen.id = 1001L;
        seen.ean = 4012345000016L;
        seen.name = "Schokolade (old name)";
        // A visit to a known product under an outdated name, plus a bare EAN the catalogue lacks,
        // gives the history two entries.
        app().getNavigationHelper().addVisit(seen);
        app().getNavigationHelper().addByEan(4099999999999L);

        Activity root = categories();
        tap(root, "Product history");
        Activity category = follow(root);
        // Waits for both the refresh request and the stored name at index 1 to match the
        // catalogue's. Index 1 holds the visit added first, so the later EAN entry sits at index
        // 0.
        until("refreshed history", () -> backend.requests().stream().anyMatch(r -> r.path.endsWith("rest/prod/refresh/16777216"))
                && "Zartbitter Schokolade 70%".equals(((Product) app().getNavigationHelper().getProducts().get(1)).name));
        // The history tile's activity only forwards and finishes itself; the list is shown in the
        // activity it starts.
        assertTrue(category.isFinishing());
        Activity history = follow(category);
        assertTrue(shows(history, "Today"));
        assertTrue(shows(history, "Zartbitter Schokolade 70%"));
        assertTrue(shows(history, "2"));

        // The unknown EAN is listed as Produkt plus the number. Tapping it opens a not-found
        // dialog whose positive button opens the capture page in a browser and finishes the
        // history screen.
        tap(history, "Produkt 4099999999999");
        AlertDialog notFound = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(notFound).getMessage().toString().contains("4099999999999"));
        notFound.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().endsWith("/produkt/erfassen/4099999999999"));
        assertTrue(history.isFinishing());
    }

    /** A free user's "Add" shows the premium dialog, whose button opens the paywall; no list is made. */
    @Test
    public void listsArePremium() throws Exception {
        Activity groups = myProducts();
        tap(groups, "Add");
        Dialog premium = ShadowDialog.getLatestDialog();
        assertTrue(shows(premium.getWindow().getDecorView(), "Lists of your own products are a premium feature."));
        tap(premium.getWindow().getDecorView(), "Go premium");
        assertEquals(PaywallPurchasley.class.getName(), shadowOf(groups).getNextStartedActivity().getComponent().getClassName());
        // The Room table stays empty, so the premium dialog blocks creation rather than following
        // it.
        assertTrue(lists().getAllLists().isEmpty());
    }

    private static void nameDialog(String name, String button) {
        // Takes the latest dialog as the one the previous tap opened, fills its name field and
        // taps its button by label. It then idles so the Room write and the list refresh finish.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.groupNameDialogInput)).setText(name);
        tap(d.getWindow().getDecorView(), button);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int listId(String name) {
        // Returns the first list with this name; Room assigns the ids, so tests look them up by
        // name.
        for (ProductList l : lists().getAllLists()) if (l.getName().equals(name)) return l.getListId();
        throw new AssertionError("no list " + name);
    }

    /**
     * A subscriber creates lists (five at most), renames one, removes a product from it while the
     * product stays in another list, and deletes a list; Room keeps them all.
     */
    @Test
    public void aSubscriberKeepsListsOfProducts() throws Exception {
        Activity groups = myProducts();
        // Marked subscribed after the groups screen has opened; the lists below are still created,
        // so the state is read on each Add.
        SubscriptionManager.Companion.getInstance().markSubscribed(); // the store's answer for a paid user
        for (String name : new String[] {"Snacks", "Bad"}) {
            tap(groups, "Add");
            nameDialog(name, "Create");
        }
        assertTrue(shows(groups, "Snacks") && shows(groups, "Bad"));

        // added as the product page's list dialog adds a product
        Product chocolate = new CodecheckService(app().getSession()).getProductsByEan(4012345000016L, 16777216L)[0];
        // The product row is inserted before the cross references that point to it; both
        // references use 1001, so one product sits in two lists.
        ProductListDao dao = lists();
        dao.insertProducts(chocolate.toProdBasicInfo());
        dao.insertCrossRefs(new ProductListCrossRef(listId("Snacks"), 1001L), new ProductListCrossRef(listId("Bad"), 1001L));

        tap(groups, "Snacks");
        Intent open = shadowOf(groups).getNextStartedActivity();
        assertEquals(GroupsDetailActivity.class.getName(), open.getComponent().getClassName());
        Activity snacks = start(open);
        assertTrue(shows(snacks, "Zartbitter Schokolade 70%"));

        tap(snacks, "Snacks");
        nameDialog("Süßes", "Rename");
        assertTrue(shows(snacks, "Süßes"));

        tap(snacks, "Edit");
        tap(snacks, "Zartbitter Schokolade 70%");
        // In edit mode, tapping a product selects it, and the delete button removes the selection
        // from this list only.
        snacks.findViewById(R.id.deleteGroupButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shows(snacks, "Zartbitter Schokolade 70%"));
        assertTrue(shows(snacks, "This list has no products yet. Add products from a product page."));
        assertTrue(lists().getListWithProducts(listId("Süßes")).getProducts().isEmpty());
        // Bad keeps its one product, so removing it from the other list left the shared product
        // row in place.
        assertEquals(1, lists().getListWithProducts(listId("Bad")).getProducts().size());
        snacks.finish();

        tap(groups, "Edit");
        tap(groups, "Bad");
        groups.findViewById(R.id.deleteGroupButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shows(groups, "Bad"));
        // Two lists were made and one deleted, leaving only the renamed list.
        assertEquals(1, lists().getAllLists().size());

        // Four more on top of the remaining one make five, after which Add is no longer shown.
        for (int i = 0; i < 4; i++) {
            tap(groups, "Add");
            nameDialog("Liste " + i, "Create");
        }
        assertEquals(5, lists().getAllLists().size());
        assertFalse("a sixth list offered", shows(groups, "Add"));
    }
}
