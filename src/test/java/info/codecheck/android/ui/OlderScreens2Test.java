package info.codecheck.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import info.codecheck.android.AppTest;
import info.codecheck.android.R;
import info.codecheck.android.model.Label;
import info.codecheck.android.model.Product;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The older screens of issue 15, each started from its intent against the backend stand-in. */
public class OlderScreens2Test extends AppTest {

    private static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /** The labels of a product, loaded from the stand-in; a tap opens the label with its scope. */
    @Test
    public void labelsShowTheProductsLabels() throws Exception {
        Product p = new Product();
        p.id = 1001;
        p.ean = 4012345000016L;
        Activity a = launch(intent(LabelsActivity.class).putExtra("product", p));
        RecyclerView list = a.findViewById(R.id.recycler_view);
        assertTrue(texts(list).toString(), texts(list).containsAll(java.util.List.of("Fairtrade", "sehr empfehlenswert")));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LabelDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Kakao", ((Label) next.getSerializableExtra("label")).scope);
    }
}
