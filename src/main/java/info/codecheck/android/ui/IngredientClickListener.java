package info.codecheck.android.ui;

import info.codecheck.android.model.Rating;

/**
 * Told which row of an IngredientAdapter the user tapped: its adapter position and its rating
 * (an ingredient or a label).
 */
public interface IngredientClickListener {
	void onItemClick(int position, Rating item);
}
