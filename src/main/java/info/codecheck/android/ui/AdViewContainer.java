package info.codecheck.android.ui;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view a loaded ad of the older ad system is shown in; screens place it in their ad slots.
 */
public class AdViewContainer extends FrameLayout {

	public AdViewContainer(Context context) {
		super(context);
	}
}
