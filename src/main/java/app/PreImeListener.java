package app;

/**
 * A listener for key events before the input method sees them (AwareEditText.setPreImeListener).
 */
public interface PreImeListener {
}
