package app.ocr;

/**
 * Receives progress and the outcome of an OCR upload.
 */
public interface OcrCallback {
    void onStart();
    void onSuccess(String response);
    void onError(String error);
    void onFinish();
}
