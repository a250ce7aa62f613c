/*
 * Base for the app's fragments that binds each fragment to its host activity and application,
 * reads its serialized "model" argument and tracks whether it is resumed. Subclasses call
 * initFromActivity after attach, may register local-broadcast receivers whose hooks they override,
 * and own one Rx subscription. Receivers are unregistered in onDestroy and the subscription is
 * ended in onDestroyView. Image helpers load model images and clear Fresco views.
 */
package info.codecheck.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.picasso.Picasso;

import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;
import info.codecheck.android.model.NewsItem;
import info.codecheck.android.model.ObjectWithImage;
import rx.Subscription;
import app.util2.UrlEncoder;

/**
 * Base fragment with helper methods.
 * 
 */
public class BaseFragment extends Fragment {

	private static final String TAG = BaseActivity.class.getSimpleName();

	/** Application instance. */
	protected CodecheckApplication application;
	/** Host activity. */
	protected BaseActivity activity;

	/**
	 * Set by subclasses; onDestroyView unsubscribes it but leaves the field set, while
	 * cancelSubscription also nulls it so a second call does nothing.
	 */
	protected Subscription subscription;

	/**
	 * Every receiver added by the register methods; onDestroy unregisters each one and empties the
	 * list.
	 */
	private final List<BroadcastReceiver> registeredReceivers = new ArrayList<>();

	public BaseFragment() {
	}

	
	
	// General helper methods //

	protected Object getModel() {
		// Throws when the fragment has no arguments or no serializable "model" entry, so callers
		// always get a non-null object.
		if( getArguments() == null || getArguments().getSerializable("model") == null ) {
			throw new RuntimeException("Invalid model object!");
		}
		return getArguments().getSerializable("model");
	}


	protected void initFromActivity() {
		// Init stuff from host activity
		this.activity = (BaseActivity) getActivity();
		// Both casts throw ClassCastException unless the host is a BaseActivity and its
		// application a CodecheckApplication; before attach getActivity() is null and this line
		// fails.
		this.application = (CodecheckApplication) activity.getApplication();
	}
	
	
	protected void registerAdProviderReceiver() {
		BroadcastReceiver adProviderChangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onAdProviderChanged();
			}
		};
		// Each call registers a new receiver, so calling it twice runs onAdProviderChanged twice
		// per "ad_provider_changed" broadcast.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(adProviderChangedReceiver,
				new IntentFilter("ad_provider_changed"));
		registeredReceivers.add(adProviderChangedReceiver);
	}
	
	
	@Override
	public void onDestroyView() {
		if( subscription != null ) {
			subscription.unsubscribe();
		}
		super.onDestroyView();
	}


	@Override
	public void onDestroy() {
		for( BroadcastReceiver receiver : registeredReceivers ) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		}
		registeredReceivers.clear();
		super.onDestroy();
	}
	
	
	@Override
	public void onPause() {
		// Cleared before super.onPause so isFragmentResumed is false for the whole pause, while
		// onResume sets it only after super.onResume has finished.
		resumed = false;
		super.onPause();
	}


	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
	}


	@Override
	public void onStop() {
		super.onStop();
	}


	protected void registerServerChangeReceiver() {
		BroadcastReceiver changeServerReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onServerChanged();
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(changeServerReceiver,
				new IntentFilter("change_server"));
		registeredReceivers.add(changeServerReceiver);
	}

	
	public boolean isFragmentResumed() {
		return resumed;
	}
	
	protected void onAdProviderChanged() {}
	protected void onServerChanged() {}
	
	private boolean resumed;

	
	// Image helper // 

	
	/**
	 * Clears the images shown in the R.id.image_view views of the given container's
	 * children and evicts them from the Fresco memory cache.
	 */
	protected void evictImagesIn(ViewGroup containerView ) {
		// Evict view from memory.
		int s = containerView.getChildCount();
		for( int i = 0; i < s; i++ ) {
			// Looks for R.id.image_view inside each direct child; children without one give null,
			// which the instanceof check skips.
			View view = containerView.getChildAt(i).findViewById(R.id.image_view);
			if( view instanceof SimpleDraweeView ) {
				// The tag must be a Uri or null, otherwise this cast throws.
				Uri uri = (Uri) view.getTag();
				((SimpleDraweeView) view).setImageURI((String)null);
				if( uri != null ) {
					Fresco.getImagePipeline().evictFromMemoryCache(uri);
				}
			}
		}
	}
	

	protected void cancelSubscription() {
		if( subscription != null ) {
			subscription.unsubscribe();
			subscription = null;
		}
	}

	
	/**
	 * Display the image referenced by the given model object at the specified image
	 * view, using its image id or, if there is none, its image url.
	 * Returns the image URI, or null if neither id nor url is set.
	 */
	protected Uri loadImage( ObjectWithImage image, int imageWidth, ImageView imageView ) {
		// Find out image URL
		String imageUrl = null;

		// An image id takes precedence over imageUrl; news items use the session's news image URL
		// and all others the general image URL, both sized by imageWidth.
		if( image.imageId != 0 ) {
			if( image instanceof NewsItem ) {
				imageUrl = application.getSession().getNewsImageUrl(image.imageId,
						imageWidth);
				Picasso.get()
						.load(imageUrl)
						.fit()
						.into((ImageView) imageView);
			} else {
				imageUrl = application.getSession().getImageUrl(image.imageId,
						imageWidth);
				Picasso.get()
						.load(imageUrl)
						.fit()
						.into((ImageView) imageView);
			}
		} else if( image.imageUrl != null ) {
			imageUrl = UrlEncoder.encode(image.imageUrl);
		}

		Uri imageUri = null;
		// When neither id nor url is set, the view keeps whatever it showed and null is returned.
		if( imageUrl != null ) {
			imageUri = Uri.parse(imageUrl);
			imageView.setImageURI(imageUri);
		}

		return imageUri;
	}


	
	
	}
