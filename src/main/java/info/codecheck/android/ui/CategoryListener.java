package info.codecheck.android.ui;

import info.codecheck.android.model.Category;
import info.codecheck.android.model.Product;

/** Listen to touch events on category list fragments. */
public interface CategoryListener {

	/**
	 * Called by CategoryAdapter rows only once a category is bound.
	 */
	public abstract void onCategoryClick(Category category);
	public abstract void onProductClick(Product product);

}
