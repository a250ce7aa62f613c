/*
 * Progress callbacks passed to the OCR uploads; the upload service decides when each one fires and
 * what text the failure methods carry.
 */
package app.ocr;

public interface OcrCallback {
    void onStart();
    void onRequestFailed(String error);
    void onError(String error);
    void onFinish();
}
