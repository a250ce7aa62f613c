package app.news2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import kotlin.jvm.internal.Intrinsics;

/**
 * A Room entity representing a list that holds products.
 */
@Entity
public final class ProductList {
    @PrimaryKey(autoGenerate = true)
    private final int list_id;
    @NonNull
    private final String name;


    public ProductList(int list_id, @NonNull String name) {
        this.list_id = list_id;
        this.name = name;
    }

    @Override
    @NonNull
    public String toString() {
        return "ProductList(list_id=" + this.list_id + ", name=" + this.name + ")";
    }

    @Override
    public int hashCode() {
        // For list_id 1 and name "a": Integer.hashCode(1) is 1, times 31 gives 31, plus
        // "a".hashCode() of 97 gives 128. name is dereferenced directly, relying on its non-null
        // annotation.
        return Integer.hashCode(this.list_id) * 31 + this.name.hashCode();
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ProductList)) {
            return false;
        } else {
            ProductList that = (ProductList)other;
            if (this.list_id != that.list_id) {
                return false;
            } else {
                return Intrinsics.areEqual(this.name, that.name);
            }
        }
    }

    public final int getListId() {
        return this.list_id;
    }

    @NonNull
    public final String getName() {
        return this.name;
    }
}
