package info.codecheck.android.ui;

/** Told when the user asks a list whose loading failed to load again. */
public interface RetryListener {
    void onRetry();
}
