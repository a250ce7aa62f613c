package info.codecheck.android.ui.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import app.PreImeListener;

/**
 * EditText that passes key events in onKeyPreIme on to the default handling, so the IME and the
 * later key handling receive them.
 */
public class AwareEditText extends EditText
{
	public AwareEditText(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
	}

	public AwareEditText(Context ctx, AttributeSet attrs, int defStyleAttr)
	{
		super(ctx, attrs, defStyleAttr);
	}

	// passes key events on to the default pre-IME handling
	@Override
	public boolean onKeyPreIme(final int keyCode, final KeyEvent event) { return super.onKeyPreIme(keyCode, event); }

	public void setPreImeListener(PreImeListener listener) {}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		return super.onCreateInputConnection(outAttrs);
	}
}
