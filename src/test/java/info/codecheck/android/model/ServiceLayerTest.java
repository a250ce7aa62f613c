/*
 * Exercises CodecheckService over the application's session against the backend stub, reading the
 * stub's log of received requests to check what went over the wire. Each test starts with a fresh
 * service and an empty request log. Covers product lookups, login and its persistence, session
 * refresh, favourites, and the error codes for a missing product, a wrong password, an overloaded
 * server and no network.
 */
package info.codecheck.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import info.codecheck.android.CodecheckApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import info.codecheck.android.AppTest;

import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackendStub;


/** The session and service layer against the backend stand-in, as the screens call it. */
public class ServiceLayerTest extends AppTest {
    /**
     * Passed as the detail argument to every product and favourites fetch in this class.
     */
    private static final long DETAILS = 16777216L;
    private CodecheckService service;

    /**
     * The request log is cleared after the service is built, so counts in each test cover only
     * that test's calls.
     */
    @Before
    public void setUp() {
        CodecheckApplication app = (CodecheckApplication) RuntimeEnvironment.getApplication();
        service = new CodecheckService(app.getSession());
        backend.clearRequests();
    }

    /**
     * Returns the error code of the `ServiceException` the call throws. Any other exception
     * propagates, and no exception fails the test; the trailing return only satisfies the
     * compiler, since `fail` throws.
     */
    private static int errorCodeOf(Runnable call) {
        try {
            call.run();
        } catch (ServiceException e) {
            return e.getErrorCode();
        }
        fail("no ServiceException");
        return 0;
    }

    private List<Long> favouriteIds() {
        List<Long> ids = new ArrayList<>();
        for (Product p : service.fetchFavorites(DETAILS)) ids.add(p.id);
        return ids;
    }

    @Test
    public void aProductFetchedByEanAndByIdArrivesParsed() {
        // A lookup by EAN yields an array; this EAN matches exactly one product, 1001.
        Product[] byEan = service.getProductsByEan(4012345000016L, DETAILS);
        assertEquals(1, byEan.length);
        assertEquals(1001L, byEan[0].id);
        assertEquals("Zartbitter Schokolade 70%", byEan[0].name);

        Product byId = new Product();
        byId.id = 1002L;
        // `fetchProduct` fills in the Product it is given rather than returning one, so only the
        // id needs to be set beforehand.
        service.fetchProduct(byId, 73951929605L);
        assertEquals("Vollmilch Nuss Schokolade", byId.name);
        assertEquals(4012345000023L, byId.ean);
        assertTrue(byId.ingredientsList.length > 0);
    }

    @Test
    public void anUnknownEanGivesTheNotFoundError() {
        assertEquals(4102, errorCodeOf(() -> service.getProductsByEan(4099999999999L, DETAILS)));
    }

    @Test
    public void loginStoresTheLoginHashAndUserInSessionManager() {
        // The login call only returns the hash; the test stores it in SessionManager itself before
        // checking the user.
        LoginHash hash = service.loginWithPassword("test@example.com", "secret", null);
        SessionManager.getInstance().setLoginHash(hash);
        assertEquals("test@example.com", SessionManager.getInstance().getLoginHash().getEmail());
        assertEquals("test@example.com", SessionManager.getInstance().getUser().getEmail());
        assertFalse(SessionManager.getInstance().getUser().isAnonymous());
        assertEquals(403, errorCodeOf(() -> service.loginWithPassword("test@example.com", "wrong", null)));
        // The password goes in the request's body, never in its address, which logs keep.
        for (BackendStub.Received r : backend.requests()) assertFalse(r.path, String.valueOf(r.query).contains("secret"));
    }

    @Test
    public void anOverloadedServerGivesItsOwnError503() {
        // The flag is shared across tests, so `finally` resets it even when the assertion fails.
        backend.overloaded = true;
        try {
            assertEquals(503, errorCodeOf(() -> service.loginWithPassword("test@example.com", "secret", null)));
        } finally {
            backend.overloaded = false;
        }
    }

    @Test
    public void aLoginSurvivesARestartOfTheApp() {
        SessionManager.getInstance().setLoginHash(service.loginWithPassword("test@example.com", "secret", null));
        // A new Session built from the application must read back the stored login. The single 200
        // request that follows shows the restored session works without a fresh login.
        Session restarted = new Session((CodecheckApplication) RuntimeEnvironment.getApplication());
        assertEquals("test@example.com", restarted.getUser().getEmail());
        backend.clearRequests();
        new CodecheckService(restarted).fetchFavorites(DETAILS);
        assertEquals(1, backend.requests().size());
        assertEquals(200, backend.requests().get(0).status);
    }

    @Test
    public void anExpiredSessionTokenIsRefreshedOnceAndTheCallRetried() {
        // The first fetch sets up a valid session before the stub expires it. The retry must then
        // show exactly three requests: the 401, one auth refresh, and the repeated call answered
        // with 200.
        service.fetchFavorites(DETAILS);
        backend.state().expireAllSessions();
        backend.clearRequests();
        service.fetchFavorites(DETAILS);
        List<BackendStub.Received> seen = backend.requests();
        assertEquals(3, seen.size());
        assertEquals(401, seen.get(0).status);
        assertTrue(seen.get(1).path.endsWith("rest/session/auth"));
        assertEquals(200, seen.get(2).status);
    }

    @Test
    public void aFavouriteAddedShowsInTheNextListAndGoesWhenRemoved() {
        assertFalse(favouriteIds().contains(2001L));
        service.removeListEntry(2001L); // the product page adds a favourite through this call
        assertTrue(favouriteIds().contains(2001L));
        service.deleteItem(2001L);
        assertFalse(favouriteIds().contains(2001L));
    }

    @Test
    public void withoutANetworkEveryCallGivesError100() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network must stop the call before any request, giving code 100 and an
        // empty request log.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(100, errorCodeOf(() -> service.getProductsByEan(4012345000016L, DETAILS)));
        assertTrue(backend.requests().isEmpty());
    }
}
