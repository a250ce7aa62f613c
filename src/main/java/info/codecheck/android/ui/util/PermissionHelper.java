package info.codecheck.android.ui.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions of the older screens.
 */
public class PermissionHelper {

	/**
	 * True when every permission is granted. Otherwise asks the user for the missing ones and
	 * returns false; the answer comes to the activity's onRequestPermissionsResult with requestCode.
	 */
	public static boolean checkPermissions(Activity activity, int requestCode, String... permissions) {
		List<String> missing = new ArrayList<>();
		for (String p : permissions) {
			if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
		}
		if (missing.isEmpty()) return true;
		ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
		return false;
	}
}
