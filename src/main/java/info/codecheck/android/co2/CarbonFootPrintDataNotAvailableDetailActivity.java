package info.codecheck.android.co2;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import info.codecheck.android.R;

/**
 * Explains that there is no climate score for the product yet.
 */
public class CarbonFootPrintDataNotAvailableDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_co2_not_available);
        findViewById(R.id.co2_close).setOnClickListener(v -> finish());
    }
}
