/*
 * A Serializable bean for a category with id, image id, name and product count; there is no
 * validation, and the no-argument constructor leaves every field null.
 */
package info.codecheck.android.model;

import java.io.Serializable;

public final class CategoryV2 implements Serializable {

    private Integer id;
    private String imageId;
    private String name;
    /**
     * Kept as a String, so callers must parse it before doing any arithmetic.
     */
    private String productCount;

    public CategoryV2() {
    }

    public final Integer getId() {
        return this.id;
    }

    public final String getImageId() {
        return this.imageId;
    }

    public final String getName() {
        return this.name;
    }

    public final String getProductCount() {
        return this.productCount;
    }

    public final void setId(Integer id) {
        this.id = id;
    }

    public final void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setProductCount(String productCount) {
        this.productCount = productCount;
    }
}
