/*
 * Loads a product passed in the launching intent and hands it to showProduct, which subclasses
 * override to draw it. onStart decides whether the intent's product can be shown as it is or must
 * be fetched. loadProduct fetches it through CodecheckService on an io thread and delivers it on
 * the main thread to the observer from createDetailSubscriber, which swaps the loading view for
 * the view flipper. The running fetch is kept in subscription so that a new load, completion,
 * error or onDestroy can cancel it. Both the fetch and the details check read loadFlags, so
 * subclasses set it before onStart runs.
 */
package info.codecheck.android.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import info.codecheck.android.R;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.Product;
import info.codecheck.android.model.ServiceException;

import java.util.Date;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

public class ProductCommonActivity extends BaseActivityEx2 {
	protected Product currentProduct;
	protected long loadFlags = 1L;
	/**
	 * Null until details matching loadFlags are known to be present; reset to the current time
	 * whenever a fetched product arrives.
	 */
	private Date loadTime;
	private Subscription subscription;
	/**
	 * Copied from the intent's product and written onto every fetched product, because the fetched
	 * object replaces the one that carried the flag.
	 */
	private boolean productEditable;
	protected Resources resources;

	private RelativeLayout loadingView = null;
	protected ViewFlipper viewSwitcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		currentProduct = (Product) intent.getSerializableExtra("product");
		if (currentProduct != null) productEditable = currentProduct.productEditable;
		resources = getResources();
	}

	@Override
	protected void onStart() {
		super.onStart();
		toggleFullscreenWebView(true);

		if (currentProduct == null) return;

		// A product that arrived with the needed details counts as loaded now, so it is not
		// fetched unless it is reported as recently checked.
		if (loadTime == null && currentProduct.hasDetails(loadFlags)) {
			loadTime = new Date();
		}
		// Example: the intent's product has details and isRecentlyChecked is true, so details is
		// cleared to 0 and loadProduct runs; if it is false, showProduct gets the intent's product
		// directly.
		boolean forceReload = (loadTime != null &&
				codecheckApp.isRecentlyChecked(currentProduct.id, loadTime));

		// reset the product's detail loading flags so that it is loaded again
		if (forceReload) {
			currentProduct.details = 0;
		}

		if (loadTime == null || forceReload) {
			loadProduct();
		} else if (currentProduct.hasDetails(loadFlags)) {
			showProduct(currentProduct);
		}
	}

	@Override
	protected void onDestroy() {
		unsubscribeLoad();
		super.onDestroy();
	}

	private boolean isProductEditable() {
		return productEditable;
	}

	protected void showProduct(Product product) {}

	protected Observable createDetailObservable(final Product product) {
		return Observable.create(new Observable.OnSubscribe() {
			// fetchProduct runs synchronously on whichever thread subscribes; loadProduct moves
			// that thread to Schedulers.io.
			public void emit(Subscriber sub) {
				Product result =
						new CodecheckService(codecheckApp.getSession())
						.fetchProduct(product, loadFlags);
				sub.onNext(result);
				sub.onCompleted();
			}

			@Override
			public void call(Object sub) {
				emit((Subscriber) sub);
			}
		});
	}

	private RelativeLayout getLoadingView() {
		return loadingView;
	}

	private void setLoadTime(Date loadTime) {
		this.loadTime = loadTime;
	}

	protected Observer createDetailSubscriber() {
		return new Observer() {
			@Override
			public void onNext(Object product) {
				handleProduct((Product) product);
			}

			public void handleProduct(Product product) {
				codecheckApp.setServerOverloaded(false);

				// Carries the editable flag over from the intent, since the fetched product is the
				// one shown and kept.
				product.productEditable = isProductEditable();
				setLoadTime(new Date());
				ProductCommonActivity.this.showProduct(product);
				viewSwitcher.setVisibility(View.VISIBLE);
				if(getLoadingView() != null) {
					getLoadingView().setVisibility(View.GONE);
				}
			}

			@Override
			public void onCompleted() {
				unsubscribeLoad();
			}

			@Override
			public void onError(Throwable e) {
				// 503 only marks the server as overloaded and leaves the loading view in place;
				// 100 reveals the content; any other error just ends the subscription.
				if (e instanceof ServiceException) {
					switch(((ServiceException)e).getErrorCode()) {
						case 503:
							codecheckApp.setServerOverloaded(true);
							break;
						case 100:
							codecheckApp.setServerOverloaded(false);
							viewSwitcher.setVisibility(View.VISIBLE);
							if(getLoadingView() != null) {
								getLoadingView().setVisibility(View.GONE);
							}
					}
				}
				unsubscribeLoad();
			}
		};
	}

	@Override
	protected void setupCommonElements() {
		super.setupCommonElements();

		viewSwitcher = findViewById(R.id.view_switcher);

		View reloadView = findViewById(R.id.reload_view);
		reloadView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadProduct();
			}
		});
	}

	protected void loadProduct() {
		// Cancels an earlier fetch so that only one result reaches the observer.
		unsubscribeLoad();
		if(loadingView == null) {
			loadingView = findViewById(R.id.view_loading);
		}
		if(loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
		}

		// Flips away from the reload container so that the content page is the one shown when the
		// flipper becomes visible again.
		if (viewSwitcher.getCurrentView().getId() == R.id.reload_container) {
			viewSwitcher.showNext();
		}

		viewSwitcher.setVisibility(View.GONE);

		// Observing on the main thread lets the observer change views directly.
		Observable observable=
				createDetailObservable(currentProduct)
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread());
		subscription = observable.subscribe(createDetailSubscriber());
	}

	/** The product's ratings follow the user's profile: loads them again for the current one. */
	protected void updatePersonalizedContent() {
		loadProduct();
	}

	/**
	 * Clears the field so that later calls, from onCompleted, onError or onDestroy, do nothing
	 * further.
	 */
	protected void unsubscribeLoad() {
		if (subscription != null) {
			subscription.unsubscribe();
			subscription = null;
		}
	}
}
