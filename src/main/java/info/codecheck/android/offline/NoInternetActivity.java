/*
 * Shows a full-screen offline notice whose two actions both end the activity. The close icon and
 * the reload row each call finish, which returns the user to the screen that launched it. The
 * title and reload label are drawn bold in a Poppins face loaded from the app's assets through the
 * shared FontManager.
 */
package info.codecheck.android.offline;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.FontManager;

import info.codecheck.android.R;

public class NoInternetActivity extends AppCompatActivity {

    private ImageView closeButton;
    private LinearLayout reloadButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet);

        closeButton = findViewById(R.id.noInternetCloseBtn);
        reloadButton = findViewById(R.id.reload_btn);
        //set font
        TextView reloadTV = findViewById(R.id.reload);
        // The face is looked up by its asset path, and Typeface.BOLD asks the view to render that
        // face in bold style.
        reloadTV.setTypeface(FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf", getAssets()), Typeface.BOLD);
        TextView title = findViewById(R.id.no_internet_title);
        title.setTypeface(FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf", getAssets()), Typeface.BOLD);

        //click event close
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Reload only finishes this activity, so the launching screen becomes visible again and
        // can retry its own work.
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                finish();
            }
        });

    }

}
