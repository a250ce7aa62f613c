package info.codecheck.android.ui.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import app.PreImeListener;

/**
 * EditText that consumes every key event in onKeyPreIme, so neither the IME nor the later key
 * handling ever receives one.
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

	// consumes every key event before the IME sees it
	@Override
	public boolean onKeyPreIme(final int keyCode, final KeyEvent event) { return true; }

	public void setPreImeListener(PreImeListener listener) {}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		return super.onCreateInputConnection(outAttrs);
	}
}
