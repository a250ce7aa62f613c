package info.codecheck.android.ui.newsfeed.Model;

import a1.h_2;

import androidx.room.g_2;

import app.news2.ArticleDao;
import app.news2.ArticleDaoImpl;
import app.news2.ProductListDao;
import app.news2.ProductListDaoImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import y0.f_2;

/**
 * Room database holding article previews and product lists. The CREATE statements, the column
 * checks and the hash strings below describe the same four tables and have to change together.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CoreDatabase_Impl extends CoreDatabase {
  // volatile lets the unlocked read in the getter see a fully built DAO instead of a partly
  // constructed one.
  private volatile ArticleDao productDao;

  private volatile ProductListDao productListDao;

  @Override
  public ArticleDao getProductDao() {
    // Double-checked: the lock is taken only while the field is still null, and the second test
    // inside it keeps two racing threads from creating two DAOs.
    if (productDao != null) {
      return productDao;
    } else {
      synchronized(this) {
        if(productDao == null) {
          productDao = new ArticleDaoImpl(this);
        }
        return productDao;
      }
    }
  }

  @Override
  public ProductListDao getProductListDao() {
    // Same pattern as above; both getters lock on this database object.
    if (productListDao != null) {
      return productListDao;
    } else {
      synchronized(this) {
        if(productListDao == null) {
          productListDao = new ProductListDaoImpl(this);
        }
        return productListDao;
      }
    }
  }

  @Override
  protected androidx.room.d_2 g() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The four names are the tables created in h().
    return new androidx.room.d_2(this, _shadowTablesMap, _viewTables, "ArticlePreview","ProductBasicInfo","ProductList","ProductListCrossRef");
  }

  @Override
  protected h_2 h(androidx.room.a_2 config) {
    final g_2 _openCallback = new g_2(config, new g_2.b_2(1) {
      @Override
      public void a(a1.g_2 _db) {
        // headId is the primary key without AUTOINCREMENT, so the caller supplies it; IF NOT
        // EXISTS leaves tables that already exist untouched.
        _db.y("CREATE TABLE IF NOT EXISTS `ArticlePreview` (`headId` INTEGER NOT NULL, `advertorial` INTEGER NOT NULL, `author` TEXT, `authorUrl` TEXT, `content` TEXT, `date` TEXT, `headline` TEXT, `imageId` INTEGER NOT NULL, `imageSource` TEXT, `link` TEXT, `source` TEXT, `thirdPartyNews` INTEGER NOT NULL, `title` TEXT, `dateAdded` TEXT, `language` TEXT NOT NULL, PRIMARY KEY(`headId`))");
        // product_id is AUTOINCREMENT, so SQLite never hands out a deleted id again.
        _db.y("CREATE TABLE IF NOT EXISTS `ProductBasicInfo` (`product_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `dateAdded` TEXT NOT NULL, `imageId` INTEGER, `imageUrl` TEXT, `name` TEXT, `subtitle` TEXT, `ean` INTEGER, `categoryName` TEXT, `isBadProduct` INTEGER NOT NULL, `donut` REAL NOT NULL, `emptyDonut` INTEGER NOT NULL, `warningsScore` INTEGER NOT NULL)");
        _db.y("CREATE TABLE IF NOT EXISTS `ProductList` (`list_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL)");
        // The composite key allows a product at most once per list. There are no FOREIGN KEY
        // clauses, so deleting a list or product leaves its rows here.
        _db.y("CREATE TABLE IF NOT EXISTS `ProductListCrossRef` (`list_id` INTEGER NOT NULL, `product_id` INTEGER NOT NULL, PRIMARY KEY(`list_id`, `product_id`))");
        _db.y("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on id 42 keeps a single row; the hash written is the same string
        // passed first after the callback below.
        _db.y("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c8d226b228975cb3e560852054e2dbb7')");
      }

      @Override
      public void b(a1.g_2 _db) {
        _db.y("DROP TABLE IF EXISTS `ArticlePreview`");
        _db.y("DROP TABLE IF EXISTS `ProductBasicInfo`");
        _db.y("DROP TABLE IF EXISTS `ProductList`");
        _db.y("DROP TABLE IF EXISTS `ProductListCrossRef`");
        if (CoreDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = CoreDatabase_Impl.this.h.size(); _i < _size; _i++) {
            CoreDatabase_Impl.this.h.get(_i).b(_db);
          }
        }
      }

      @Override
      public void c(a1.g_2 _db) {
        if (CoreDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = CoreDatabase_Impl.this.h.size(); _i < _size; _i++) {
            CoreDatabase_Impl.this.h.get(_i).a(_db);
          }
        }
      }

      @Override
      public void d(a1.g_2 _db) {
        // The field is assigned before u and the entries in h run, so they find the database
        // already set.
        CoreDatabase_Impl.this.a = _db;
        CoreDatabase_Impl.this.u(_db);
        if (CoreDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = CoreDatabase_Impl.this.h.size(); _i < _size; _i++) {
            CoreDatabase_Impl.this.h.get(_i).c(_db);
          }
        }
      }

      @Override
      public void e(a1.g_2 _db) {
      }

      @Override
      public void f(a1.g_2 _db) {
        y0.b_2.a(_db);
      }

      @Override
      public g_2.c_2 g(a1.g_2 _db) {
        // Each expected map mirrors its CREATE statement: the boolean follows NOT NULL and the
        // number follows the column's place in PRIMARY KEY, e.g. ProductListCrossRef has list_id 1
        // and product_id 2, other columns 0.
        final HashMap<String, f_2.a_2> _columnsArticlePreview = new HashMap<String, f_2.a_2>(15);
        _columnsArticlePreview.put("headId", new f_2.a_2("headId", "INTEGER", true, 1, null, 1));
        _columnsArticlePreview.put("advertorial", new f_2.a_2("advertorial", "INTEGER", true, 0, null, 1));
        _columnsArticlePreview.put("author", new f_2.a_2("author", "TEXT", false, 0, null, 1));
        _columnsArticlePreview.put("authorUrl", new f_2.a_2("authorUrl", "TEXT", false, 0, null, 1));
        _columnsArticlePreview.put("content", new f_2.a_2("content", "TEXT", false, 0, null, 1));
        _columnsArticlePreview.put("date", new f_2.a_2("date", "TEXT", false, 0, null, 1));
        _columnsArticlePreview.put("headline", new f_2.a_2("headline", "TEXT", false, 0, null, 1));
        _columnsArticlePreview.put("imageId", new f_2.a_2("imageId", "INTEGER", true, 0, null, 1));
        _columnsArticlePreview.put("imageSource", new f_2.a_2("imageSource", "TEXT", false, 0, null, 1));
        _columnsArticlePreview.put("link", new f_2.a_2("link", "TEXT", false, 0, null, 1));
        _columnsArticlePreview.put("source", new f_2.a_2("source", "TEXT", false, 0, null, 1));
        _columnsArticlePreview.put("thirdPartyNews", new f_2.a_2("thirdPartyNews", "INTEGER", true, 0, null, 1));
        _columnsArticlePreview.put("title", new f_2.a_2("title", "TEXT", false, 0, null, 1));
        _columnsArticlePreview.put("dateAdded", new f_2.a_2("dateAdded", "TEXT", false, 0, null, 1));
        _columnsArticlePreview.put("language", new f_2.a_2("language", "TEXT", true, 0, null, 1));
        final HashSet _foreignKeysArticlePreview = new HashSet(0);
        final HashSet _indicesArticlePreview = new HashSet(0);
        final f_2 _infoArticlePreview = new f_2("ArticlePreview", _columnsArticlePreview, _foreignKeysArticlePreview, _indicesArticlePreview);
        final f_2 _existingArticlePreview = f_2.a(_db, "ArticlePreview");
        // The first table that differs ends the check with false and a message holding both
        // descriptions; later tables are not examined in that call.
        if (! _infoArticlePreview.equals(_existingArticlePreview)) {
          return new g_2.c_2(false, "ArticlePreview(info.codecheck.android.ui.newsfeed.Model.ArticlePreview).\n"
                  + " Expected:\n" + _infoArticlePreview + "\n"
                  + " Found:\n" + _existingArticlePreview);
        }
        final HashMap<String, f_2.a_2> _columnsProductBasicInfo = new HashMap<String, f_2.a_2>(12);
        _columnsProductBasicInfo.put("product_id", new f_2.a_2("product_id", "INTEGER", true, 1, null, 1));
        _columnsProductBasicInfo.put("dateAdded", new f_2.a_2("dateAdded", "TEXT", true, 0, null, 1));
        _columnsProductBasicInfo.put("imageId", new f_2.a_2("imageId", "INTEGER", false, 0, null, 1));
        _columnsProductBasicInfo.put("imageUrl", new f_2.a_2("imageUrl", "TEXT", false, 0, null, 1));
        _columnsProductBasicInfo.put("name", new f_2.a_2("name", "TEXT", false, 0, null, 1));
        _columnsProductBasicInfo.put("subtitle", new f_2.a_2("subtitle", "TEXT", false, 0, null, 1));
        _columnsProductBasicInfo.put("ean", new f_2.a_2("ean", "INTEGER", false, 0, null, 1));
        _columnsProductBasicInfo.put("categoryName", new f_2.a_2("categoryName", "TEXT", false, 0, null, 1));
        _columnsProductBasicInfo.put("isBadProduct", new f_2.a_2("isBadProduct", "INTEGER", true, 0, null, 1));
        _columnsProductBasicInfo.put("donut", new f_2.a_2("donut", "REAL", true, 0, null, 1));
        _columnsProductBasicInfo.put("emptyDonut", new f_2.a_2("emptyDonut", "INTEGER", true, 0, null, 1));
        _columnsProductBasicInfo.put("warningsScore", new f_2.a_2("warningsScore", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysProductBasicInfo = new HashSet(0);
        final HashSet _indicesProductBasicInfo = new HashSet(0);
        final f_2 _infoProductBasicInfo = new f_2("ProductBasicInfo", _columnsProductBasicInfo, _foreignKeysProductBasicInfo, _indicesProductBasicInfo);
        final f_2 _existingProductBasicInfo = f_2.a(_db, "ProductBasicInfo");
        if (! _infoProductBasicInfo.equals(_existingProductBasicInfo)) {
          return new g_2.c_2(false, "ProductBasicInfo(info.codecheck.android.ui.newsfeed.Model.ProductBasicInfo).\n"
                  + " Expected:\n" + _infoProductBasicInfo + "\n"
                  + " Found:\n" + _existingProductBasicInfo);
        }
        final HashMap<String, f_2.a_2> _columnsProductList = new HashMap<String, f_2.a_2>(2);
        _columnsProductList.put("list_id", new f_2.a_2("list_id", "INTEGER", true, 1, null, 1));
        _columnsProductList.put("name", new f_2.a_2("name", "TEXT", true, 0, null, 1));
        final HashSet _foreignKeysProductList = new HashSet(0);
        final HashSet _indicesProductList = new HashSet(0);
        final f_2 _infoProductList = new f_2("ProductList", _columnsProductList, _foreignKeysProductList, _indicesProductList);
        final f_2 _existingProductList = f_2.a(_db, "ProductList");
        if (! _infoProductList.equals(_existingProductList)) {
          return new g_2.c_2(false, "ProductList(info.codecheck.android.ui.newsfeed.Model.ProductList).\n"
                  + " Expected:\n" + _infoProductList + "\n"
                  + " Found:\n" + _existingProductList);
        }
        final HashMap<String, f_2.a_2> _columnsProductListCrossRef = new HashMap<String, f_2.a_2>(2);
        _columnsProductListCrossRef.put("list_id", new f_2.a_2("list_id", "INTEGER", true, 1, null, 1));
        _columnsProductListCrossRef.put("product_id", new f_2.a_2("product_id", "INTEGER", true, 2, null, 1));
        final HashSet _foreignKeysProductListCrossRef = new HashSet(0);
        final HashSet _indicesProductListCrossRef = new HashSet(0);
        final f_2 _infoProductListCrossRef = new f_2("ProductListCrossRef", _columnsProductListCrossRef, _foreignKeysProductListCrossRef, _indicesProductListCrossRef);
        final f_2 _existingProductListCrossRef = f_2.a(_db, "ProductListCrossRef");
        if (! _infoProductListCrossRef.equals(_existingProductListCrossRef)) {
          return new g_2.c_2(false, "ProductListCrossRef(info.codecheck.android.ui.newsfeed.Model.ProductListCrossRef).\n"
                  + " Expected:\n" + _infoProductListCrossRef + "\n"
                  + " Found:\n" + _existingProductListCrossRef);
        }
        return new g_2.c_2(true, null);
      }
    }, "c8d226b228975cb3e560852054e2dbb7", "13357e989d34821a2111a966ff8986a7");
    final h_2.b_2 _sqliteConfig = h_2.b_2.a(config.a)
        .c(config.b)
        .b(_openCallback)
        .a();
    final h_2 _helper = config.c.a(_sqliteConfig);
    return _helper;
  }

  @Override
  public List j(Map autoMigrationSpecs) {
    // No automatic migrations are declared, and the spec map passed in is not read.
    List _autoMigrations = new ArrayList();
    return _autoMigrations;
  }

  @Override
  public Set o() {
    final HashSet _autoMigrationSpecsSet = new HashSet();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> p() {
    final HashMap<Class<?>, List<Class<?>>> _result = new HashMap<Class<?>, List<Class<?>>>();
    _result.put(ArticleDao.class, ArticleDaoImpl.emptyList());
    _result.put(ProductListDao.class, ProductListDaoImpl.emptyList());
    return _result;
  }
}
