package info.codecheck.android.ui;

/**
 * Receives the outcome of an operation that finishes later, e.g. a profile sync.
 */
public interface BooleanCallback {
    void onResult(boolean success);
}
