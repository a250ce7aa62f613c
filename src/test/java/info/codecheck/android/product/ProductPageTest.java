package info.codecheck.android.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import info.codecheck.android.AppTest;
import info.codecheck.android.R;
import info.codecheck.android.model.Product;
import info.codecheck.android.ui.product.ProductActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The product page (ui/product/ProductActivity) and what it opens, against the backend stand-in. */
public class ProductPageTest extends AppTest {
    /** The intent the app builds for a product known only by its id (scanner, lists, deep-link router). */
    static Intent productIntent(long id) {
        Product p = new Product();
        p.name = "";
        p.subtitle = "";
        p.id = id;
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class);
        i.putExtra("product", p);
        i.putExtra("preventInterstitial", true);
        return i;
    }

    static List<String> shown(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The traffic-light row of the nutrient label: its icon's resource and its texts. */
    static Object[] trafficLight(Activity a, String label) {
        ViewGroup list = a.findViewById(R.id.traffic_light_container).findViewById(R.id.ui_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.text2)).getText().toString().equals(label)) {
                ImageView icon = row.findViewById(R.id.icon);
                return new Object[] {shadowOf(icon.getDrawable()).getCreatedFromResId(),
                        ((TextView) row.findViewById(R.id.text1)).getText().toString(),
                        ((TextView) row.findViewById(R.id.value)).getText().toString()};
            }
        }
        throw new AssertionError("no traffic light for " + label);
    }

    /**
     * C1: opened with a product known only by its id, the page loads it (rest/prod/id) and shows
     * its name, rating count, ingredient summary and traffic lights; a deep link with only the
     * id opens the same page.
     */
    @Test
    public void viewProduct() throws Exception {
        backend.clearRequests();
        Activity a = launch(productIntent(1001));
        List<String> seen = shown(a);
        assertTrue(seen.toString(), seen.contains("Zartbitter Schokolade 70%"));
        assertEquals("3", ((TextView) a.findViewById(R.id.rating_count)).getText().toString());
        assertTrue(seen.contains("recommendable"));
        assertTrue(backend.requests().toString(), backend.requests().toString().contains("rest/prod/id/73951929605/1001"));
        // Nutrient levels: 42 g fat is high (red), 0.02 g salt is low (green).
        assertEquals(R.drawable.ingr_rating_red, trafficLight(a, "Fat")[0]);
        assertEquals("high", trafficLight(a, "Fat")[1]);
        assertEquals(R.drawable.ingr_rating_green, trafficLight(a, "Salt")[0]);
        assertEquals("0 g", trafficLight(a, "Salt")[2]);

        Activity linked = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("codecheck://product/3001"))
                .setClass(RuntimeEnvironment.getApplication(), ProductActivity.class));
        assertTrue(shown(linked).contains("Apfelschorle"));
    }
}
