/*
 * Shows alert and progress dialogs over BaseActivity.getCurrentActivity(). Every public call posts
 * its work to a Handler on the main looper, so callers may be on any thread and the calls run in
 * the order they were made. showProgress and hideProgress share the one static progress dialog,
 * which is only touched on the main thread. showError and showDialog build a dialog and hand it to
 * show, which wires up the buttons.
 */
package info.codecheck.android.ui.util;

import android.app.FragmentManager;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import info.codecheck.android.R;
import info.codecheck.android.model.ServiceException;
import info.codecheck.android.ui.BaseActivity;

/**
 * Dialogs over the current activity. Each call may come from any thread: the dialog is shown on
 * the main thread.
 */
public class DialogHelper {
    /**
     * Posts run in order, so a hideProgress called right after showProgress dismisses the spinner
     * that showProgress made.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static AlertDialog progress;

    /** The error's message (the no-internet text for code 100) with one button, which runs the listener. */
    public static void showError(final ServiceException e, final View.OnClickListener listener) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                BaseActivity activity = BaseActivity.getCurrentActivity();
                // Error code 100 shows the localised no-internet text in place of the server
                // message.
                String message = e.getErrorCode() == 100 ? activity.getString(R.string.no_internet) : e.getMessage();
                show(new AlertDialog.Builder(activity).setMessage(message).setCancelable(false),
                        new int[]{android.R.string.ok}, new View.OnClickListener[]{listener}, null);
            }
        });
    }

    /** A dialog with a title, a message and one button per text; a button runs its listener and closes the dialog. */
    public static void showDialog(FragmentManager fragmentManager, final int titleRes, final int messageRes,
                                  final int[] buttonRes, final View.OnClickListener[] listeners, final Typeface[] typefaces) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                show(new AlertDialog.Builder(BaseActivity.getCurrentActivity()).setTitle(titleRes).setMessage(messageRes).setCancelable(false),
                        buttonRes, listeners, typefaces);
            }
        });
    }

    /**
     * Takes at most three buttons, since which has three entries: index 0 is positive, 1 negative
     * and 2 neutral. listeners must be as long as buttonRes; typefaces may be null or hold nulls,
     * which keep the default font.
     */
    private static void show(AlertDialog.Builder builder, int[] buttonRes, View.OnClickListener[] listeners, Typeface[] typefaces) {
        int[] which = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        for (int i = 0; i < buttonRes.length; i++) {
            // The buttons get null listeners here and the real ones after show, because getButton
            // returns them only once the dialog is shown.
            if (i == 0) builder.setPositiveButton(buttonRes[i], null);
            else if (i == 1) builder.setNegativeButton(buttonRes[i], null);
            else builder.setNeutralButton(buttonRes[i], null);
        }
        final AlertDialog dialog = builder.show();
        for (int i = 0; i < buttonRes.length; i++) {
            final Button button = dialog.getButton(which[i]);
            final View.OnClickListener listener = listeners[i];
            if (typefaces != null && typefaces[i] != null) button.setTypeface(typefaces[i]);
            // Replacing the button's click listener bypasses the dialog's own handling, so this
            // listener dismisses the dialog first and then runs the caller's listener, which may
            // be null.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) listener.onClick(v);
                }
            });
        }
    }

    /** A spinner over the current activity until hideProgress. */
    public static void showProgress(FragmentManager fragmentManager) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                BaseActivity activity = BaseActivity.getCurrentActivity();
                // Only one spinner is kept: a second showProgress closes the first before
                // replacing it.
                if (progress != null) progress.dismiss();
                progress = new AlertDialog.Builder(activity).setView(new ProgressBar(activity)).setCancelable(false).show();
            }
        });
    }

    public static void hideProgress() {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // Clearing the field makes a second hideProgress do nothing.
                if (progress != null) {
                    progress.dismiss();
                    progress = null;
                }
            }
        });
    }
}
