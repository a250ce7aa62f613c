/*
 * Lets the user toggle the filters of one FilterGroup for a category and returns the chosen
 * settings to the caller. The intent supplies the group, the category and the current settings as
 * a JSON array, which CategoryFilters turns into the settings map that FilterListAdapter shows as
 * selected. Each selection edits that map and calls refreshSaveButton, which debounces a
 * background fetchCategoryProducts request and writes its filteredProductCount onto the save
 * button. closeWithResult reports RESULT_OK or RESULT_CANCELED, then drops any pending count fetch
 * and subscription before finishing.
 */
package info.codecheck.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util2.CategoryFilters;
import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import info.codecheck.android.R;
import info.codecheck.android.json.JSONArray;
import info.codecheck.android.model.Category;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.Filter;
import info.codecheck.android.model.FilterGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SubfiltersActivity extends BaseActivity implements FilterListener {
	private TextView saveButton;
	private Category category;
	/**
	 * Maps a group name to a String[] of chosen filter names for MultiValue groups, and a filter
	 * name to "on" for OnOff groups.
	 */
	private Map settings;
	private FilterGroup filterGroup;
	/**
	 * Non-null from when a count fetch is scheduled until it starts, which is how
	 * refreshSaveButton tells a first change from a later one.
	 */
	private Runnable pendingRunnable;
	private Handler handler;
	private Subscription subscription;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subfilters);

		RecyclerView rv = ((RecyclerView)findViewById(R.id.filters_container).findViewById(R.id.filters_list));
		rv.setLayoutManager(new LinearLayoutManager(this));

		saveButton = (TextView) findViewById(R.id.btn_save);
		filterGroup = (FilterGroup)getIntent().getSerializableExtra("group");
		category = (Category) getIntent().getSerializableExtra("category");
		settings = CategoryFilters.fromJson(
				(JSONArray)getIntent().getSerializableExtra("settings")
		);

		FilterListAdapter adapter = new FilterListAdapter(this, filterGroup, this);
		adapter.setSelectedValues(settings);
		rv.setAdapter(adapter);

		refreshSaveButton();
	}

	@Override
	public void onFilterReset() {
		closeWithResult(false);
	}

	@Override
	public void onFilterDismissed() {
		closeWithResult(true);
	}

	@Override
	public void onFilterSelected(Filter filter) {
		String type = filterGroup.groupType;
	    // Example: with ["a","b"] stored under the group name, selecting "b" stores ["a"] and
	    // selecting "c" stores ["a","b","c"]. An emptied array stays in the map.
	    if (type.equals("MultiValue")) {
			List<String> filters;
			if (settings.containsKey(filterGroup.groupName)) {
				String[] filts = (String[])settings.get(filterGroup.groupName);
				filters = new ArrayList<String>(Arrays.asList(filts));
			} else {
				filters = new ArrayList<String>();
			}
			if (filters.contains(filter.name)) {
				filters.remove(filter.name);
			} else {
				filters.add(filter.name);
			}
			settings.put(filterGroup.groupName, filters.toArray(new String[filters.size()]));
	    } else if (type.equals("OnOff")) {
			String key = filter.name;
			// OnOff filters toggle by key presence alone; the "on" value is only a marker here.
			if (settings.containsKey(key)) {
				settings.remove(key);
			} else {
				settings.put(key, "on");
			}
		}

		refreshSaveButton();
	}

    @Override
    public void onBackPressed() {
		closeWithResult(false);
    }

	protected void closeWithResult(boolean hasFilters) {
		if (hasFilters) {
			Intent result = new Intent();
			result.putExtra("group", filterGroup);
			// MultiValue groups return just their String[], which is omitted if the group key is
			// absent. Other groups return the whole map as JSON.
			if (filterGroup.groupType.equals("MultiValue")) {
				if (settings.containsKey(filterGroup.groupName)) {
					result.putExtra(
							"settings",
							(String[])settings.get(filterGroup.groupName)
					);
				}
			} else {
				result.putExtra("settings", CategoryFilters.toJson(settings));
			}
			setResult(RESULT_OK, result);
		} else {
			setResult(RESULT_CANCELED);
		}
		// Dropping the queued runnable and the subscription before finish keeps a count fetch from
		// starting or updating the button after the activity closes.
		if(handler!=null && pendingRunnable!=null) {
			handler.removeCallbacks(pendingRunnable);
		}
		pendingRunnable = null;
		clearSubscription();
		finish();
		overridePendingTransition(0, R.anim.subfilters_fade_out);
	}


	protected void clearSubscription() {
		if(subscription!=null) {
			subscription.unsubscribe();
			subscription = null;
		}
	}

	protected void fetchFilteredCount() {
		subscription =
			createCountObservable(settings)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(createCountSubscriber());
	}

	/**
	 * Debounce: the first change schedules a count fetch after 400 ms. Each later change, while
	 * that fetch is pending, pushes it back to 250 ms from now.
	 */
	protected void refreshSaveButton() {
		saveButton.setText(R.string.filters_save);
		if(pendingRunnable!=null) {
			restartCountUpdate(250);
			return;
		}

		if(handler==null) {
			handler = new Handler(getMainLooper()) ;
		}
		// debounce: wait until a running request is done before fetching the count
		pendingRunnable = new Runnable() {
			@Override public void run() {
				// While a request is still running, the runnable reposts itself after 150 ms
				// rather than starting an overlapping one. pendingRunnable stays set, so further
				// changes keep pushing it back. Example: a change at 0 ms schedules the fetch for
				// 400 ms, and a change at 300 ms moves it to 550 ms.
				if(subscription!=null) {
					restartCountUpdate(150);
				} else {
					pendingRunnable = null;
					fetchFilteredCount();
				}
			}
		};
		handler.postDelayed(pendingRunnable,400);

	}

	private Observable createCountObservable(final Map settings) {
		return  Observable.create(new Observable.OnSubscribe<Category>() {
			@Override public void call(Subscriber<? super Category> categoryEmitter) {
				// Runs on an io thread through subscribeOn. Only the category id is copied into
				// the request, and the current settings are sent as JSON.
				CodecheckService codecheckService =
						new CodecheckService(codecheckApp.getSession());

				Category categoryPage = new Category();
				categoryPage.id = category.id;
				Category ccat =
					codecheckService.fetchCategoryProducts(
						categoryPage,
						4,
						0,
						10,
						CategoryFilters.toJson(settings)
					);
				categoryEmitter.onNext(ccat);
				categoryEmitter.onCompleted();
			}
		});
	}

	private Observer createCountSubscriber() {
		return new Observer<Category>() {
			@Override public void onCompleted() {
				// Both completion and error clear the subscription, which lets a waiting runnable
				// go ahead.
				clearSubscription();
			}
			@Override public void onError(Throwable e) {
				clearSubscription();
			}
			@Override public void onNext(Category category) {
				setSaveCountText(category.filteredProductCount);
			}
		};
	}


	private void restartCountUpdate(int delay) {
		// Removing before posting keeps a single queued copy. handler is non-null here because
		// pendingRunnable is only set after the handler is created.
		handler.removeCallbacks(pendingRunnable);
		handler.postDelayed(pendingRunnable, delay);
	}

	private void setSaveCountText(int count) {
		String r;
		// Counts of 1000 or more use a fixed string. Smaller counts choose the plural form by
		// count and are also formatted into it, so 1 and 250 fall into different English plural
		// categories.
		if(count>=1000) {
			r =
				getResources().getString(
					R.string.filters_save_1000_plus
				);
		} else {
			r =
				getResources().getQuantityString(
					R.plurals.filters_save_with_count,
					count,
					count
				);
		}
		saveButton.setText(r);
	}
}
