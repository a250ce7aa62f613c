/*
 * Declares the Room operations on lists, products and their links, which ProductListDaoImpl
 * carries out. Inserts use REPLACE, so a row with an existing key overwrites the old one. The two
 * queries returning ListWithProducts are marked as transactions so the list rows and the product
 * rows, loaded by separate statements, come from one state.
 */
package app.news2;

import androidx.annotation.NonNull;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import java.util.List;

@Dao
public interface ProductListDao {

    @Transaction
    @Query("SELECT * FROM ProductList")
    List<ListWithProducts> getAllListsWithProducts();


    @Query("SELECT * FROM ProductList")
    List<ProductList> getAllLists();

    @Transaction
    @Query("SELECT * FROM ProductList" +
            "  WHERE list_id " +
            " LIKE (:listId)")
    ListWithProducts getListWithProducts(int listId);


    @Query("SELECT * FROM ProductBasicInfo WHERE product_id " +
            " LIKE (:productId)")
    ProductBasicInfo getProduct(long productId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertProducts(@NonNull ProductBasicInfo... products);

    /**
     * Renames a list in place without touching its links; an unknown id changes no row.
     */
    @Query("UPDATE ProductList SET name=:itemName WHERE list_id = :id")
    void updateName(@NonNull String itemName, int id);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertLists(@NonNull ProductList... productLists);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertCrossRefs(@NonNull ProductListCrossRef... crossRefs);

    @Delete
    void deleteList(@NonNull ProductList productList);

    @Delete
    void deleteCrossRefs(@NonNull ProductListCrossRef... crossRefs);

}
