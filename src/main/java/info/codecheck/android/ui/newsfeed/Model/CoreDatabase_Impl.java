/*
 * Room database implementation behind CoreDatabase: it defines schema version 1 with the
 * ArticlePreview, ProductBasicInfo, ProductList and ProductListCrossRef tables, hands out one
 * lazily built instance of each of the two DAOs, and empties all four tables on request. Room
 * calls createOpenHelper() to get the SQLite helper. Its delegate creates the tables in a new
 * file, checks on open that each table matches the column lists in onValidateSchema(), and sets
 * mDatabase and the invalidation tracker before any registered callback runs. createAllTables()
 * and onValidateSchema() describe the same schema twice, so they must be changed together.
 */
package info.codecheck.android.ui.newsfeed.Model;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

import androidx.room.RoomOpenHelper;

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

import androidx.room.util.TableInfo;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CoreDatabase_Impl extends CoreDatabase {
  // Holds the ArticleDao returned by articleDao(); volatile so the unlocked read sees a fully
  // constructed object once another thread has assigned it.
  private volatile ArticleDao productDao;

  private volatile ProductListDao productListDao;

  // Double-checked locking: once the DAO exists, callers skip the lock, and the second null check
  // under the lock stops two racing first callers from building two instances; both DAO getters
  // lock on this, so they also wait on each other.
  @Override
  public ArticleDao articleDao() {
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

  // Same pattern as articleDao(), sharing the monitor on this.
  @Override
  public ProductListDao productListDao() {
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
  protected androidx.room.InvalidationTracker createInvalidationTracker() {
    // No table here has a shadow table and there are no views, so both maps are empty and changes
    // are tracked on the four base tables directly.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The four names are the tables created in createOpenHelper().
    return new androidx.room.InvalidationTracker(this, _shadowTablesMap, _viewTables, "ArticlePreview","ProductBasicInfo","ProductList","ProductListCrossRef");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(androidx.room.DatabaseConfiguration config) {
    // The 1 is the schema version; opening a file with a different version goes through Room's
    // migration handling instead of createAllTables().
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // IF NOT EXISTS keeps these statements from failing on a file that already has some of the
        // tables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ArticlePreview` (`headId` INTEGER NOT NULL, `advertorial` INTEGER NOT NULL, `author` TEXT, `authorUrl` TEXT, `content` TEXT, `date` TEXT, `headline` TEXT, `imageId` INTEGER NOT NULL, `imageSource` TEXT, `link` TEXT, `source` TEXT, `thirdPartyNews` INTEGER NOT NULL, `title` TEXT, `dateAdded` TEXT, `language` TEXT NOT NULL, PRIMARY KEY(`headId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ProductBasicInfo` (`product_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `dateAdded` TEXT NOT NULL, `imageId` INTEGER, `imageUrl` TEXT, `name` TEXT, `subtitle` TEXT, `ean` INTEGER, `categoryName` TEXT, `isBadProduct` INTEGER NOT NULL, `donut` REAL NOT NULL, `emptyDonut` INTEGER NOT NULL, `warningsScore` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ProductList` (`list_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL)");
        // The composite primary key lets a product appear at most once in a given list; no FOREIGN
        // KEY clause is declared, so SQLite does not tie these rows to ProductList or
        // ProductBasicInfo.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ProductListCrossRef` (`list_id` INTEGER NOT NULL, `product_id` INTEGER NOT NULL, PRIMARY KEY(`list_id`, `product_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The identity hash written here equals the first string passed to RoomOpenHelper below;
        // Room compares the two on open to tell whether the file matches this schema.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c8d226b228975cb3e560852054e2dbb7')");
      }

      // Drops only the four data tables and leaves room_master_table, then reports the destructive
      // migration to each registered callback.
      @Override
      public void dropAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `ArticlePreview`");
        _db.execSQL("DROP TABLE IF EXISTS `ProductBasicInfo`");
        _db.execSQL("DROP TABLE IF EXISTS `ProductList`");
        _db.execSQL("DROP TABLE IF EXISTS `ProductListCrossRef`");
        if (CoreDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = CoreDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            CoreDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Only forwards to the registered callbacks, in list order.
      @Override
      public void onCreate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        if (CoreDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = CoreDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            CoreDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // The field is assigned before internalInitInvalidationTracker and the entries in mCallbacks
        // run, so they find the database already set.
        CoreDatabase_Impl.this.mDatabase = _db;
        CoreDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (CoreDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = CoreDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            CoreDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
      }

      // Runs after migrations and clears any FTS sync triggers left in the file.
      @Override
      public void onPostMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        androidx.room.util.DBUtil.dropFtsSyncTriggers(_db);
      }

      // Rebuilds the expected layout of each table and compares it with what TableInfo.read finds,
      // in the order the tables are created; the first mismatch returns false with both layouts in
      // the message, and later tables are not checked.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsArticlePreview = new HashMap<String, TableInfo.Column>(15);
        // After name and declared type come NOT NULL, the position in the primary key (0 for none)
        // and the default value; headId is NOT NULL and the only key column, so its position is 1.
        _columnsArticlePreview.put("headId", new TableInfo.Column("headId", "INTEGER", true, 1, null, 1));
        _columnsArticlePreview.put("advertorial", new TableInfo.Column("advertorial", "INTEGER", true, 0, null, 1));
        _columnsArticlePreview.put("author", new TableInfo.Column("author", "TEXT", false, 0, null, 1));
        _columnsArticlePreview.put("authorUrl", new TableInfo.Column("authorUrl", "TEXT", false, 0, null, 1));
        _columnsArticlePreview.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, 1));
        _columnsArticlePreview.put("date", new TableInfo.Column("date", "TEXT", false, 0, null, 1));
        _columnsArticlePreview.put("headline", new TableInfo.Column("headline", "TEXT", false, 0, null, 1));
        _columnsArticlePreview.put("imageId", new TableInfo.Column("imageId", "INTEGER", true, 0, null, 1));
        _columnsArticlePreview.put("imageSource", new TableInfo.Column("imageSource", "TEXT", false, 0, null, 1));
        _columnsArticlePreview.put("link", new TableInfo.Column("link", "TEXT", false, 0, null, 1));
        _columnsArticlePreview.put("source", new TableInfo.Column("source", "TEXT", false, 0, null, 1));
        _columnsArticlePreview.put("thirdPartyNews", new TableInfo.Column("thirdPartyNews", "INTEGER", true, 0, null, 1));
        _columnsArticlePreview.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, 1));
        // dateAdded is nullable here but NOT NULL in ProductBasicInfo; each entry must repeat the
        // nullability in createAllTables() or validation fails.
        _columnsArticlePreview.put("dateAdded", new TableInfo.Column("dateAdded", "TEXT", false, 0, null, 1));
        _columnsArticlePreview.put("language", new TableInfo.Column("language", "TEXT", true, 0, null, 1));
        final HashSet _foreignKeysArticlePreview = new HashSet(0);
        final HashSet _indicesArticlePreview = new HashSet(0);
        final TableInfo _infoArticlePreview = new TableInfo("ArticlePreview", _columnsArticlePreview, _foreignKeysArticlePreview, _indicesArticlePreview);
        final TableInfo _existingArticlePreview = TableInfo.read(_db, "ArticlePreview");
        if (! _infoArticlePreview.equals(_existingArticlePreview)) {
          // Room reports this text when it rejects the file, so it names the table and its entity
          // class and prints both layouts.
          return new RoomOpenHelper.ValidationResult(false, "ArticlePreview(info.codecheck.android.ui.newsfeed.Model.ArticlePreview).\n"
                  + " Expected:\n" + _infoArticlePreview + "\n"
                  + " Found:\n" + _existingArticlePreview);
        }
        final HashMap<String, TableInfo.Column> _columnsProductBasicInfo = new HashMap<String, TableInfo.Column>(12);
        // product_id is the AUTOINCREMENT key, so it is recorded as NOT NULL with key position 1.
        _columnsProductBasicInfo.put("product_id", new TableInfo.Column("product_id", "INTEGER", true, 1, null, 1));
        _columnsProductBasicInfo.put("dateAdded", new TableInfo.Column("dateAdded", "TEXT", true, 0, null, 1));
        _columnsProductBasicInfo.put("imageId", new TableInfo.Column("imageId", "INTEGER", false, 0, null, 1));
        _columnsProductBasicInfo.put("imageUrl", new TableInfo.Column("imageUrl", "TEXT", false, 0, null, 1));
        _columnsProductBasicInfo.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsProductBasicInfo.put("subtitle", new TableInfo.Column("subtitle", "TEXT", false, 0, null, 1));
        _columnsProductBasicInfo.put("ean", new TableInfo.Column("ean", "INTEGER", false, 0, null, 1));
        _columnsProductBasicInfo.put("categoryName", new TableInfo.Column("categoryName", "TEXT", false, 0, null, 1));
        _columnsProductBasicInfo.put("isBadProduct", new TableInfo.Column("isBadProduct", "INTEGER", true, 0, null, 1));
        _columnsProductBasicInfo.put("donut", new TableInfo.Column("donut", "REAL", true, 0, null, 1));
        _columnsProductBasicInfo.put("emptyDonut", new TableInfo.Column("emptyDonut", "INTEGER", true, 0, null, 1));
        _columnsProductBasicInfo.put("warningsScore", new TableInfo.Column("warningsScore", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysProductBasicInfo = new HashSet(0);
        final HashSet _indicesProductBasicInfo = new HashSet(0);
        final TableInfo _infoProductBasicInfo = new TableInfo("ProductBasicInfo", _columnsProductBasicInfo, _foreignKeysProductBasicInfo, _indicesProductBasicInfo);
        final TableInfo _existingProductBasicInfo = TableInfo.read(_db, "ProductBasicInfo");
        if (! _infoProductBasicInfo.equals(_existingProductBasicInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "ProductBasicInfo(info.codecheck.android.ui.newsfeed.Model.ProductBasicInfo).\n"
                  + " Expected:\n" + _infoProductBasicInfo + "\n"
                  + " Found:\n" + _existingProductBasicInfo);
        }
        final HashMap<String, TableInfo.Column> _columnsProductList = new HashMap<String, TableInfo.Column>(2);
        _columnsProductList.put("list_id", new TableInfo.Column("list_id", "INTEGER", true, 1, null, 1));
        _columnsProductList.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        final HashSet _foreignKeysProductList = new HashSet(0);
        final HashSet _indicesProductList = new HashSet(0);
        final TableInfo _infoProductList = new TableInfo("ProductList", _columnsProductList, _foreignKeysProductList, _indicesProductList);
        final TableInfo _existingProductList = TableInfo.read(_db, "ProductList");
        if (! _infoProductList.equals(_existingProductList)) {
          return new RoomOpenHelper.ValidationResult(false, "ProductList(info.codecheck.android.ui.newsfeed.Model.ProductList).\n"
                  + " Expected:\n" + _infoProductList + "\n"
                  + " Found:\n" + _existingProductList);
        }
        final HashMap<String, TableInfo.Column> _columnsProductListCrossRef = new HashMap<String, TableInfo.Column>(2);
        // Key positions 1 and 2 follow the column order in PRIMARY KEY(`list_id`, `product_id`);
        // swapping them would no longer match the file.
        _columnsProductListCrossRef.put("list_id", new TableInfo.Column("list_id", "INTEGER", true, 1, null, 1));
        _columnsProductListCrossRef.put("product_id", new TableInfo.Column("product_id", "INTEGER", true, 2, null, 1));
        final HashSet _foreignKeysProductListCrossRef = new HashSet(0);
        final HashSet _indicesProductListCrossRef = new HashSet(0);
        final TableInfo _infoProductListCrossRef = new TableInfo("ProductListCrossRef", _columnsProductListCrossRef, _foreignKeysProductListCrossRef, _indicesProductListCrossRef);
        final TableInfo _existingProductListCrossRef = TableInfo.read(_db, "ProductListCrossRef");
        if (! _infoProductListCrossRef.equals(_existingProductListCrossRef)) {
          return new RoomOpenHelper.ValidationResult(false, "ProductListCrossRef(info.codecheck.android.ui.newsfeed.Model.ProductListCrossRef).\n"
                  + " Expected:\n" + _infoProductListCrossRef + "\n"
                  + " Found:\n" + _existingProductListCrossRef);
        }
        // Reached only when all four tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "c8d226b228975cb3e560852054e2dbb7", "13357e989d34821a2111a966ff8986a7");
    // Wraps the delegate in a helper built by the configured factory, using the database name from
    // the configuration.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the database allows main-thread queries, since the deletes
    // and VACUUM below block.
    super.assertNotMainThread();
    final androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The four deletes commit together; if one throws, setTransactionSuccessful is skipped and
      // endTransaction rolls back the others.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `ArticlePreview`");
      _db.execSQL("DELETE FROM `ProductBasicInfo`");
      _db.execSQL("DELETE FROM `ProductList`");
      _db.execSQL("DELETE FROM `ProductListCrossRef`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The full WAL checkpoint writes the deletes into the main database file before VACUUM runs
      // on it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction; when this call is nested in an outer transaction,
      // endTransaction leaves that open and the space is not reclaimed.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // No auto-migrations are declared, so moving past version 1 needs a manual or destructive
  // migration.
  @Override
  public List getAutoMigrations(Map autoMigrationSpecs) {
    List _autoMigrations = new ArrayList();
    return _autoMigrations;
  }

  // Empty, matching the empty auto-migration list.
  @Override
  public Set getRequiredAutoMigrationSpecs() {
    final HashSet _autoMigrationSpecsSet = new HashSet();
    return _autoMigrationSpecsSet;
  }

  // Maps each DAO interface to the converter classes its implementation needs, so Room can check
  // that those converters were supplied when the database is built.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _result = new HashMap<Class<?>, List<Class<?>>>();
    _result.put(ArticleDao.class, ArticleDaoImpl.getRequiredConverters());
    _result.put(ProductListDao.class, ProductListDaoImpl.getRequiredConverters());
    return _result;
  }
}
