/*
 * A dialog that explains how to take the photo the camera screen asks for. newInstance puts the
 * variant's int value in the arguments and onCreateDialog reads it back, so the choice is kept
 * when the fragment is recreated.
 */
package info.codecheck.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import info.codecheck.android.R;

/**
 * How to take the photo the camera screen asks for: the ingredients list or the product's front.
 */
public class HelpDialogFragment extends DialogFragment {

	public static HelpDialogFragment newInstance(ProductPhotoActivity.Variant variant) {
		HelpDialogFragment f = new HelpDialogFragment();
		Bundle args = new Bundle();
		args.putInt("variant", variant.value());
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Any variant other than FrontPhoto gets the ingredients title and help text.
		boolean front = ProductPhotoActivity.Variant.fromValue(getArguments().getInt("variant")) == ProductPhotoActivity.Variant.FrontPhoto;
		return new AlertDialog.Builder(getActivity())
				.setTitle(front ? R.string.product_photo_title_front_photo : R.string.product_photo_title_ingredients_photo)
				.setMessage(front ? R.string.product_photo_help_front : R.string.product_photo_help_ingredients)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
