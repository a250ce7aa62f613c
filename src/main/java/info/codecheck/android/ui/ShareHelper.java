/*
 * Shares a title and text through the system chooser as a plain-text ACTION_SEND, attaching an
 * IntentSender from a broadcast PendingIntent so the chooser reports the picked app to a receiver
 * that depends on the category. Only "product" and "news" show a chooser; any other category
 * returns without sharing.
 */
package info.codecheck.android.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;

import info.codecheck.android.R;

public class ShareHelper {

	private Activity activity;
	PackageManager packageManager;
	String label;

	public ShareHelper(Activity activity, String label)
	{
		this.activity = activity;
		this.packageManager = activity.getPackageManager();
		this.label = label;
	}

	public void share(String title, String content, String category, String content_id) {
		shareForType(title, content, category, content_id, null);
	}

	public void shareForType(String title, String content, String category, String content_id, String url) {

		String chooserTitle = activity.getResources().getString(R.string.title_share_with);

		// Plain text share intent shown in the chooser.
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		// The body repeats the title, separated from the content by a blank line.
		sharingIntent.putExtra(Intent.EXTRA_TEXT, title + "\n\n" + content);
		sharingIntent.putExtra(Intent.EXTRA_TITLE, title);

		// category must be non-null, since equals is called on it.
		if(category.equals("product")) {
			Intent intent = new Intent(activity.getApplicationContext(), ApplicationSelectorReceiverProduct.class);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per receiver class
			// across shares; FLAG_IMMUTABLE is required when targeting Android 12 or later.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					activity.getApplicationContext(),
					0,
					intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
			);


			activity.startActivity(Intent.createChooser(sharingIntent, chooserTitle, pendingIntent.getIntentSender()));
		}

		else if(category.equals("news")) {
			// Open ApplicationSelectorReceiverNews intent
			Intent intent = new Intent(activity.getApplicationContext(), ApplicationSelectorReceiverNews.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					activity.getApplicationContext(),
					0,
					intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
			);

			activity.startActivity(Intent.createChooser(sharingIntent, chooserTitle, pendingIntent.getIntentSender()));
		}
	}

}
