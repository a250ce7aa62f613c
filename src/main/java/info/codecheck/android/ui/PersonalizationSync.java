/*
 * Applies the personalization config stored in the app session to local warning flags, then sends
 * the user's chosen profile fields to the service. A caller builds the object with the remote
 * config as JSON and the profile values with their send flags, then calls upload(). upload() marks
 * the current user dirty, queues a background task and saves the session on the calling thread.
 * The task runs compareSections() first, then turns gluten, lactose, vegan and vegetarian items
 * into session flags and preference booleans, saves again and posts the flagged profile fields as
 * a JSON object.
 */
package info.codecheck.android.ui;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.json.JSONObject;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.personalization.PersonalizationConfig;
import info.codecheck.android.model.personalization.PersonalizationItem;
import info.codecheck.android.model.personalization.PersonalizationSection;

import com.google.gson.Gson;

import java.util.List;

import info.codecheck.android.model.SessionManager;

public class PersonalizationSync {
	CodecheckApplication app;
	boolean sendBirthYear;
	boolean sendGender;
	boolean sendName;
	int birthYear;
	int gender;
	String name;
	/**
	 * Compared in compareSections(), ignoring case, with the local config as serialized by Gson;
	 * an exact textual match skips parsing the remote config.
	 */
	String remoteConfigJson;

	/**
	 * Only stores the values; nothing is read or sent until upload() runs.
	 */
	public PersonalizationSync(CodecheckApplication app, boolean sendBirthYear, boolean sendGender, boolean sendName, int birthYear, int gender, String name, String remoteConfigJson) {
		this.app = app;
		this.sendBirthYear = sendBirthYear;
		this.sendGender = sendGender;
		this.sendName = sendName;
		this.birthYear = birthYear;
		this.gender = gender;
		this.name = name;
		this.remoteConfigJson = remoteConfigJson;
	}

	// Walks the remote and the local personalization sections side by side, item by item.
	private void compareSections() {
		PersonalizationConfig localConfig = app.getSession().getPersonalizationConfig();
		if (localConfig == null) return;
		final String localJson = new Gson().toJson(localConfig);
		// Text equality stands in for config equality here, so any difference in field order or
		// whitespace from Gson's output counts as a change and goes on to the parse below.
		if (remoteConfigJson.equalsIgnoreCase(localJson)) {
			return;
		}
		PersonalizationConfig remoteConfig = (PersonalizationConfig) new Gson().fromJson(remoteConfigJson, PersonalizationConfig.class);
		List<PersonalizationSection> remoteSections = null;
		if (remoteConfig != null) {
			remoteSections = remoteConfig.getSections();
		}

		List<PersonalizationSection> localSections = localConfig.getSections();
		if (remoteSections == null) return;
		if (localSections == null) return;
		// Sections are paired by list position, not by identifier, and the loop stops at the
		// shorter list: with 4 remote and 3 local sections, only indices 0 to 2 are visited.
		for (int i = 0; i < remoteSections.size() && i < localSections.size(); i++) {
			PersonalizationSection remoteSection = remoteSections.get(i);
			PersonalizationSection localSection = localSections.get(i);

			List<PersonalizationItem> remoteItems = remoteSection.getItems();
			List<PersonalizationItem> localItems = localSection.getItems();
			if (remoteItems == null) continue;
			if (localItems == null) continue;
			final String id = remoteSection.getIdentifier();
			// The remote section's identifier picks the branch, matched without regard to case; a
			// section with any other identifier gets no item pass.
			if (id.equalsIgnoreCase("id_section_lifestyle")) {
				for (int j = 0; j < remoteItems.size() && j < localItems.size(); j++) {
					PersonalizationItem remoteItem = remoteItems.get(j);
					PersonalizationItem localItem = localItems.get(j);
					remoteItem.getCurrentValue();
					localItem.getCurrentValue();
				}
			} else if (id.equalsIgnoreCase("id_section_environ")) {
				for (int j = 0; j < remoteItems.size() && j < localItems.size(); j++) {
					PersonalizationItem remoteItem = remoteItems.get(j);
					PersonalizationItem localItem = localItems.get(j);
					remoteItem.getCurrentValue();
					localItem.getCurrentValue();
				}
			} else if (id.equalsIgnoreCase("id_section_health")) {
				for (int j = 0; j < remoteItems.size() && j < localItems.size(); j++) {
					PersonalizationItem remoteItem = remoteItems.get(j);
					PersonalizationItem localItem = localItems.get(j);
					remoteItem.getCurrentValue();
					localItem.getCurrentValue();
				}

			} else if (id.equalsIgnoreCase("id_section_nutrition")) {

				for (int j = 0; j < remoteItems.size() && j < localItems.size(); j++) {
					PersonalizationItem remoteItem = remoteItems.get(j);
					PersonalizationItem localItem = localItems.get(j);
					remoteItem.getCurrentValue();
					localItem.getCurrentValue();
				}
			}
		}
	}

	/**
	 * The dirty flag is set before the task is queued, so the save at the end of this method, on
	 * the calling thread, already includes it; the rest runs on AsyncTask's shared background
	 * executor.
	 */
	public void upload() {
		if (app.getSession() != null && SessionManager.getInstance().getCurrentSession() != null) {
			if (SessionManager.getInstance().getCurrentSession().getUser() != null) {
				SessionManager.getInstance().getCurrentSession().getUser().setDirty(true);
			}
		}
		AsyncTask.execute(new Runnable(){
			@Override
			public void run() {
				compareSections();
				CodecheckService newService = new CodecheckService(app.getSession());
				PersonalizationConfig config = app.getSession().getPersonalizationConfig();
				// Without a config or a section list the task ends here, so no warning flag
				// changes, neither save in the task runs and no profile fields are posted.
				if (config == null || config.getSections() == null) return;
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
				SharedPreferences.Editor editor = pref.edit();

				for (PersonalizationSection section : config.getSections()) {
					if (section.getItems() == null) continue;
					for (PersonalizationItem item : section.getItems()) {
						// An item counts as selected when its current value is above zero; a value
						// of 0 or below clears the matching warning.
						boolean selected = item.getCurrentValue().getValue() > 0;
						// Only these four item types change anything; each writes the same boolean
						// to the session and to its own preference key.
						if ("gluten".equals(item.getType())){
							app.getSession().setGlutenWarning(selected);
							editor.putBoolean("gluten_warning",selected);
						} else if ("lactose".equals(item.getType())) {
							app.getSession().setLactoseWarning(selected);
							editor.putBoolean("laktose_warning",selected);
						} else if ("vegan".equals(item.getType())) {
							app.getSession().setVeganWarning(selected);
							editor.putBoolean("vegan_warning",selected);
						} else if ("vegetarian".equals(item.getType())) {
							app.getSession().setVeggieWarning(selected);
							editor.putBoolean("veggie_warning",selected);
						}
					}
					// Every section with a non-null item list updates the session and preferences.
					editor.apply();
				}
				SessionManager.getInstance().save();

				// Update userPreferences
				try {
					JSONObject obj = new JSONObject();
					// Only fields whose send flag is set go into the payload: with only sendGender
					// true and gender 2, the object sent is {"gender":2}.
					if(sendBirthYear) {
						obj.put("birthYear", birthYear);
					}
					if(sendGender){
						obj.put("gender", gender);
					}
					if(sendName) {
						obj.put("name", name);
					}
					newService.updateUserPreferences(obj);
				} catch (Exception e) {
					Log.e("Codecheck", String.valueOf(e.getMessage()));
				}



			}
		});
		// Runs without waiting for the queued task, which does its own save later.
		SessionManager.getInstance().save();
	}
    /**
     * Runs the comparison on the caller's thread, without the other work upload() schedules.
     */
    static void compareSectionsOf(PersonalizationSync sync) {
        sync.compareSections();
    }
}
