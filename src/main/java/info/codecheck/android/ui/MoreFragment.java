/*
 * Shows the app's More menu in a RecyclerView fed by MoreAdapter and turns row taps into actions.
 * onMenuRowClicked asks the adapter for each row's setting id. It then opens settings, legal, help
 * or static pages, the paywall, share sheets, external pages or the store rating, or runs helpers
 * that share stored values or reset the scan restore date. onCreateView builds the adapter, and
 * onResume later refreshes its ad-free subtitle. The offline mode bar is shown only to
 * subscription users.
 */
package info.codecheck.android.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import login.LoginDialog;
import info.codecheck.android.R;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.monetization.PaywallPurchasley;
import info.codecheck.android.monetization.SubscriptionManager;

import java.util.HashMap;

public class MoreFragment extends BaseFragment implements MoreMenuView {

	private LoginDialog loginDialog;
	private RecyclerView recyclerView;
	/**
	 * Public flag that is set true when a row is tapped and set false again in onCreateView.
	 */
	public boolean rowSelected =  false;

	/**
	 * Needs offlineLayout and recyclerView, so it runs from onCreateView after both views are
	 * found. Each call replaces the previous adapter.
	 */
	public void setupAdapter() {
		if(application.isSubscriptionUser()) {
			offlineLayout.setVisibility(View.VISIBLE);
		} else {
			offlineLayout.setVisibility(View.GONE);
		}
		adapter = new MoreAdapter(activity, this, application.getPreferences());
		recyclerView.setAdapter(adapter);
	}

	@Override
	public void onPaywallRequested() {
		Intent intent = PaywallPurchasley.createIntent(getActivity(), PaywallPurchasley.defaultPlacement);
		// REORDER_TO_FRONT brings an existing instance of the target activity forward instead of
		// starting another one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
	
	private MoreAdapter adapter;
	private LinearLayout offlineLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Runs before the activity and application fields are read below.
		initFromActivity();
		View v = inflater.inflate(R.layout.fragment_more, container, false);
		offlineLayout = v.findViewById(R.id.offline_mode_layout);
		recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(activity));
		setupAdapter();
		// Adds the screen name to the connection parameters before the menu_view event is logged.
		HashMap<String, String> params = application.getConnectionParams();
		params.put("app_screen", "MORE Screen Visible");
		application.logEventWithMapAndConnection("menu_view", params);
		rowSelected =false;
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// adapter is set in onCreateView, which runs before onResume. The subtitle is refreshed
		// first, then all rows rebind.
		adapter.updateAddFreeSubtitle();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void openPersonalization() {
		// Logged-in users go to personalization settings. Everyone else gets a login dialog, which
		// receives the source names given here.
		if (application.isLoggedIn()) {
			Intent i = new Intent(getActivity(), PersonalizationSettingsActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);

		} else {
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			loginDialog = new LoginDialog(getActivity(), "Profile", "navi");
			loginDialog.show(fragmentManager, getActivity().getResources().getString(R.string.more_app_login));
		}
	}


	/**
	 * Handles tap on rows in the menu
	 * Each row has a setting id provided by the adapter
	 * @param position position of the row in the menu
	 */
	@Override
	public void onMenuRowClicked(int position){
		Intent intent;
		// Dispatch uses the adapter's setting id, not the position, so the adapter can reorder
		// rows without changes here.
		int settingId = adapter.getRowId(position);
		Context context = getActivity();
		// Only the help row uses this service.
		CodecheckService service = new CodecheckService(application.getSession());
		rowSelected =  true;
		switch (settingId) {

			case 20:
				// Subscribers open ad-free settings and everyone else gets the paywall.
				if(SubscriptionManager.Companion.getInstance().isSubscribed()) {
					intent = new Intent(context, AdFreeSettingsActivity.class);
					startActivity(intent);
				} else {
					onPaywallRequested();
				}
				break;

			case 40:
			case 60:
				// Both ids open the same static page activity, with the id passed as the "row"
				// extra.
				intent = new Intent(context, StaticActivity.class);
				intent.putExtra("row", settingId);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				break;

			case 50:
				intent = new Intent(context, AccountSettings.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				break;

			case 70:
				intent = new Intent(context, LegalActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				break;

			case 80:
				openHelpOrError(service);
				break;

			case 100:
				shareInvite();
				break;

			case 110:
				openUrl("https://www.facebook.com/example.page/");
				break;

			case 120:
				rateApp();
				break;

			case 130:
				openInstagram();
				break;

			// Ids 300, 400 and 500 share stored values or reset the scan restore date.
			case  300:
				shareFbToken();
				break;
			case 400:
				shareFbInstallationId();
				break;
			case 500:
				resetScans();
				break;
			default:
				getResources().getString(R.string.more_title);
				String.format("-> %d", settingId);
				break;
		}
	}

	/**
	 * Opens the app store rating page if Google Play services are available
	 */
	private void rateApp(){
		// Runs only when Play services report success. Otherwise checkPlayServices may show an
		// error dialog, and nothing is logged or marked as sent.
		if (checkPlayServices()){
			application.logConnectionEvent("more_rate_app");
			application.openAppStoreRating(getActivity());
			application.setFeedbackSent(true);
		}

	}

	/**
	 * Opens url in a browser activity if one is available
	 * @param url
	 */
	private void openUrl(final String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// resolveActivity is checked first, so when no app can handle the URL nothing happens and
		// no ActivityNotFoundException is thrown.
		if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
			// nothing happens if the chosen app does not exist
		} else {
			startActivity(intent);
		}
	}

	private void openInstagram() {
		// Tries the Instagram app's deep link first. If no app takes it, startActivity throws and
		// the web profile opens instead, under the same handler check.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("instagram://user?username=example_app"));
			startActivity(intent);
		} catch (ActivityNotFoundException e) { //Open url web page.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/example_app/"));
			if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
				// nothing happens if the chosen app does not exist
			} else {
				startActivity(intent);
			}
		}

	}

	/**
	 * Opens either the help activity or shows an info dialog
	 * @param service
	 */
	private void openHelpOrError(CodecheckService service) {
		if (service.isNetworkAvailable()) {
			Intent intent = new Intent(getActivity(), HelpAndSupportActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		} else {
			// Offline, subscribers see a message that the feature is unavailable offline, and
			// everyone else sees the no-internet message.
			int messageId = R.string.no_internet;

			if ((getActivity() != null) && SubscriptionManager.Companion.getInstance().isSubscribed()) {
				messageId = R.string.feature_not_available_offline;
			}
				final int id = messageId;
				// The dialog is built inside a Runnable posted to the UI thread.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(id);
						builder.setNeutralButton(R.string.close_button, null);
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
		}
	}

	private boolean checkPlayServices() {
		// Checks only while the fragment's activity is alive, since the error dialog needs it;
		// otherwise returns false.
		if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
			int googlePlayServicesCheck =
					GoogleApiAvailability.getInstance()
							.isGooglePlayServicesAvailable(getActivity().getApplicationContext());
			switch (googlePlayServicesCheck) {
				case ConnectionResult.SUCCESS:
					return true;
				default:
					// Any status other than SUCCESS shows Google's error dialog with request code
					// 1 and returns false.
					GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), googlePlayServicesCheck,
							1).show();
					break;
			}
		}
		return false;
	}

    private void shareFbInstallationId() {
		// Shares the value stored under "fbInstalationID" in the default preferences through the
		// system chooser. A missing or empty value does nothing.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String myIdText  = prefs.getString("fbInstalationID",null);

		if (myIdText != null && !myIdText.isEmpty()) {

			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_SUBJECT, "FB Instalation ID : ");
			i.putExtra(Intent.EXTRA_TEXT, myIdText);

			startActivity(Intent.createChooser(i, getString(R.string.app_intro_share_title)));
		}
	}

	private void shareFbToken() {
		// Same flow as the installation id share, reading the "fbToken" key.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String myIdText  = prefs.getString("fbToken",null);

		if (myIdText != null && !myIdText.isEmpty()) {

			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_SUBJECT, "FB Token : ");
			i.putExtra(Intent.EXTRA_TEXT, myIdText);

			startActivity(Intent.createChooser(i, getString(R.string.app_intro_share_title)));
		}
	}
	
	/**
	 * Opens the invite dialog to share the app
	 */
	private void shareInvite() {
		// Logs the event, then shares the subject and a text made of the invite text and link
		// joined by a space.
		application.logConnectionEvent("more_recom_app_invite");
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_subject));
		i.putExtra(Intent.EXTRA_TEXT, String.format("%s %s", getString(R.string.invite_text), getString(R.string.invite_link_dach)));
		startActivity(Intent.createChooser(i, getString(R.string.app_intro_share_title)));
	}

	private void resetScans() {
		// Moves the stored last restore date through configLoader and confirms with a toast.
		application.configLoader.setLastRestoreToSaturday();
		Toast.makeText(getActivity(), "Date reseted use your scans t test refil", Toast.LENGTH_LONG).show();
	}

}
