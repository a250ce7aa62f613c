/*
 * Builds the settings screen from R.xml.preferences and ties four diet warning switches (gluten,
 * lactose, vegan, vegetarian) to the app session. Each switch listener passes its new value, plus
 * the other three flags read from the session, to updateFilters. updateFilters stores all four
 * flags, resets the app timestamps and subscribes to buildSaveObservable on an io thread, with
 * callbacks on the main thread. The observer sends a "refresh_page" local broadcast on completion
 * or on error, and on error it also resets the session warnings. updateFilters, the observer and
 * onPause share the subscription field, where a non-null value means the latest save has not
 * completed.
 */
package info.codecheck.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.ServiceException;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SettingsFragment extends PreferenceFragment {

	private CodecheckApplication app;
	private Subscription subscription;
	private View headerView;
	/**
	 * Set once onResume has restyled the list, so padding and divider are changed only on the
	 * first resume that finds a view.
	 */
	public boolean listStyled;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		PreferenceGroup preferenceScreen = getPreferenceScreen();
		PreferenceCategory fr_us_category = (PreferenceCategory) findPreference("fr_us");
		PreferenceCategory fr_category = (PreferenceCategory) findPreference("fr");

		// The fr_us category is removed from the screen and addPreference is called with the fr
		// category, so the fr_us preferences are not shown.
		preferenceScreen.removePreference(fr_us_category);
		preferenceScreen.addPreference(fr_category);

		app = (CodecheckApplication) getActivity().getApplication();
		final SwitchPreference glutenPref = (SwitchPreference)findPreference("gluten_warning");
		final SwitchPreference lactosePref = (SwitchPreference)findPreference("laktose_warning");
		final SwitchPreference pushPref = (SwitchPreference)findPreference("push_active");
		final SwitchPreference veganPref = (SwitchPreference)findPreference("vegan_warning");
		final SwitchPreference vegetarierPref = (SwitchPreference)findPreference("veggie_warning");
		headerView =
			getActivity().getLayoutInflater().inflate(R.layout.pref_head, (ViewGroup) getView(), false);

		// The other three flags come from the session because onPreferenceChange runs before the
		// switch stores its new value, and returning true lets the switch store it. Example:
		// turning vegan on while gluten is on in the session calls updateFilters(true, lactose,
		// true, veggie).
		veganPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean checked = (Boolean)newValue;
				updateFilters(app.getSession().isGlutenWarning(),
								app.getSession().isLactoseWarning(),
								checked,
								app.getSession().isVeggieWarning());
				return true;
			}
		});
		vegetarierPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean checked = (Boolean)newValue;
				updateFilters(app.getSession().isGlutenWarning(),
								app.getSession().isLactoseWarning(),
								app.getSession().isVeganWarning(),
								checked);
				return true;
			}
		});
		glutenPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean checked = (Boolean)newValue;
				updateFilters(checked,
								app.getSession().isLactoseWarning(),
								app.getSession().isVeganWarning(),
								app.getSession().isVeggieWarning());
				return true;
			}
		});
		lactosePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean checked = (Boolean)newValue;
				updateFilters(app.getSession().isGlutenWarning(),
								checked,
								app.getSession().isVeganWarning(),
								app.getSession().isVeggieWarning());
				return true;
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// A save that has not completed is cancelled and the session warnings are reset, so no
		// observer callback runs after the fragment pauses.
		if(subscription!=null) {
			// clean up
			app.getSession().resetWarnings();
			subscription.unsubscribe();
			subscription = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(!listStyled) {
			View lv = getView();
			if(lv!=null) {
				ListView listView = (ListView) lv.findViewById(android.R.id.list);
				listView.setPadding(0, 0, 0, 0);
				listView.setDivider(null);

				listStyled = true;
			}
		}
	}

	private void updateFilters(boolean glutenWarn, boolean laktoseWarn,
							   boolean veganWarn, boolean veggieWarn) {

		// save locally
		app.getSession().setGlutenWarning(glutenWarn);
		app.getSession().setLactoseWarning(laktoseWarn);
		app.getSession().setVeganWarning(veganWarn);
		app.getSession().setVeggieWarning(veggieWarn);

		app.resetTimestamps();

		// save remote
		if(subscription!=null) {
			subscription.unsubscribe();
			subscription = null;
		}

		subscription =
			buildSaveObservable(glutenWarn, laktoseWarn, veganWarn, veggieWarn)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(createSaveSubscriber());
	}

	private Observer createSaveSubscriber() {
		return new Observer<Void>() {
			@Override public void onCompleted() {
				// Clearing the field marks the save as done, so a later onPause keeps the new
				// warnings.
				if(subscription!=null) {
					subscription.unsubscribe();
					subscription = null;
				}
				sendRefreshBroadcast();
			}
			@Override public void onError(Throwable e) {
				// The flags set by updateFilters are reset, and the refresh broadcast still goes
				// out so listeners refresh either way.
				app.getSession().resetWarnings();
				sendRefreshBroadcast();
			}
			@Override public void onNext(Void b) {
				// do nothing
			}
		};
	}

	private Observable buildSaveObservable(final boolean glutenWarn,
											final boolean laktoseWarn,
											final boolean veganWarn,
											final boolean veggieWarn) {
		return Observable.create(new Observable.OnSubscribe<Void>() {
			@Override public void call(Subscriber<? super Void> categoryEmitter) {
				try {
					CodecheckService codecheckService =
							new CodecheckService(app.getSession());

					categoryEmitter.onNext(null);
					categoryEmitter.onCompleted();
				} catch (final ServiceException se) {
					final String msg = se.getMessage();
					getActivity().runOnUiThread(new Runnable() {
						@Override public void run() {
							new AlertDialog.Builder(getActivity())
								.setMessage(msg)
								.setNeutralButton(R.string.title_cancel_btn, null)
								.create()
								.show();
						}
					});
				}
			}
		});
	}

	private void sendRefreshBroadcast() {
		// LocalBroadcastManager delivers the "refresh_page" action only to receivers registered
		// with it in this process. getActivity() must be non-null, so the fragment has to be
		// attached.
		Intent intent = new Intent("refresh_page");
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}
}
