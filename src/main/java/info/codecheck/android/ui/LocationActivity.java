/*
 * Asks the user for location access from a modal screen. The localize button requests
 * fine-location permission only when it is not already granted, logs the action and closes the
 * screen. The other button just closes it. finish is overridden so every close uses the slide-down
 * exit.
 */
package info.codecheck.android.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import info.codecheck.android.R;

public class LocationActivity extends BaseActivity{

	private void requestLocationAccess(){
		// Execution does not wait for the user's answer: tracking and finish follow right away,
		// whether the permission was already granted or has just been requested.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
		}
		codecheckApp.trackAction("scan_location_access");
		finish();
	}
	
	private void dismiss(){
		finish();
	}
	
	@Override
	public void finish(){
		// The exit animation is set here so that every path through finish gets it, including the
		// permission path.
		overridePendingTransition(R.animator.no_change, R.animator.slide_out_down);
		super.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);
		Button localizeButton = (Button) findViewById(R.id.localizeButton);
		localizeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestLocationAccess();
			}
		});
		Button dismissButton = (Button) findViewById(R.id.noButton);
		dismissButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
