/*
 * Shows a horizontal row of alternative-product tiles taken from the AlternativeProducts model. On
 * a start before any completed load, loadProducts subscribes to an observable that emits each
 * product, fetching missing details from CodecheckService on an io thread; the main-thread
 * observer records each product in loadedProducts and adds its tile. onStop evicts images and
 * removes the tiles, and once dataLoaded is set, later starts rebuild them from loadedProducts
 * instead of loading again. Tapping a tile opens ProductActivity and logs an event chosen by the
 * launch source argument, while a scroll listener hides the right-edge overlay near the end of the
 * row.
 */
package info.codecheck.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import info.codecheck.android.R;
import info.codecheck.android.model.AlternativeProducts;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.Product;
import info.codecheck.android.model.ServiceException;
import info.codecheck.android.ui.product.ProductActivity;
import info.codecheck.android.view.DonutView;
import info.codecheck.android.view.ObservableHorizontalScrollView;
import app.ui.RatingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Horizontal strip of alternative product tiles. Products load once per instance, and later starts
 * rebuild the tiles from the products emitted by that load.
 */
public class ProductSliderFragment extends BaseFragment {
	private AlternativeProducts products;
	private LayoutInflater inflater;
	private LinearLayout productContainer;
	/**
	 * Set only by a completed load; a load that ends in an error leaves it false, so the next
	 * onStart loads again.
	 */
	private boolean dataLoaded;
	/**
	 * Products emitted by the latest load in arrival order; onStart rebuilds tiles from this list
	 * instead of reloading.
	 */
	private final List<Product> loadedProducts = new ArrayList<Product>();

	private Observable createProductObservable() {
		return Observable.create(new Observable.OnSubscribe() {
			@Override
			public void call(Object o) {
				Subscriber e = (Subscriber) o;
				CodecheckService service = new CodecheckService(application.getSession());
				for (Product prod : products.productList) {
					// Products that already carry the requested details are emitted as they are,
					// without a service call.
					if (prod.hasDetails(16777216L)) {
						e.onNext(prod);
					} else {
						// products without the requested details are fetched from the service
						try {
							Product p=service.fetchProduct(prod, 16777216L);
							// The fetched product is only emitted. productList keeps the original
							// entry, and onStart rebuilds tiles from the emitted products.
							e.onNext(p);
						} catch (ServiceException serviceException) {
							// Error code 4102 skips just this product and the loop continues; any
							// other code is rethrown, which leaves the loop before onCompleted, so
							// dataLoaded stays false while tiles already added remain.
							if (serviceException.getErrorCode() != 4102) {
								throw serviceException;
							}
						}
					}
				}
				e.onCompleted();
			}
		});
	}

	private Observer createProductObserver() {
		return new Observer() {

			@Override
			public void onCompleted() {
				cancelSubscription();
				dataLoaded = true;
			}

			@Override
			public void onError(Throwable t) {
				cancelSubscription();
				Log.w("ProductSliderFragment", "loading failed", t);
			}

			@Override
			public void onNext(Object o) {
				Product product = (Product) o;
				// Recording before adding the tile keeps loadedProducts and the visible tiles in
				// the same order.
				loadedProducts.add(product);
				addProductTile(product);
			}
		};
	}


	/**
	 * Returns the "source_data" map stored by newInstance, or null when the fragment has no
	 * arguments.
	 */
	private HashMap readSourceData(){
		if(getArguments()!=null) {
			return (HashMap) getArguments().getSerializable("source_data");
		}
		else
		return null;
	}
	/**
	 * Returns the text between the first and second slash, or up to the end when there is no
	 * second slash: "food/dairy/milk" gives "dairy", "/food" gives "food", and a value without any
	 * slash comes back unchanged.
	 */
	private String extractPathSegment(String url) {
		if (url == null)
			return null;
		int pathstart = url.indexOf("/");
		if (pathstart == -1)
			return url;
		pathstart += 1;
		int pathend = url.indexOf("/", pathstart);
		if (pathend == -1)
			pathend = url.length();
		return url.substring(pathstart, pathend);
	}
	/**
	 * Defaults to PRODUCT when there are no arguments or no "launch_source" entry.
	 */
	private LaunchSource readLaunchSource(){
		if(getArguments()!=null && getArguments().get("launch_source")!=null) {
			return (LaunchSource)getArguments().get("launch_source");
		}
		else {
			return LaunchSource.PRODUCT;
		}
	}

	private void loadProducts() {
		// Cleared first so a retry after a failed load does not append the earlier products a
		// second time.
		loadedProducts.clear();
		Observable observable = createProductObservable();
		Observer observer = createProductObserver();
		subscription = observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
	}


	/**
	 * Stores the model, the source map and the launch source in the arguments; the last two are
	 * read back by readSourceData and readLaunchSource.
	 */
	public static ProductSliderFragment newInstance(AlternativeProducts alternativeProducts,HashMap sourceData,LaunchSource launchSource) {
		ProductSliderFragment frag = new ProductSliderFragment();
		Bundle args = new Bundle();
		args.putSerializable("model", alternativeProducts);
		args.putSerializable("source_data", sourceData);
		args.putSerializable("launch_source", launchSource);
		frag.setArguments(args);
		return frag;
	}

	private void clearProductViews() {
		productContainer.removeAllViews();
	}

	void addProductTile(Product product) {
		View tile = inflater.inflate(R.layout.product_tile, productContainer, false);
		TextView name = (TextView) tile.findViewById(R.id.product_name);
		name.setText(product.name);
		TextView subtitle = (TextView) tile.findViewById(R.id.product_subtitle);
		subtitle.setText(product.subtitle == null ? "" : product.subtitle);

		SimpleDraweeView imageView = (SimpleDraweeView) tile.findViewById(R.id.product_image);
		// Subscription users and an overloaded server get a fixed resource image URI instead of a
		// network image; otherwise the result of loadImage is kept as the view's tag.
		if (application.isSubscriptionUser()||application.isServerOverloaded()) {
			imageView.setImageURI(Uri.parse("res:///2131231462"));
		} else {
			imageView.setTag(loadImage(product, 1, imageView));
		}

		DonutView donutView = (DonutView) tile.findViewById(R.id.product_donut);
		donutView.setValue(RatingUtils.getDonut(product.badge));

		ImageView glutenIcon = (ImageView) tile.findViewById(R.id.allergy_icon);
		// The warning icon reflects the highest of the four scores, with missing keys counted as
		// 0: gluten 2 and vegan 5 give the icon for 5. Without any of the keys, the icon is left
		// as the layout sets it.
		if (product.badge != null&&( product.badge.hasKey("glutenScore")||product.badge.hasKey("lactoseScore")||product.badge.hasKey("veganScore")||product.badge.hasKey("veggieScore"))){
			int diabeticScore=product.badge.optInt("glutenScore",0);
			int lactoseScore=product.badge.optInt("lactoseScore", 0);
			int veganScore=product.badge.optInt("veganScore",0);
			int veggieScore=product.badge.optInt("veggieScore",0);
			int maxVal=Math.max(veggieScore, veganScore);
			maxVal=Math.max(maxVal,lactoseScore);
			maxVal=Math.max(maxVal,diabeticScore);

			glutenIcon.setImageResource(RatingUtils.getWarningIcon(maxVal));
		}
		productContainer.addView(tile);
		tile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), ProductActivity.class);
				i.putExtra("product", product);
				// A kindId of 0 is treated as absent and is not passed to ProductActivity.
				if(products.kindId !=0){
					i.putExtra("alternativeKindId", products.kindId);
				}
				startActivity(i);

				String ean = String.valueOf(product.ean)+"_"+String.valueOf(product.id);

				HashMap sourceData=readSourceData();

				// PRODUCT and NEWS launches log different event names, with NEWS also adding the
				// category id; a NEWSDETAIL launch logs nothing.
				if(readLaunchSource().equals(LaunchSource.PRODUCT)){
					HashMap connectionMap= application.getConnectionParams();
					connectionMap.put("product_ean",String.valueOf(product.ean));
					connectionMap.put("product_id",String.valueOf(product.id));
					connectionMap.put("category_name", String.valueOf(product.categoryName));
					// category_main is extractPathSegment of rootCatName, or an empty string when
					// rootCatName is null.
					connectionMap.put("category_main",extractPathSegment(product.rootCatName)!=null? extractPathSegment(product.rootCatName):"");
					application.logEventWithMapAndConnection("prod_alternative_view", connectionMap);
				}
				else if(readLaunchSource().equals(LaunchSource.NEWS)){
					HashMap connectionMap= application.getConnectionParams();
					connectionMap.put("product_ean",String.valueOf(product.ean));
					connectionMap.put("product_id",String.valueOf(product.id));
					connectionMap.put("category_name", String.valueOf(product.categoryName));
					connectionMap.put("category_main",extractPathSegment(product.rootCatName)!=null? extractPathSegment(product.rootCatName):"");
					connectionMap.put("category_id",String.valueOf(product.categoryId));
					application.logEventWithMapAndConnection("news_article_prod", connectionMap);
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.initFromActivity();

		this.inflater = inflater;
		products = (AlternativeProducts) getModel();
		View view = inflater.inflate(R.layout.fragment_product_slider, container, false);
		productContainer = (LinearLayout) view.findViewById(R.id.product_list);
		TextView itemTitle = (TextView) view.findViewById(R.id.text_view_title);

		// A null kindText hides the title.
		if (products.kindText == null) {
			itemTitle.setVisibility(View.GONE);
		} else {
			itemTitle.setText(products.kindText);
		}
		final View overlayRight = (View) view.findViewById(R.id.product_overlay_right);

		List list=products.productList;
		// With fewer than three products the overlay starts hidden; a null list leaves it as the
		// layout sets it.
		if(list!=null && list.size()<3){
			overlayRight.setVisibility(View.GONE);
		}

		final ObservableHorizontalScrollView scrollView = (ObservableHorizontalScrollView) view.findViewById(R.id.product_scrollview);
		scrollView.setScrollViewListener(new ObservableHorizontalScrollView.ScrollViewListener() {

			@Override
			public void onScrolled(int l, int t, int oldl, int oldt) {
				// Positions are converted to dp before comparing: at density 2 with a 600px
				// viewport and a 1040px row, l=400 gives 500, which is not above 520-20=500, so
				// the overlay shows; l=420 gives 510 and hides it.
				int childWidth = 0;
				DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
				childWidth = scrollView.getChildAt(0).getWidth();
				// hide the right overlay once the scroll position is within 20dp of the end
				if ((int)((l+scrollView.getWidth())/metrics.density) > (int)(childWidth/metrics.density)-20) {
					if (overlayRight.getVisibility() != View.GONE) {
						overlayRight.setVisibility(View.GONE);
					}
				} else {
					if (overlayRight.getVisibility() != View.VISIBLE) {
						overlayRight.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		return view;
	}



	@Override
	public void onStart() {
		super.onStart();
		// Until a load completes, each start subscribes again; after that, the tiles removed in
		// onStop are rebuilt from loadedProducts without a service call.
		if (!dataLoaded) {
			loadProducts();
		} else {
			for (Product prod: loadedProducts) {
				addProductTile(prod);
			}
		}
	}

	@Override
	public void onStop() {
		// Runs while the tiles are still in the container, before they are removed; onStart
		// creates them again.
		evictImagesIn(productContainer);
		clearProductViews();
		super.onStop();
	}

	public enum LaunchSource{
		NEWS,PRODUCT,NEWSDETAIL
	}
}
