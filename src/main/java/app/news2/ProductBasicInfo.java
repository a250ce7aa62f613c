/*
 * Holds one product row as an immutable Room entity. The constructor sets all twelve fields once
 * and the getters expose them, while equals, hashCode and toString walk the same twelve fields in
 * declaration order. The DAO implementation binds the getters' values into its statements and
 * rebuilds instances from cursor rows through the constructor. It also collects a list's products
 * in a HashSet, which relies on equals and hashCode agreeing.
 */
package app.news2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import kotlin.jvm.internal.Intrinsics;

/**
 * Represents the basic info of a product.
 */
@Entity
public final class ProductBasicInfo {


    @PrimaryKey(autoGenerate = true)
    final private long product_id;
    final private String dateAdded;

    /**
     * Boxed Long so that a missing value is stored as SQL NULL and read back as null; ean works
     * the same way, as do the String fields below.
     */
    final private Long imageId;
    final private String imageUrl;
    final private String name;
    final private String subtitle;
    final private Long ean;


    /// <summary>
    /// Field specifying the name of the category of the product.
    /// </summary>
    final private String categoryName;


    /**
     * Stored as integer 1 or 0 and read back as true for any nonzero value; donut is bound as a
     * double and warningsScore as an integer.
     */
    final private boolean isBadProduct;
    final private double donut;
    final private boolean emptyDonut;
    final private int warningsScore;

    /**
     * Arguments come in column order, the same order the DAO reads them from a cursor. dateAdded
     * is annotated non-null and hashCode dereferences it directly, so a null there makes hashCode
     * throw.
     */
    public ProductBasicInfo(long product_id, @NonNull String dateAdded, Long imageId, String imageUrl, String name, String subtitle, Long ean, String categoryName, boolean isBadProduct, double donut, boolean emptyDonut, int warningsScore) {
        this.product_id = product_id;
        this.dateAdded = dateAdded;
        this.imageId = imageId;
        this.imageUrl = imageUrl;
        this.name = name;
        this.subtitle = subtitle;
        this.ean = ean;
        this.categoryName = categoryName;
        this.isBadProduct = isBadProduct;
        this.donut = donut;
        this.emptyDonut = emptyDonut;
        this.warningsScore = warningsScore;
    }


        @Override
        @NonNull
        public String toString() {
            return "ProductBasicInfo(product_id=" + this.product_id + ", dateAdded=" + this.dateAdded + ", imageId=" + this.imageId + ", imageUrl=" + this.imageUrl + ", name=" + this.name + ", subtitle=" + this.subtitle + ", ean=" + this.ean + ", categoryName=" + this.categoryName + ", isBadProduct=" + this.isBadProduct + ", donut=" + this.donut + ", emptyDonut=" + this.emptyDonut + ", warningsScore=" + this.warningsScore + ")";
        }

        @Override
        public int hashCode() {
            // Starts from the key's hash and folds in each field by multiplying by 31, in the
            // order equals checks them, so equal objects hash alike; a null nullable field
            // contributes 0.
            int result = Long.hashCode(this.product_id);
            result = result * 31 + this.dateAdded.hashCode();
            result = result * 31 + (this.imageId == null ? 0 : this.imageId.hashCode());
            result = result * 31 + (this.imageUrl == null ? 0 : this.imageUrl.hashCode());
            result = result * 31 + (this.name == null ? 0 : this.name.hashCode());
            result = result * 31 + (this.subtitle == null ? 0 : this.subtitle.hashCode());
            result = result * 31 + (this.ean == null ? 0 : this.ean.hashCode());
            result = result * 31 + (this.categoryName == null ? 0 : this.categoryName.hashCode());
            int flag = this.isBadProduct ? 1 : 0;

            // Two fold steps in one line: first the flag adds 1 or 0, then donut is folded in.
            // With a running value of 5 and isBadProduct true, the flag step gives 5*31+1 = 156.
            // That is multiplied by 31 again before Double.hashCode(donut) is added.
            result = (result * 31 + flag) * 31 + Double.hashCode(this.donut);
            flag = this.emptyDonut ? 1 : 0;

            result = (result * 31 + flag) * 31 + Integer.hashCode(this.warningsScore);
            return result;
        }

        @Override
        public boolean equals(@Nullable Object other) {
            if (this == other) {
                return true;
            } else if (!(other instanceof ProductBasicInfo)) {
                return false;
            } else {
                ProductBasicInfo that = (ProductBasicInfo)other;
                if (this.product_id != that.product_id) {
                    return false;
                } else if (!Intrinsics.areEqual(this.dateAdded, that.dateAdded)) {
                    return false;
                } else if (!Intrinsics.areEqual(this.imageId, that.imageId)) {
                    return false;
                } else if (!Intrinsics.areEqual(this.imageUrl, that.imageUrl)) {
                    return false;
                } else if (!Intrinsics.areEqual(this.name, that.name)) {
                    return false;
                } else if (!Intrinsics.areEqual(this.subtitle, that.subtitle)) {
                    return false;
                } else if (!Intrinsics.areEqual(this.ean, that.ean)) {
                    return false;
                } else if (!Intrinsics.areEqual(this.categoryName, that.categoryName)) {
                    return false;
                } else if (this.isBadProduct != that.isBadProduct) {
                    return false;
                } else if (Double.compare(this.donut, that.donut) != 0) {
                    return false;
                } else if (this.emptyDonut != that.emptyDonut) {
                    return false;
                } else {
                    return this.warningsScore == that.warningsScore;
                }
            }
        }

    public final boolean isBadProduct() {
        return this.isBadProduct;
    }

    public final double getDonut() {
        return this.donut;
    }


    public final int getWarningsScore() {
        return this.warningsScore;
    }



        @Nullable
        public final Long getEan() {
            return this.ean;
        }

        @Nullable
        public final String getSubtitle() {
            return this.subtitle;
        }

        @Nullable
        public final Long getImageId() {
            return this.imageId;
        }

        @Nullable
        public final String getImageUrl() {
            return this.imageUrl;
        }

        public final long getProductId() {
            return this.product_id;
        }

        @Nullable
        public final String getName() {
            return this.name;
        }

        @Nullable
        public final String getCategoryName() {
            return this.categoryName;
        }

    public final boolean getEmptyDonut() {
        return this.emptyDonut;
    }

    @NonNull
        public final String getDateAdded() {
            return this.dateAdded;
        }
    }
