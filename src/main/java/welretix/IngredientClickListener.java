/*
 * Callback for a tapped ingredient row, given its adapter position and ingredient.
 */
package welretix;

import info.codecheck.android.model.Ingredient;

public interface IngredientClickListener {
  void onIngredientClick(int position, Ingredient ingredient);
}
