/*
 * Fetches the OCR product result from the server on a background thread and then replaces itself
 * with OcrProductActivity, which receives the product. onStart wires the close button, clears the
 * cancelled flag and starts an AsyncTask that runs decodeProduct. decodeProduct repeats the
 * service call. A ServiceException shows its message and ends the loop. Any other failure shows a
 * Retry/Cancel dialog on the UI thread and parks the worker on a lock until a button wakes it. The
 * cancelled and retryPending fields are shared between that worker and the UI-thread listeners.
 */
package info.codecheck.android.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import info.codecheck.android.R;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.Product;
import info.codecheck.android.model.ServiceException;

public class ProductDecodeActivity extends BaseActivity {

    /**
     * Built in onCreate from the app session; decodeProduct asks it for the product.
     */
    private CodecheckService ocrModel;
    /**
     * Set by the close button or the dialog's Cancel; checked after the loop so a product that
     * arrives after cancelling opens nothing.
     */
    private boolean cancelled;
    /**
     * Loop flag of decodeProduct, written by dialog buttons on the UI thread and read by the
     * worker after it wakes.
     */
    private boolean retryPending = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_decode);

        // Set title
        this.setTitle(getResources().getText(R.string.product_decode_window_title));

        // Model to get OCR data from the server
        ocrModel = new CodecheckService(codecheckApp.getSession());
    }

    /**
     * Must run off the UI thread: if it ran on the UI thread, the dialog would be shown inline and
     * the wait below would block the very thread its buttons need.
     */
    private void decodeProduct() {
        Product product = null;
        retryPending = true;

        while (retryPending) {

            try {
                product = ocrModel.getOcrProduct();
                retryPending = false;
            }catch (ServiceException e){

                // A server-side error offers no retry; product stays null, so nothing is opened
                // afterwards.
                retryPending = false;
                final String message = e.getMessage();
                getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
                        builder.setMessage(message);
                        builder.setNeutralButton(R.string.title_cancel_btn, null);
                        builder.create().show();
                    }
                });

            } catch (Exception e) {

                // A fresh lock per failure, so the buttons of this dialog wake only this wait.
                final Object lock = new Object();

                codecheckApp.logEventWithLongParam("ocr", "network_error", "", 0l);

                getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
                        builder.setMessage(R.string.ocr_alert_ocr_fail);
                        builder.setPositiveButton(R.string.ocr_alert_button_retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry keeps the loop going; the notify wakes the worker, which
                                // calls getOcrProduct again.
                                ProductDecodeActivity.this.retryPending = true;
                                synchronized (lock) {
                                    lock.notifyAll();
                                }
                            }
                        });

                        builder.setNegativeButton(R.string.ocr_alert_button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The screen is closed only if it is still the foreground
                                // activity.
                                if (getCurrentActivity() instanceof ProductDecodeActivity) {
                                    getCurrentActivity().finish();
                                    getCurrentActivity().onBackPressed();
                                }
                                ProductDecodeActivity.this.retryPending = false;
                                ProductDecodeActivity.this.cancelled = true;
                                synchronized (lock) {
                                    lock.notifyAll();
                                }
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });

                // On an interrupt retryPending is still true from the start of the method, so the
                // call is retried.
                synchronized (lock) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e2) {
                    }
                }

            }
        }

        // Example: after a ServiceException product is null; after Cancel or the close button,
        // cancelled is true. Either case ends here without navigating.
        if (!cancelled && product != null) {
            // Finishing first removes this screen from the back stack, so leaving the result
            // screen does not return here.
            finish();

            Intent intent = new Intent(this, OcrProductActivity.class);
            intent.putExtra("product", product);
            startActivity(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        toggleFullscreenWebView(true);

        // Close button
        final TextView cancelText = (TextView) findViewById(R.id.cancelText);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marking cancelled lets a decode that is still running discard its result.
                codecheckApp.logEventWithLongParam("ocr", "aborted", "", 0l);
                cancelled = true;
                finish();
                onBackPressed();
            }
        });

        // Reset on every start, because each start begins a new decode.
        cancelled = false;

        // Begin OCR-decode
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void[] objects) {
                decodeProduct();
                return null;
            }
        }.execute();
    }
}
