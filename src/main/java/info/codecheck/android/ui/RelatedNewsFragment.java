/*
 * Shows a list of related news articles as rows in a LinearLayout. newInstance stores the article
 * array in the arguments under "model", and onCreateView reads the models through getModel and
 * inflates the container. Rows are built on every onStart and removed on every onStop, so each
 * start rebuilds them without duplicates. A tap on a row opens NewsActivity for that article.
 */
package info.codecheck.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.codecheck.android.R;
import info.codecheck.android.model.NewsItem;
import info.codecheck.android.ui.article.NewsActivity;

public class RelatedNewsFragment extends BaseFragment {
	private LayoutInflater inflater;
	private LinearLayout listContainer;
	private Object [] models;

	/**
	 * The array is stored as a Serializable under the key "model".
	 */
	public static RelatedNewsFragment newInstance(Object [] models) {
		RelatedNewsFragment fragment = new RelatedNewsFragment();

		Bundle args = new Bundle();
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
		// Runs before the layout is built and before the inherited activity field is read below.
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
		// One row per related article; onStop empties the list again.
		for (Object model : models) {
			// Each element must be a NewsItem; any other type throws ClassCastException here.
			final NewsItem news = (NewsItem) model;
			View row = inflater.inflate(R.layout.item_news_related, listContainer, false);
			((TextView) row.findViewById(R.id.related_headline)).setText(news.headline);
			((TextView) row.findViewById(R.id.related_title)).setText(news.title);
			ImageView image = (ImageView) row.findViewById(R.id.image_view);
			// The value returned by loadImage is kept on the image view as its tag.
			image.setTag(loadImage(news, 1, image));
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), NewsActivity.class);
					// The article is passed whole under "news-item" for NewsActivity to read.
					intent.putExtra("news-item", news);
					startActivity(intent);
				}
			});
			listContainer.addView(row);
		}
	}

	@Override
	public void onStop() {
		//recycle image memory held by the list
		evictImagesIn(listContainer);
		// The container is emptied only after evictImagesIn has seen the rows. Removing them keeps
		// the next onStart from adding a second copy of each row.
		listContainer.removeAllViews();
		super.onStop();
	}
}
