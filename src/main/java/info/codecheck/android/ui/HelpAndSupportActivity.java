/*
 * Shows the help and support screen with its toolbar title and a feedback row that opens
 * FeedbackActivity. FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing FeedbackActivity in the task
 * to the front instead of starting a second one. The lifecycle overrides only call through to the
 * base class.
 */
package info.codecheck.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import info.codecheck.android.R;

public class HelpAndSupportActivity extends BaseActivity {

    private LinearLayout feedbackButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_and_support);
        Toolbar toolbar = findViewById(R.id.help_and_support_toolbar);
        setSupportActionBar(toolbar);
        setUpCustomActionBarForMenu(getResources().getString(R.string.help_and_support));
        this.feedbackButton = findViewById(R.id.feedback);

        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendFeedbackIntent = new Intent(getActivity(), FeedbackActivity.class);
                sendFeedbackIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(sendFeedbackIntent);
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();

    }


}
