package info.codecheck.android.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.codecheck.android.R;

/**
 * Shows related news; the models come from the fragment arguments under "model".
 */
public class RelatedNewsFragment extends BaseFragment {
	private LayoutInflater inflater;
	private LinearLayout listContainer;
	private Object [] models;

	public static RelatedNewsFragment newInstance(Object [] models) {
		RelatedNewsFragment fragment = new RelatedNewsFragment();

		Bundle args = new Bundle();
		// The array's elements must be Serializable for the arguments to survive save and restore.
		args.putSerializable("model", models);
		fragment.setArguments(args);

		return fragment;
	}

	public RelatedNewsFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initFromActivity();
		this.inflater = inflater;
		//Getting Array of News Models to display
		models = (Object[]) getModel();
		View result = inflater.inflate(R.layout.fragment_news_related_list, container, false);

		listContainer = (LinearLayout) result.findViewById(R.id.list_container);
		TextView textViewTitle = (TextView) result.findViewById(R.id.text_view_title);
		String titleString = activity.getResources().getString(R.string.title_news_related_news);
		textViewTitle.setText(titleString);

		return result;
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		//recycle image memory held by the list
		evictImagesIn(listContainer);
		// Views are removed after their images are evicted, so the container stays empty until it
		// is filled again.
		listContainer.removeAllViews();
		super.onStop();
	}
}
