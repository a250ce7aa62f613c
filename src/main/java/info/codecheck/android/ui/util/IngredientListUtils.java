package info.codecheck.android.ui.util;

import info.codecheck.android.model.Label;
import info.codecheck.android.model.Rating;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Order of the rating lists of the older product screens.
 */
public class IngredientListUtils {

	/**
	 * Sorts labels in place by their best rating, the best (lowest score) first; a score of 0 (not
	 * rated) goes last. Equal scores keep the order of their names.
	 */
	public static void sortLabels(List<? extends Rating> labels) {
		Collections.sort(labels, new Comparator<Rating>() {
			@Override
			public int compare(Rating r1, Rating r2) {
				int s1 = r1.score == 0 ? Integer.MAX_VALUE : r1.score;
				int s2 = r2.score == 0 ? Integer.MAX_VALUE : r2.score;
				if (s1 != s2) return s1 < s2 ? -1 : 1;
				return String.valueOf(nameOf(r1)).compareTo(String.valueOf(nameOf(r2)));
			}
		});
	}

	private static String nameOf(Rating r) {
		return r instanceof Label ? ((Label) r).name : r.ingrListText;
	}
}
