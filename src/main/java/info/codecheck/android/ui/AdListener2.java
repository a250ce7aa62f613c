package info.codecheck.android.ui;

/**
 * Marks a class that takes ad events (AdController).
 */
public interface AdListener2 {
}
