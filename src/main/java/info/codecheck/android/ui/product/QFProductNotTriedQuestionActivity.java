/*
 * Asks a user who has not tried a product why, and sends the typed answer as product feedback. The
 * product and the tried flag arrive in the intent. A text watcher turns the send button green once
 * the text is at least 15 characters long. A valid send closes the screen, submits the comment in
 * the background through an RxJava subscription kept in a field, logs an event and opens the
 * thank-you screen. Back logs a close event and, if text was typed, asks for confirmation before
 * leaving.
 */
package info.codecheck.android.ui.product;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import info.codecheck.android.R;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.Product;
import info.codecheck.android.ui.BaseActivity;

import java.util.HashMap;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class QFProductNotTriedQuestionActivity extends BaseActivity {

    private Product product;
    private boolean productTried;
    private Intent intent;
    private String eanId;

    private EditText answerField;
    private Button sendButton;

    /**
     * Not null while a submission is in flight; sendFeedback refuses to start another one until
     * cancelSubmission clears it.
     */
    private Subscription subscription;

    private boolean canSend;
    private TextView lengthAlertView;

    /**
     * On subscribe, submits the comment on the subscribing thread and then completes without
     * emitting any item.
     */
    private Observable createFeedbackObservable(final Product product, final boolean tried, final String text) {
        return Observable.create(new Observable.OnSubscribe() {
            public void submit(Subscriber subscriber) {
                new CodecheckService(BaseActivity.codecheckApp.getSession()).submitComment(product, tried, text);
                subscriber.onCompleted();
            }

            @Override
            public void call(Object subscriber) {
                submit((Subscriber) subscriber);
            }
        });
    }

    /**
     * Both completion and error release the subscription through cancelSubmission, so a later send
     * can start.
     */
    private Observer createSubscriber() {
        return new Observer() {
            @Override
            public void onNext(Object product) {
                this.onProduct((Product) product);
            }

            public void onProduct(Product product) {
            }

            public void onCompleted() {
                cancelSubmission();
            }

            public void onError(Throwable e) {
                e.printStackTrace();
                cancelSubmission();
            }
        };
    }

    /**
     * Joins EAN and product id with an underscore, so EAN 4001234567890 and id 42 give
     * "4001234567890_42"; used as a logging parameter.
     */
    private String buildEanId(Product prod) {
        StringBuilder builder = new StringBuilder();
        String part = String.valueOf(prod.ean);
        builder.append(part);
        part = "_";
        builder.append(part);
        part = String.valueOf(prod.id);
        builder.append(part);

        return builder.toString();
    }

    /**
     * The network call runs on the io scheduler and the observer's callbacks on the main thread.
     */
    private void sendFeedback(Product product, boolean tried, String reason) {
        if(this.subscription == null) {
            this.cancelSubmission();
            Observable feedbackObs = this.createFeedbackObservable(product, tried, reason);
            Observable baseTransform = feedbackObs.subscribeOn(Schedulers.io());
            Observable observed = baseTransform.observeOn(AndroidSchedulers.mainThread());
            Observer subscriber = this.createSubscriber();
            this.subscription = observed.subscribe(subscriber);
        }
    }

    @Override
    public void onBackPressed(){
        HashMap<String, String> properties = getCodecheckApp().getConnectionParams();
        // Product details are added to the log event only when a product is present; the event is
        // logged either way.
        if(this.product != null){
            properties.put("product_id", String.valueOf(this.product.id));
            properties.put("product_ean",  String.valueOf(this.product.ean));
            properties.put("category_main", String.valueOf(this.product.rootCatName));
            properties.put("category_name", String.valueOf(this.product.categoryName));
            properties.put("category_id", String.valueOf(this.product.categoryId));
            properties.put("not tried", "not tried");
        }

        getCodecheckApp().logEventWithMapAndConnection("qf_closed", properties);

        // Typed text triggers a confirmation dialog; "yes" hides the keyboard and closes the
        // screen, "no" only dismisses the dialog.
        if(answerField.getText().length() > 0){
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
            alertDialog.setCancelable(true);

           alertDialog.setMessage(R.string.qf_not_tried_confirm_msg).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    InputMethodManager imm = (InputMethodManager) getCurrentActivity().getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(answerField.getWindowToken(), 0);
                    }
                    finish();
                }
            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            final AlertDialog alert = alertDialog.create();
            alert.show();
            // The buttons are styled after show(), once the dialog has created them.
            final Button negBtn = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
            negBtn.setTextSize(15);
            negBtn.setTextColor(getResources().getColor(R.color.master_blue_color));
            negBtn.setAllCaps(false);
            final Button posBtn = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            posBtn.setTextSize(15);
            posBtn.setTextColor(getResources().getColor(R.color.master_blue_color));
            posBtn.setAllCaps(false);

        } else{
            InputMethodManager imm = (InputMethodManager) getCurrentActivity().getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(answerField.getWindowToken(), 0);
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qf_not_tried_question_1);
        this.answerField = findViewById(R.id.edit_text_ques);
        this.sendButton = findViewById(R.id.send_button);
        this.lengthAlertView = findViewById(R.id.msg_length_alert);
        this.intent = this.getIntent();
        Product prod = new Product();
        this.product = prod;
        Intent intent = this.intent;

        if(intent != null) {

            // Replaces the empty placeholder product with the one passed as "product_contents".
            if(this.product != null) this.product = (Product) intent.getSerializableExtra("product_contents");

            // The tried flag defaults to false when the extra is absent and is sent along with the
            // comment.
            this.productTried = intent.getBooleanExtra("product_tried", false);
        }
        this.eanId = this.buildEanId(this.product);

        Toolbar toolbar = this.findViewById(R.id.qf_product_not_tried_toolbar);

        this.setSupportActionBar(toolbar);

        // The toolbar shows the rating title with the product name under it.
        this.setUpCustomActionBarForProductFeedback(this.getResources().getString(R.string.rating), this.product.name);

        this.answerField.addTextChangedListener(new TextWatcher(){
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Resets the field background before each edit.
                answerField.setBackground(getDrawable(R.drawable.qf_not_tried_question_1_no_edit));
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This check counts the raw text, spaces included: below 15 characters the button
                // turns grey; from 15 on it turns green and the length alert is hidden.
                if (s.length() < 15) {
                    sendButton.setBackgroundResource(R.drawable.qf_not_tried_send_btn_background_grey);
                    canSend = false;
                } else {
                    lengthAlertView.setVisibility(View.GONE);
                    answerField.setBackground(getDrawable(R.drawable.qf_not_tried_question_1_no_edit));
                    sendButton.setBackgroundResource(R.drawable.qf_not_tried_send_btn_background_green);
                    sendButton.setClickable(true);
                    canSend = true;
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });

        this.answerField.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        this.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click checks the length again on its own, counting the trimmed text. The
                // text actually sent is trimmed.
                if(answerField.getText().toString().trim().length() < 15) {
                    // For example, 14 letters plus two spaces turn the button green (16 of 15
                    // needed) but trim to 14 here, so the italic alert appears instead of a send.
                    lengthAlertView.setTypeface(null, Typeface.ITALIC);
                    lengthAlertView.setVisibility(View.VISIBLE);
                } else {
                    lengthAlertView.setVisibility(View.GONE);
                    // finish only schedules the teardown, so the send, the log event and the
                    // thank-you screen below still run.
                    finish();
                    sendFeedback(product, productTried, answerField.getText().toString().trim());
                    codecheckApp.logEventWithOneParam("qf_q4_fc_0_1", "product_ean_id", eanId);
                    Intent i = new Intent(QFProductNotTriedQuestionActivity.this, QFThankYouActivity.class);
                    i.putExtra("product_contents", product);
                    startActivity(i);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Unsubscribing stops further callbacks from the submission; clearing the field lets
     * sendFeedback start a new one.
     */
    protected void cancelSubmission() {
        if (this.subscription != null) {
            this.subscription.unsubscribe();
            this.subscription = null;
        }

    }
}
