/*
 * Carries out each ProductListDao operation by hand against a RoomDatabase. The constructor
 * prepares one adapter per statement: createQuery supplies the SQL and bind copies an entity's
 * getters into the numbered placeholders. Each write method asserts it is not inside a suspending
 * transaction, opens a transaction, runs its adapter or statement, marks success and ends the
 * transaction in finally, so a thrown exception rolls the write back. The two relation reads
 * collect list ids from a cursor, fill per-list product sets through loadProductsIntoMap, then
 * walk the cursor again to pair each list with its set.
 */
package app.news2;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.RelationUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ProductListDaoImpl implements ProductListDao {
   // Shared by every adapter and method; all statements here are compiled and run against this one
   // database.
   private final RoomDatabase database;


   // Each adapter field holds a statement whose SQL and binding are defined once in the
   // constructor and reused on every call.
   private final EntityInsertionAdapter insertionAdapterOfProductList;

   private final EntityInsertionAdapter insertionAdapterOfProductBasicInfo;

   private final EntityInsertionAdapter insertionAdapterOfProductListCrossRef;

   private final EntityDeletionOrUpdateAdapter deletionAdapterOfProductList;

   private final EntityDeletionOrUpdateAdapter deletionAdapterOfProductBasicInfo;

   private final EntityDeletionOrUpdateAdapter deletionAdapterOfProductListCrossRef;

   private final EntityDeletionOrUpdateAdapter updateAdapterOfProductList;


   private final EntityDeletionOrUpdateAdapter updateAdapterOfProductBasicInfo;

   // Pooled UPDATE statement for renaming a list; it must be acquired before binding and released
   // afterwards so later calls can reuse it.
   private final SharedSQLiteStatement preparedStmtOfUpdateName;




   public ProductListDaoImpl(@NonNull final RoomDatabase database) {
       
      this.database = database;
      // [start] Setup DAO elements
      this.insertionAdapterOfProductList = new EntityInsertionAdapter(database) {
         @Override
         @NonNull
         protected String createQuery() {
            return "INSERT OR REPLACE INTO `ProductList` (`list_id`,`name`) VALUES (nullif(?, 0),?)";
         }

         @Override
         protected void bind(SupportSQLiteStatement statement, Object entity) {
            this.bindValues(statement, (ProductList)entity);
         }  protected void bindValues(@NonNull SupportSQLiteStatement statement, @NonNull ProductList entity) {
            // Placeholder 1 is list_id and placeholder 2 is name, in the column order of the
            // query; the int key is widened to long because SQLite binds integers through
            // bindLong.
            statement.bindLong(1, (long)entity.getListId());
            if (entity.getName() == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, entity.getName());
            }
         }
      };
      this.insertionAdapterOfProductBasicInfo = new EntityInsertionAdapter(database) {
         @Override
         @NonNull
         protected String createQuery() {
            // Twelve placeholders in column order, and only the first goes through nullif. A
            // product built with id 0 is stored under a new key, while one built with id 42
            // replaces any existing row 42.
            return "INSERT OR REPLACE INTO `ProductBasicInfo` (`product_id`,`dateAdded`,`imageId`,`imageUrl`,`name`,`subtitle`,`ean`,`categoryName`,`isBadProduct`,`donut`,`emptyDonut`,`warningsScore`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
         }
         @Override
         protected void bind(SupportSQLiteStatement statement, Object entity) {
            this.bindValues(statement, (ProductBasicInfo)entity);
         }

         protected void bindValues(@NonNull SupportSQLiteStatement statement, @NonNull ProductBasicInfo entity) {
            statement.bindLong(1, entity.getProductId());
            if (entity.getDateAdded() == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, entity.getDateAdded());
            }
            if (entity.getImageId() == null) {
               statement.bindNull(3);
            } else {
               statement.bindLong(3, entity.getImageId());
            }
            if (entity.getImageUrl() == null) {
               statement.bindNull(4);
            } else {
               statement.bindString(4, entity.getImageUrl());
            }

            if (entity.getName() == null) {
               statement.bindNull(5);
            } else {
               statement.bindString(5, entity.getName());
            }

            if (entity.getSubtitle() == null) {
               statement.bindNull(6);
            } else {
               statement.bindString(6, entity.getSubtitle());
            }

            if (entity.getEan() == null) {
               statement.bindNull(7);
            } else {
               statement.bindLong(7, entity.getEan());
            }

            if (entity.getCategoryName() == null) {
               statement.bindNull(8);
            } else {
               statement.bindString(8, entity.getCategoryName());
            }

            // Booleans go in as 1 or 0, so the reading code's nonzero test gives back the same
            // value.
            statement.bindLong(9, entity.isBadProduct() ? (long)1 : (long)0);
            statement.bindDouble(10, entity.getDonut());
            statement.bindLong(11, entity.getEmptyDonut() ? (long)1 : (long)0);
            statement.bindLong(12, (long)entity.getWarningsScore());
         }
      };
      this.insertionAdapterOfProductListCrossRef = new EntityInsertionAdapter(database) {
         @Override
         @NonNull
         protected String createQuery() {
            // No nullif here: both ids are real keys of the pair, so 0 is stored as 0. REPLACE
            // makes inserting an existing pair overwrite it rather than fail.
            return "INSERT OR REPLACE INTO `ProductListCrossRef` (`list_id`,`product_id`) VALUES (?,?)";
         }
         @Override
         protected void bind(SupportSQLiteStatement statement, Object entity) {
            this.bindValues(statement, (ProductListCrossRef)entity);
         }

         protected void bindValues(@NonNull SupportSQLiteStatement statement, @NonNull ProductListCrossRef entity) {
            statement.bindLong(1, (long)entity.getListId());
            statement.bindLong(2, entity.getProductId());
         }
      };
      // Deletes match only on the key, so the other fields of the passed entity play no part.
      this.deletionAdapterOfProductList = new EntityDeletionOrUpdateAdapter(database) {
         @Override
         @NonNull
         protected String createQuery() {
            return "DELETE FROM `ProductList` WHERE `list_id` = ?";
         }
         @Override
         protected void bind(SupportSQLiteStatement statement, Object entity) {
            this.bindValues(statement, (ProductList)entity);
         }

         protected void bindValues(@NonNull SupportSQLiteStatement statement, @NonNull ProductList entity) {
            statement.bindLong(1, (long)entity.getListId());
         }
      };
      this.deletionAdapterOfProductBasicInfo = new EntityDeletionOrUpdateAdapter(database) {
         @Override
         @NonNull
         protected String createQuery() {
            return "DELETE FROM `ProductBasicInfo` WHERE `product_id` = ?";
         }
         @Override
         protected void bind(SupportSQLiteStatement statement, Object entity) {
            this.bindValues(statement, (ProductBasicInfo)entity);
         }

         protected void bindValues(@NonNull SupportSQLiteStatement statement, @NonNull ProductBasicInfo entity) {
            statement.bindLong(1, entity.getProductId());
         }
      };
      this.deletionAdapterOfProductListCrossRef = new EntityDeletionOrUpdateAdapter(database) {
         @Override
         @NonNull
         protected String createQuery() {
            // Both ids must match, so only that one link goes; the list and product rows stay.
            return "DELETE FROM `ProductListCrossRef` WHERE `list_id` = ? AND `product_id` = ?";
         }
         @Override
         protected void bind(SupportSQLiteStatement statement, Object entity) {
            this.bindValues(statement, (ProductListCrossRef)entity);
         }

         protected void bindValues(@NonNull SupportSQLiteStatement statement, @NonNull ProductListCrossRef entity) {
            statement.bindLong(1, (long)entity.getListId());
            statement.bindLong(2, entity.getProductId());
         }
      };
      // Full-row update that aborts the statement on a constraint conflict instead of replacing
      // the row.
      this.updateAdapterOfProductList = new EntityDeletionOrUpdateAdapter(database) {
         @Override
         @NonNull
         protected String createQuery() {
            return "UPDATE OR ABORT `ProductList` SET `list_id` = ?,`name` = ? WHERE `list_id` = ?";
         }
         @Override
         protected void bind(SupportSQLiteStatement statement, Object entity) {
            this.bindValues(statement, (ProductList)entity);
         }

         protected void bindValues(@NonNull SupportSQLiteStatement statement, @NonNull ProductList entity) {
            statement.bindLong(1, (long)entity.getListId());
            if (entity.getName() == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, entity.getName());
            }

            // Placeholder 3 is the WHERE key; binding the same id as placeholder 1 leaves the
            // row's key unchanged.
            statement.bindLong(3, (long)entity.getListId());
         }
      };
      // Same pattern for products: thirteen placeholders, the twelve columns followed by
      // product_id again for the WHERE clause.
      this.updateAdapterOfProductBasicInfo = new EntityDeletionOrUpdateAdapter(database) {
         @Override
         @NonNull
         protected String createQuery() {
            return "UPDATE OR ABORT `ProductBasicInfo` SET `product_id` = ?,`dateAdded` = ?,`imageId` = ?,`imageUrl` = ?,`name` = ?,`subtitle` = ?,`ean` = ?,`categoryName` = ?,`isBadProduct` = ?,`donut` = ?,`emptyDonut` = ?,`warningsScore` = ? WHERE `product_id` = ?";
         }
         @Override
         protected void bind(SupportSQLiteStatement statement, Object entity) {
            this.bindValues(statement, (ProductBasicInfo)entity);
         }

         protected void bindValues(@NonNull SupportSQLiteStatement statement, @NonNull ProductBasicInfo entity) {
            statement.bindLong(1, entity.getProductId());
            if (entity.getDateAdded() == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, entity.getDateAdded());
            }

            if (entity.getImageId() == null) {
               statement.bindNull(3);
            } else {
               statement.bindLong(3, entity.getImageId());
            }

            if (entity.getImageUrl() == null) {
               statement.bindNull(4);
            } else {
               statement.bindString(4, entity.getImageUrl());
            }

            if (entity.getName() == null) {
               statement.bindNull(5);
            } else {
               statement.bindString(5, entity.getName());
            }

            if (entity.getSubtitle() == null) {
               statement.bindNull(6);
            } else {
               statement.bindString(6, entity.getSubtitle());
            }

            if (entity.getEan() == null) {
               statement.bindNull(7);
            } else {
               statement.bindLong(7, entity.getEan());
            }

            if (entity.getCategoryName() == null) {
               statement.bindNull(8);
            } else {
               statement.bindString(8, entity.getCategoryName());
            }

            statement.bindLong(9, entity.isBadProduct() ? (long)1 : (long)0);
            statement.bindDouble(10, entity.getDonut());
            statement.bindLong(11, entity.getEmptyDonut() ? (long)1 : (long)0);
            statement.bindLong(12, (long)entity.getWarningsScore());
            statement.bindLong(13, entity.getProductId());
         }
      };
      // Reused statement for updateName: placeholder 1 is the new name and placeholder 2 the list
      // id.
      this.preparedStmtOfUpdateName = new SharedSQLiteStatement(database) {
         @Override
         @NonNull
         public String createQuery() {
            String query = "UPDATE ProductList SET name=? WHERE list_id = ?";
            return query;
         }
      };
   }  @Override  public void deleteCrossRefs(@NonNull ProductListCrossRef... crossRefs) {
      // Room checks that this blocking call is not made from within a suspending transaction
      // before it opens its own.
      this.database.assertNotSuspendingTransaction();
      this.database.beginTransaction();

      try {
         // handleMultiple runs the DELETE once per element inside the one transaction, so if one
         // fails none of the removals are kept.
         this.deletionAdapterOfProductListCrossRef.handleMultiple(crossRefs);
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

   }

   @Override
   public void insertLists(@NonNull ProductList... productLists) {
      this.database.assertNotSuspendingTransaction();
      this.database.beginTransaction();

      try {
         // The whole array goes in one transaction; with REPLACE, two elements with the same
         // nonzero id leave the later one's values.
         this.insertionAdapterOfProductList.insert((Object[])productLists);
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

   }
  @Override  public void deleteList(@NonNull ProductList productList) {
      this.database.assertNotSuspendingTransaction();
      this.database.beginTransaction();

      try {
         // Deletes only the ProductList row. This method issues no statement against
         // ProductListCrossRef, so links to the list id remain until deleteCrossRefs removes them.
         this.deletionAdapterOfProductList.handle(productList);
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

   }
  @Override

   public void insertProducts(@NonNull ProductBasicInfo... products) {
      this.database.assertNotSuspendingTransaction();
      this.database.beginTransaction();

      try {
         // All products go in one transaction, each through the adapter's nullif key rule.
         this.insertionAdapterOfProductBasicInfo.insert((Object[])products);
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

   }


   @Override

   public ListWithProducts getListWithProducts(int listId) {
      // LIKE with a bound integer compares both sides as text, so listId 3 matches list 3 and not
      // list 33.
      final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM ProductList  WHERE list_id " + " LIKE (?)", 1);
      query.bindLong(1, (long)listId);
      this.database.assertNotSuspendingTransaction();
      // The transaction spans this query and the product query in loadProductsIntoMap, so both
      // read the same state.
      this.database.beginTransaction();

      ListWithProducts result;
      try {
         Cursor _cursor = DBUtil.query(this.database, query, true, (CancellationSignal)null);

         try {
            int _cursorIndexOfListId = CursorUtil.getColumnIndexOrThrow(_cursor, "list_id");
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            // Maps each list id to an empty HashSet that loadProductsIntoMap fills; containsKey
            // keeps one set per id even if an id repeats.
            LongSparseArray _collectionList = new LongSparseArray();

            while(_cursor.moveToNext()) {
               long _key = _cursor.getLong(_cursorIndexOfListId);
               if (!_collectionList.containsKey(_key)) {
                  _collectionList.put(_key, new HashSet());
               }
            }

            // Rewinds to before the first row so the cursor can be read a second time once the
            // product sets are filled.
            _cursor.moveToPosition(-1);

            this.loadProductsIntoMap(_collectionList);
            // Only the first matching row becomes the result; with no row the method returns null.
            if (_cursor.moveToFirst()) {
               int _tmpListId = _cursor.getInt(_cursorIndexOfListId);
               String _tmpName;
               if (_cursor.isNull(_cursorIndexOfName)) {
                  _tmpName = null;
               } else {
                  _tmpName = _cursor.getString(_cursorIndexOfName);
               }

               ProductList _tmpProductList = new ProductList(_tmpListId, _tmpName);
               HashSet _tmpProductList_1;

               // Looks the set up by the same list id used as the key in the first pass, so every
               // row of this cursor finds its set.
               _tmpProductList_1 = (HashSet) _collectionList.get(_cursor.getLong(_cursorIndexOfListId));
               result = new ListWithProducts(_tmpProductList, _tmpProductList_1);
            } else {
               result = (ListWithProducts)null;
            }

            // Success is marked only after the result is built; if reading throws, endTransaction
            // rolls back.
            this.database.setTransactionSuccessful();
         } finally {
            _cursor.close();
            // Returns the pooled query object, in finally so it is released even when reading
            // fails.
            query.release();
         }
      } finally {
         this.database.endTransaction();
      }

      return result;
   }

   @Override

   public void updateName(String itemName, int id) {
      this.database.assertNotSuspendingTransaction();
      // Binding happens on the acquired statement before the transaction opens; a null name is
      // bound as SQL NULL.
      SupportSQLiteStatement _stmt = this.preparedStmtOfUpdateName.acquire();
      if (itemName == null) {
         _stmt.bindNull(1);
      } else {
         _stmt.bindString(1, itemName);
      }

      _stmt.bindLong(2, (long)id);

      try {
         this.database.beginTransaction();

         try {
            // An id with no row updates zero rows and raises no error.
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
         } finally {
            this.database.endTransaction();
         }
      } finally {
         // The outer finally returns the statement to the pool even if the transaction throws, so
         // the next updateName can reuse it.
         this.preparedStmtOfUpdateName.release(_stmt);
      }

   }


   @Override

   public ProductBasicInfo getProduct(long productId) {
      // Runs without a transaction because it reads one table with one statement.
      final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM ProductBasicInfo WHERE product_id " + " LIKE (?)", 1);
      query.bindLong(1, productId);
      this.database.assertNotSuspendingTransaction();
      ProductBasicInfo result = null;
      Cursor _cursor = DBUtil.query(this.database, query, false, (CancellationSignal)null);

      try {
         int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "product_id");
         int _cursorIndexOfDateAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "dateAdded");
         int _cursorIndexOfImageId = CursorUtil.getColumnIndexOrThrow(_cursor, "imageId");
         int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
         int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");

         int _cursorIndexOfSubtitle = CursorUtil.getColumnIndexOrThrow(_cursor, "subtitle");
         int _cursorIndexOfEan = CursorUtil.getColumnIndexOrThrow(_cursor, "ean");
         int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryName");
         int _cursorIndexOfIsBadProduct = CursorUtil.getColumnIndexOrThrow(_cursor, "isBadProduct");
         int _cursorIndexOfDonut = CursorUtil.getColumnIndexOrThrow(_cursor, "donut");
         int _cursorIndexOfEmptyDonut = CursorUtil.getColumnIndexOrThrow(_cursor, "emptyDonut");
         int _cursorIndexOfWarningsScore = CursorUtil.getColumnIndexOrThrow(_cursor, "warningsScore");



         // Only the first row is used; an unknown id leaves result null.
         if (_cursor.moveToFirst()) {
            long _tmpProductId = _cursor.getLong(_cursorIndexOfProductId);
            String _tmpDateAdded;
            if (_cursor.isNull(_cursorIndexOfDateAdded)) {
               _tmpDateAdded = null;
            } else {
               _tmpDateAdded = _cursor.getString(_cursorIndexOfDateAdded);
            }

            Long _tmpImageId;
            if (_cursor.isNull(_cursorIndexOfImageId)) {
               _tmpImageId = null;
            } else {
               _tmpImageId = _cursor.getLong(_cursorIndexOfImageId);
            }

            String _tmpImageUrl;
            if (_cursor.isNull(_cursorIndexOfImageUrl)) {
               _tmpImageUrl = null;
            } else {
               _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            }

            String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
               _tmpName = null;
            } else {
               _tmpName = _cursor.getString(_cursorIndexOfName);
            }

            String _tmpSubtitle;
            if (_cursor.isNull(_cursorIndexOfSubtitle)) {
               _tmpSubtitle = null;
            } else {
               _tmpSubtitle = _cursor.getString(_cursorIndexOfSubtitle);
            }

            Long _tmpEan;
            if (_cursor.isNull(_cursorIndexOfEan)) {
               _tmpEan = null;
            } else {
               _tmpEan = _cursor.getLong(_cursorIndexOfEan);
            }

            String _tmpCategoryName;
            if (_cursor.isNull(_cursorIndexOfCategoryName)) {
               _tmpCategoryName = null;
            } else {
               _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
            }

            // Stored as 1 or 0, and any nonzero value reads as true.
            boolean _tmpIsBadProduct = _cursor.getInt(_cursorIndexOfIsBadProduct) != 0;

            double _tmpDonut = _cursor.getDouble(_cursorIndexOfDonut);
            boolean _tmpEmptyDonut = _cursor.getInt(_cursorIndexOfEmptyDonut) != 0;
            int _tmpWarningsScore = _cursor.getInt(_cursorIndexOfWarningsScore);

            result = new ProductBasicInfo(_tmpProductId, _tmpDateAdded, _tmpImageId, _tmpImageUrl, _tmpName, _tmpSubtitle, _tmpEan, _tmpCategoryName, _tmpIsBadProduct, _tmpDonut, _tmpEmptyDonut, _tmpWarningsScore);
         }

         return result;
      } finally {
         _cursor.close();
         query.release();
      }
   }



   @Override
   public List getAllLists() {
      final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM ProductList", 0);
      this.database.assertNotSuspendingTransaction();
      Cursor _cursor = DBUtil.query(this.database, query, false, (CancellationSignal)null);

      ArrayList _result;
      try {
         int _cursorIndexOfListId = CursorUtil.getColumnIndexOrThrow(_cursor, "list_id");
         int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
         // Pre-sized to the row count. The outer while(true) runs once, returning as soon as the
         // inner loop has drained the cursor.
         _result = new ArrayList(_cursor.getCount());

         while(true) {
            ProductList _item;
            while(_cursor.moveToNext()) {
               int _tmpListId = _cursor.getInt(_cursorIndexOfListId);
               String _tmpName;
               if (_cursor.isNull(_cursorIndexOfName)) {
                  _tmpName = null;
               } else {
                  _tmpName = _cursor.getString(_cursorIndexOfName);
               }

               _item = new ProductList(_tmpListId, _tmpName);
               _result.add(_item);
            }

            return (List)_result;
         }
      } finally {
         _cursor.close();
         query.release();
      }
   }

   @Override
   public List getAllListsWithProducts() {
      final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM ProductList", 0);
      this.database.assertNotSuspendingTransaction();
      // Same two-phase read as getListWithProducts but over every list, turning each cursor row
      // into one ListWithProducts.
      this.database.beginTransaction();

      ArrayList _result;
      try {
         Cursor _cursor = DBUtil.query(this.database, query, true, (CancellationSignal)null);

         try {
            int _cursorIndexOfListId = CursorUtil.getColumnIndexOrThrow(_cursor, "list_id");
            int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            LongSparseArray _collectionList = new LongSparseArray();

            while(_cursor.moveToNext()) {
               long _key = _cursor.getLong(_cursorIndexOfListId);
               if (!_collectionList.containsKey(_key)) {
                  _collectionList.put(_key, new HashSet());
               }
            }

            _cursor.moveToPosition(-1);

            this.loadProductsIntoMap(_collectionList);
            // Lists with no links still appear, paired with the empty set created in the first
            // pass.
            _result = new ArrayList(_cursor.getCount());

            while(true) {
               ListWithProducts _item;
               while(_cursor.moveToNext()) {
                  int _tmpListId = _cursor.getInt(_cursorIndexOfListId);
                  String _tmpName;
                  if (_cursor.isNull(_cursorIndexOfName)) {
                     _tmpName = null;
                  } else {
                     _tmpName = _cursor.getString(_cursorIndexOfName);
                  }

                  ProductList _tmpProductList = new ProductList(_tmpListId, _tmpName);
                  HashSet _tmpProductList_1 = (HashSet) _collectionList.get(_cursor.getLong(_cursorIndexOfListId));
                  _item = new ListWithProducts(_tmpProductList, _tmpProductList_1);
                  _result.add(_item);
               }

               // Reached once, after all rows are read; the break leaves the while(true) so the
               // transaction can end after success is marked.
               this.database.setTransactionSuccessful();
               break;
            }
         } finally {
            _cursor.close();
            query.release();
         }
      } finally {
         this.database.endTransaction();
      }

      return (List)_result;
   }

   @Override
   public void insertCrossRefs(@NonNull ProductListCrossRef... crossRefs) {
      this.database.assertNotSuspendingTransaction();
      this.database.beginTransaction();

      try {
         // Links are inserted in one transaction; an existing pair is replaced rather than
         // duplicated.
         this.insertionAdapterOfProductListCrossRef.insert(crossRefs);
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }
   }

   // Fills each list's product set with the products joined to it through ProductListCrossRef.
   private void loadProductsIntoMap(final LongSparseArray _productsCollection) {
      // An empty map needs no query, so no statement runs.
      if (!_productsCollection.isEmpty()) {
         // Above 999 keys the IN list would need more bound parameters than SQLite's default limit
         // of 999. RelationUtil therefore splits the map into smaller maps and calls this method
         // back on each one.
         if (_productsCollection.size() > 999) {
            RelationUtil.recursiveFetchLongSparseArray(_productsCollection, true, (Function1)(new Function1() {
               @Override
               public Object invoke(Object map) {
                  this.invoke((LongSparseArray)map);
                  return Unit.INSTANCE;
               }
               public final void invoke(@NonNull LongSparseArray map) {
                  ProductListDaoImpl.this.loadProductsIntoMap(map);
               }
            }));
         } else {
            StringBuilder _stringBuilder = StringUtil.newStringBuilder();
            // Joins the junction table to products and returns the junction list_id as a
            // thirteenth column, so each product row can be routed to its list's set.
            _stringBuilder.append("SELECT `ProductBasicInfo`.`product_id` AS `product_id`,`ProductBasicInfo`.`dateAdded` AS `dateAdded`,`ProductBasicInfo`.`imageId` AS `imageId`,`ProductBasicInfo`.`imageUrl` AS `imageUrl`,`ProductBasicInfo`.`name` AS `name`,`ProductBasicInfo`.`subtitle` AS `subtitle`,`ProductBasicInfo`.`ean` AS `ean`,`ProductBasicInfo`.`categoryName` AS `categoryName`,`ProductBasicInfo`.`isBadProduct` AS `isBadProduct`,`ProductBasicInfo`.`donut` AS `donut`,`ProductBasicInfo`.`emptyDonut` AS `emptyDonut`,`ProductBasicInfo`.`warningsScore` AS `warningsScore`,_junction.`list_id` FROM `ProductListCrossRef` AS _junction INNER JOIN `ProductBasicInfo` ON (_junction.`product_id` = `ProductBasicInfo`.`product_id`) WHERE _junction.`list_id` IN (");
            int _inputSize = _productsCollection.size();
            // One placeholder per key; for example 3 list ids give IN (?,?,?).
            StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
            _stringBuilder.append(")");
            int _argCount = 0 + _inputSize;
            final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _argCount);
            int _argIndex = 1;

            // Binds the keys in map order, starting at parameter 1.
            for(int _mapIndex = 0; _mapIndex < _productsCollection.size(); ++_mapIndex) {
               long _item = _productsCollection.keyAt(_mapIndex);
               _stmt.bindLong(_argIndex, _item);
               ++_argIndex;
            }
            Cursor _cursor = DBUtil.query(this.database, _stmt, false, (CancellationSignal)null);

            try {
               // These positions follow the SELECT list exactly: the twelve product columns at 0
               // to 11, then _junction.list_id at 12. Reordering the SELECT means changing these
               // numbers.
               int _itemKeyIndex = 12;

               int _cursorIndexOfProductId = 0;
               int _cursorIndexOfDateAdded = 1;
               int _cursorIndexOfImageId = 2;
               int _cursorIndexOfImageUrl = 3;
               int _cursorIndexOfName = 4;
               int _cursorIndexOfSubtitle = 5;
               int _cursorIndexOfEan = 6;
               int _cursorIndexOfCategoryName = 7;
               int _cursorIndexOfIsBadProduct = 8;
               int _cursorIndexOfDonut = 9;
               int _cursorIndexOfEmptyDonut = 10;
               int _cursorIndexOfWarningsScore = 11;

               while(_cursor.moveToNext()) {
                  long _tmpKey = _cursor.getLong(_itemKeyIndex);
                  // A list_id missing from the map yields null and the row is skipped. A product
                  // linked to two requested lists appears in two rows and is built once into each
                  // list's set.
                  HashSet _tmp = (HashSet) _productsCollection.get(_tmpKey);
                  if (_tmp != null) {
                     long _tmpProductId = _cursor.getLong(_cursorIndexOfProductId);
                     String _tmpDateAdded;
                     if (_cursor.isNull(_cursorIndexOfDateAdded)) {
                        _tmpDateAdded = null;
                     } else {
                        _tmpDateAdded = _cursor.getString(_cursorIndexOfDateAdded);
                     }

                     Long _tmpImageId;
                     if (_cursor.isNull(_cursorIndexOfImageId)) {
                        _tmpImageId = null;
                     } else {
                        _tmpImageId = _cursor.getLong(_cursorIndexOfImageId);
                     }

                     String _tmpImageUrl;
                     if (_cursor.isNull(_cursorIndexOfImageUrl)) {
                        _tmpImageUrl = null;
                     } else {
                        _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
                     }

                     String _tmpName;
                     if (_cursor.isNull(_cursorIndexOfName)) {
                        _tmpName = null;
                     } else {
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                     }

                     String _tmpSubtitle;
                     if (_cursor.isNull(_cursorIndexOfSubtitle)) {
                        _tmpSubtitle = null;
                     } else {
                        _tmpSubtitle = _cursor.getString(_cursorIndexOfSubtitle);
                     }

                     Long _tmpEan;
                     if (_cursor.isNull(_cursorIndexOfEan)) {
                        _tmpEan = null;
                     } else {
                        _tmpEan = _cursor.getLong(_cursorIndexOfEan);
                     }

                     String _tmpCategoryName;
                     if (_cursor.isNull(_cursorIndexOfCategoryName)) {
                        _tmpCategoryName = null;
                     } else {
                        _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
                     }

                     boolean _tmpIsBadProduct = _cursor.getInt(_cursorIndexOfIsBadProduct) != 0;


                     double _tmpDonut = _cursor.getDouble(_cursorIndexOfDonut);
                     boolean _tmpEmptyDonut = _cursor.getInt(_cursorIndexOfEmptyDonut) != 0;
                     int _tmpWarningsScore = _cursor.getInt(_cursorIndexOfWarningsScore);

                     ProductBasicInfo _tmpRelation = new ProductBasicInfo(_tmpProductId, _tmpDateAdded, _tmpImageId, _tmpImageUrl, _tmpName, _tmpSubtitle, _tmpEan, _tmpCategoryName, _tmpIsBadProduct, _tmpDonut, _tmpEmptyDonut, _tmpWarningsScore);
                     // Adds into the set held by the map, so callers see the products through the
                     // same set object they stored.
                     _tmp.add(_tmpRelation);
                  }
               }
            } finally {
               _cursor.close();
            }

         }
      }
   }

   // Reports that no type converters are needed, since every column here is a plain number or
   // string.
   public static List getRequiredConverters() {
      return Collections.emptyList();
   }
}
