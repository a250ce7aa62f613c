/*
 * Fills the climate detail screen from the intent extras the caller set, one view per value. It
 * then adds one text row per ingredient, in list order.
 */
package info.codecheck.android.co2;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import info.codecheck.android.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Climate score details of a product: its CO2 value and rating text, whether the data are
 * verified, and the share of each ingredient, as the product page hands them over.
 */
public class CarbonFootPrintDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_co2_detail);
        // A value of 350 shows as "350g CO₂e". A missing value shows "0g CO₂e", and a missing
        // verified flag shows the estimated text.
        findViewById(R.id.co2_close).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.co2_value)).setText(
                getIntent().getLongExtra("CO2_value", 0) + "g CO₂e");
        ((TextView) findViewById(R.id.co2_value_text)).setText(getIntent().getStringExtra("CO2_value_text"));
        ((TextView) findViewById(R.id.co2_verified)).setText(getIntent().getBooleanExtra("is_co2_data_verified", false)
                ? R.string.co2_data_verified : R.string.co2_data_estimated);
        LinearLayout list = findViewById(R.id.co2_ingredients);
        ArrayList<CarbonFootPrintIngredientData> ingredients = getIntent().getParcelableArrayListExtra("INGREDIENT_LIST");
        // Without an ingredient list, the values above are still shown and the list stays empty.
        if (ingredients == null) return;
        for (CarbonFootPrintIngredientData ingredient : ingredients) {
            TextView row = new TextView(this);
            // An ingredient "Oats" with amount 40.0 and value 25 gives "Oats: 40.0 g, 25 g CO₂e".
            // %s prints a null amount or value as "null".
            row.setText(String.format(Locale.getDefault(), "%s: %s g, %s g CO₂e", ingredient.getIngredientName(),
                    ingredient.getAmount(), ingredient.getCo2Value()));
            list.addView(row);
        }
    }
}
