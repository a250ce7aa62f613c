/*
 * Opens the app's Room database under its real name with Robolectric and checks two DAOs against
 * it. One test covers storing, finding and deleting article bookmarks by language and head id. The
 * other covers named product lists: products are linked through cross-reference rows, and lists
 * are renamed and deleted.
 */
package app.news2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.room.Room;

import info.codecheck.android.ui.newsfeed.Model.CoreDatabase;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's Room database as the news feed and product lists open it: bookmarks and product lists. */
@RunWith(RobolectricTestRunner.class)
public class CoreDatabaseTest {
    private CoreDatabase db;

    @Before
    public void open() {
        // Main-thread queries are allowed so each test can call the DAOs directly, without a
        // background executor.
        db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), CoreDatabase.class, "CoreDatabase")
                .allowMainThreadQueries().build();
    }

    @After
    public void close() {
        db.close();
    }

    /**
     * Only headId and language vary between articles; the title is built as "Titel " plus headId,
     * which the lookup by head id checks.
     */
    private static ArticlePreview article(long headId, String language) {
        return new ArticlePreview(headId, 0, "Autor", null, "Text", "2026-12-01", "Kopf", 12L, null,
                "https://example.invalid/a", "Quelle", false, "Titel " + headId, "2026-12-02", language);
    }

    private static ProductBasicInfo product(long id, String name) {
        return new ProductBasicInfo(id, "2026-12-02", 5L, null, name, "Sub", 4006381333931L, "Milch", false, 0.5, false, 2);
    }

    @Test
    public void bookmarksAreStoredFoundByLanguageAndIdAndDeleted() {
        ArticleDao dao = db.articleDao();
        // Two of the three articles are German, so findByLanguage("de") must return exactly two.
        dao.insertAll(article(1, "de"), article(2, "en"), article(3, "de"));
        List<ArticlePreview> german = dao.findByLanguage("de");
        assertEquals(2, german.size());
        ArticlePreview two = dao.findByHeadId(2);
        assertEquals("Titel 2", two.getTitle());
        assertEquals("en", two.getLanguage());
        dao.delete(two);
        assertNull(dao.findByHeadId(2));
        // Article 2 was the only English one, so after its deletion no English bookmark is left.
        assertEquals(0, dao.findByLanguage("en").size());
    }

    @Test
    public void listsKeepTheirProductsThroughCrossRefsAndRenames() {
        ProductListDao dao = db.productListDao();
        dao.insertLists(new ProductList(0, "Einkauf"), new ProductList(0, "Bad"));
        List<ProductList> lists = dao.getAllLists();
        assertEquals(2, lists.size());
        // The list id is read back from the database rather than taken from the value passed when
        // the list was inserted.
        int first = lists.get(0).getListId();
        dao.insertProducts(product(10, "Milch"), product(11, "Seife"));
        // The pair (first, 10) is inserted twice. The list must still hold two products, so the
        // duplicate adds neither a stored link nor a returned product.
        dao.insertCrossRefs(new ProductListCrossRef(first, 10), new ProductListCrossRef(first, 11),
                new ProductListCrossRef(first, 10));
        ListWithProducts withProducts = dao.getListWithProducts(first);
        assertEquals(2, withProducts.getProducts().size());
        assertTrue(withProducts.getProducts().contains(dao.getProduct(11)));
        dao.updateName("Wocheneinkauf", first);
        assertEquals("Wocheneinkauf", dao.getListWithProducts(first).getProductList().getName());
        dao.deleteCrossRefs(new ProductListCrossRef(first, 10));
        assertEquals(1, dao.getListWithProducts(first).getProducts().size());
        // The name passed here differs from the stored one. The list is still removed, so deleting
        // a list only needs its id to match.
        dao.deleteList(new ProductList(first, "egal"));
        assertEquals(1, dao.getAllLists().size());
        assertEquals(1, dao.getAllListsWithProducts().size());
    }
}
