/*
 * Closes itself right in onCreate, so launching it shows no screen of its own.
 */
package info.codecheck.android.ui;

import android.os.Bundle;

public class BringToFront extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

}
