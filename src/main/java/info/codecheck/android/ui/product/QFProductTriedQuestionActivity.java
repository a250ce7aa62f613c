/*
 * Collects feedback on a product the user has tried: a mandatory star rating and two optional
 * free-text answers. They are submitted in the background before the thank-you screen opens.
 * onCreate reads the product and the tried flag from the launching intent, binds the views and
 * installs focus, text and rating listeners, each of which leads into updateSendButton. That
 * method uses the rating and both answer lengths to decide whether the send button submits or only
 * flags short answers through checkAnswerLengths. Submission runs submitRating on an I/O thread
 * and clears feedbackSubscription when it completes or fails. Back navigation logs a close event
 * and asks for confirmation once anything has been entered.
 */
package info.codecheck.android.ui.product;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.ui.FontManager;
import info.codecheck.android.R;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.Product;
import info.codecheck.android.ui.BaseActivity;
import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import textutil.HtmlSanitizer;

import java.util.HashMap;

public class QFProductTriedQuestionActivity extends BaseActivity {
    private TextView questionOneView, ratingErrorView;
    private EditText questionTwoEditText, questionThreeEditText;
    private Button sendButton;
    private RatingBar ratingBar;
    /**
     * The "answerOne" alert and divider belong to the question-two field and the "answerTwo" pair
     * to the question-three field; each alert is shown and hidden together with its divider.
     */
    private TextView answerOneAlertView, answerTwoAlertView;
    private View answerOneDivider, answerTwoDivider;
    /**
     * EAN and id joined by an underscore, sent as the "product_ean_id" parameter of every
     * analytics event on this screen.
     */
    private String productKey;
    private CodecheckService feedbackModel;
    private ProductActivity productActivity;
    private Product product;
    /**
     * Non-null while a submission is in flight; submitFeedback refuses to start another until the
     * observer clears it.
     */
    private Subscription feedbackSubscription ;
    /**
     * Read from the "product_tried" intent extra, false when the extra is absent, and forwarded
     * unchanged to submitRating.
     */
    private boolean productTried;

    /**
     * The question-two alert stays hidden while the field has focus or is being edited, and is
     * re-checked through updateQuestionTwoAlert once focus leaves; every edit also re-evaluates
     * the send button.
     */
    private void attachQuestionTwoListeners() {

        questionTwoEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText editText = (EditText) v.findViewById(R.id.question_two_et);

                // Losing focus is when a short answer gets flagged; gaining focus clears the flag
                // again.
                if(!hasFocus) {
                    updateQuestionTwoAlert(editText.getText());
                } else {
                    answerOneAlertView.setVisibility(View.GONE);
                    answerOneDivider.setVisibility(View.GONE);
                }
            }
        });

        questionTwoEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                answerOneAlertView.setVisibility(View.GONE);
                answerOneDivider.setVisibility(View.GONE);
                // Each edit also resets the field background to the same drawable that
                // updateQuestionTwoAlert uses for empty or long-enough answers.
                questionTwoEditText.setBackground(getDrawable(R.drawable.qf_question_two_no_edit_background));
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSendButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

                updateSendButton();
            }
        });
    }

    /**
     * Same focus and edit handling as for question two, using the answerTwo alert; here the
     * background is not reset on each edit.
     */
    private void attachQuestionThreeListeners() {
        questionThreeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText editText = (EditText) v.findViewById(R.id.question_three_et);

                if(!hasFocus) {
                    updateQuestionThreeAlert(editText.getText());
                } else {

                    answerTwoAlertView.setVisibility(View.GONE);
                    answerTwoDivider.setVisibility(View.GONE);
                }
            }
        });
        questionThreeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                answerTwoAlertView.setVisibility(View.GONE);
                answerTwoDivider.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSendButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

                updateSendButton();
            }
        });

    }

    private void attachRatingListener() {
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // a rating of zero is raised to the minimum of one star
                if(rating == 0) {
                    // Setting one star fires this listener again with rating 1, which takes the
                    // branch below.
                    ratingBar.setRating(1);
                    // the nested change for one star does the logging and counting
                    return;
                } else {
                    ratingBar.setRating(rating);
                }

                // The float rating is turned into text, so a tap on the fourth star logs "4.0" as
                // qf_q2_star.
                codecheckApp.logEventWithTwoParams("qf_q2_fc_0_1", "product_ean_id", productKey, "qf_q2_star", String.valueOf(ratingBar.getRating()));
                int ratingCount = codecheckApp.getProductRatingCount();
                // The app-wide product rating count goes up once per accepted rating change,
                // including each later change of the stars.
                codecheckApp.setProductRatingCount((ratingCount + 1));

                attachQuestionTwoListeners();
                attachQuestionThreeListeners();
                updateSendButton();
            }
        });
    }

    /**
     * Wraps one blocking submitRating call in an Observable that emits the returned product once
     * and then completes. The call runs on the thread the subscription is made on, which
     * submitFeedback sets to the I/O scheduler. A fresh CodecheckService is built from the current
     * session on each subscription.
     */
    private Observable<Product> createFeedbackObservable(final Product product, final float rating, final boolean productTried, final String answerOne, final Boolean questionTwoFlag, final String answerTwo, final Boolean questionThreeFlag) {
        return Observable.create(new Observable.OnSubscribe<Product>() {
            @Override
            public void call(Subscriber<? super Product> productSubscriber) {
                CodecheckService feedbackModel = new CodecheckService(codecheckApp.getSession());
                Product product1 = feedbackModel.submitRating(product, rating, productTried, answerOne, questionTwoFlag, answerTwo, questionThreeFlag);
                productSubscriber.onNext(product1);
                productSubscriber.onCompleted();
            }
        });
    }

    /**
     * Both the completion and the error path release feedbackSubscription so that a later
     * submitFeedback call can run; errors are only printed.
     */
    private Observer<Product> createFeedbackSubscriber() {
        return new Observer<Product>() {
            @Override
            public void onNext(Product product) {
                // the returned product is not used
            }

            @Override
            public void onCompleted() {
                QFProductTriedQuestionActivity.this.unsubscribeFeedback();
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                QFProductTriedQuestionActivity.this.unsubscribeFeedback();
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * For example, EAN 4012345678901 and id 77 give "4012345678901_77"; product must be non-null.
     */
    private String buildProductKey(Product product) {

        return String.valueOf(product.ean).concat("_" + String.valueOf(product.id));
    }

    /**
     * Re-evaluated after rating changes, edits and some focus losses. Without a rating it shows
     * the rating error and a grey button whose click only flags short answers. With a rating the
     * button turns green and submits only when each answer is empty or longer than 15 characters:
     * 0 and 20 characters pass, 10 and 20 do not. setOnClickListener replaces the previous
     * listener, so the latest evaluation decides what a click does.
     */
    private void updateSendButton() {
        if(ratingBar.getRating() != 0) {
            ratingErrorView.setVisibility(View.GONE);

            // each answer has to be either empty or longer than 15 characters
            if(questionThreeEditText.getText().length() == 0 && questionTwoEditText.getText().length() == 0 ||
                    questionTwoEditText.getText().length() > 15 && questionThreeEditText.getText().length() > 15 ||
                    questionThreeEditText.getText().length() == 0 && questionTwoEditText.getText().length() > 15 ||
                    questionThreeEditText.getText().length() > 15 && questionTwoEditText.getText().length() == 0) {
                sendButton.setClickable(true);
                sendButton.setBackground(getDrawable(R.drawable.qf_not_tried_send_btn_background_green));
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The length tests use the untrimmed text, while the strings passed on are
                        // trimmed and HTML-sanitized first.
                        String mQuestionTwoText = HtmlSanitizer.sanitize(questionTwoEditText.getText().toString().trim());
                        String mQuestionThreeText = HtmlSanitizer.sanitize(questionThreeEditText.getText().toString().trim());

                        // An answer that is left out passes null for both its text and its flag.
                        // With both answers the flags are true for question two and false for
                        // question three. The event logged is q4 whenever question three is
                        // answered, q3 for question two alone, and the plain rating event when
                        // neither is answered.
                        if (questionTwoEditText.getText().length() > 15 && questionThreeEditText.getText().length() > 15) {

                            submitFeedback(product, ratingBar.getRating(), productTried, mQuestionTwoText, true, mQuestionThreeText, false);
                            codecheckApp.logEventWithOneParam("qf_q4_fc_0_1", "product_ean_id", productKey);
                        } else if (questionTwoEditText.getText().length() > 15) {
                            submitFeedback(product, ratingBar.getRating(), productTried, mQuestionTwoText, true, null, null);
                            codecheckApp.logEventWithOneParam("qf_q3_fc_0_1", "product_ean_id", productKey);
                        } else if (questionThreeEditText.getText().length() > 15) {
                            submitFeedback(product, ratingBar.getRating(), productTried, null, null, mQuestionThreeText, false);
                            codecheckApp.logEventWithOneParam("qf_q4_fc_0_1", "product_ean_id", productKey);
                        } else {
                            submitFeedback(product, ratingBar.getRating(), productTried, null, null, null, null);
                            codecheckApp.logEventWithTwoParams("qf_q2_fc_0_1", "product_ean_id", productKey, "qf_q2_star", String.valueOf(ratingBar.getRating()));
                        }
                        // finish does not cancel the submission started above; only the observer
                        // releases it. The thank-you screen receives the same product.
                        finish();
                        Intent intent = new Intent(QFProductTriedQuestionActivity.this, QFThankYouActivity.class);
                        intent.putExtra("product_contents", product);
                        startActivity(intent);
                    }
                });
            } else {
                sendButton.setBackground(getDrawable(R.drawable.qf_not_tried_send_btn_background_grey));
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkAnswerLengths();
                    }
                });
            }
        } else {
            // A rating of 0 is only possible before the first rating, since the rating listener
            // raises a zero back to one.
            ratingErrorView.setVisibility(View.VISIBLE);
            sendButton.setBackground(getDrawable(R.drawable.qf_not_tried_send_btn_background_grey));
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkAnswerLengths();
                }
            });
        }
    }

    /**
     * Called only from checkAnswerLengths after empty text has been excluded, so a visible alert
     * here means 1 to 14 characters.
     */
    private void updateAnswerOneAlert() {
        if (questionTwoEditText.getText().length() < 15) {
            answerOneAlertView.setTypeface(null, Typeface.ITALIC);
            answerOneAlertView.setVisibility(View.VISIBLE);
            answerOneDivider.setVisibility(View.VISIBLE);
        } else {
            answerOneAlertView.setVisibility(View.GONE);
            answerOneDivider.setVisibility(View.GONE);
        }
    }

    private void updateAnswerTwoAlert() {

        if (questionThreeEditText.getText().length() < 15) {
            answerTwoAlertView.setTypeface(null, Typeface.ITALIC);
            answerTwoAlertView.setVisibility(View.VISIBLE);
            answerTwoDivider.setVisibility(View.VISIBLE);
        } else {
            answerTwoAlertView.setVisibility(View.GONE);
            answerTwoDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Handles focus loss on question two in three cases. Empty text hides the alert and resets the
     * background. 1 to 14 characters shows the italic alert with its divider and re-checks the
     * send button. Longer text hides the alert and resets the background.
     */
    private void updateQuestionTwoAlert(CharSequence text) {
        if (questionTwoEditText.getText().toString().isEmpty()) {
            answerOneAlertView.setVisibility(View.GONE);
            answerOneDivider.setVisibility(View.GONE);
            questionTwoEditText.setBackground(getDrawable(R.drawable.qf_question_two_no_edit_background));
        } else if (questionTwoEditText.getText().length() < 15) {
            answerOneAlertView.setTypeface(null, Typeface.ITALIC);
            answerOneAlertView.setVisibility(View.VISIBLE);
            answerOneDivider.setVisibility(View.VISIBLE);
            updateSendButton();
        } else {
            answerOneAlertView.setVisibility(View.GONE);
            answerOneDivider.setVisibility(View.GONE);
            questionTwoEditText.setBackground(getDrawable(R.drawable.qf_question_two_no_edit_background));
        }
    }

    /**
     * Same three cases as updateQuestionTwoAlert, applied to question three and the answerTwo
     * alert and divider.
     */
    private void updateQuestionThreeAlert(CharSequence text) {
        if (questionThreeEditText.getText().toString().isEmpty()) {
            answerTwoAlertView.setVisibility(View.GONE);
            answerTwoDivider.setVisibility(View.GONE);
            questionThreeEditText.setBackground(getDrawable(R.drawable.qf_question_two_no_edit_background));
        } else if (questionThreeEditText.getText().length() < 15) {
            answerTwoAlertView.setTypeface(null, Typeface.ITALIC);
            answerTwoAlertView.setVisibility(View.VISIBLE);
            answerTwoDivider.setVisibility(View.VISIBLE);
            updateSendButton();
        } else {
            answerTwoAlertView.setVisibility(View.GONE);
            answerTwoDivider.setVisibility(View.GONE);
            questionThreeEditText.setBackground(getDrawable(R.drawable.qf_question_two_no_edit_background));
        }
    }

    /**
     * Flags at most one short, non-empty answer per click and checks question three first: with 5
     * characters in each field, only question three's alert appears until that answer changes.
     */
    private void checkAnswerLengths() {
        if (questionThreeEditText.getText().length() < 15 && !questionThreeEditText.getText().toString().isEmpty()) {
            updateAnswerTwoAlert();
        } else if (questionTwoEditText.getText().length() < 15 && !questionTwoEditText.getText().toString().isEmpty()) {
            updateAnswerOneAlert();
        }
    }

    /**
     * Cancels and forgets the pending submission; does nothing when none is pending.
     */
    protected void unsubscribeFeedback() {
        if (feedbackSubscription != null) {
            feedbackSubscription.unsubscribe();
            feedbackSubscription = null;
        }
    }

    /**
     * A call made while an earlier submission is still pending is dropped. Otherwise submitRating
     * runs on Schedulers.io() and its result is delivered on the main thread, where the observer
     * clears feedbackSubscription.
     */
    public void submitFeedback(final Product product, final float rating, final boolean productTried, final String answerOne, final Boolean questionTwoFlag, final String answerTwo, final Boolean questionThreeFlag) {
        if (feedbackSubscription != null) return ;
        unsubscribeFeedback();
        feedbackSubscription = createFeedbackObservable(product,rating,productTried,answerOne,questionTwoFlag,answerTwo,questionThreeFlag)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createFeedbackSubscriber());
    }

    @Override
    public void onBackPressed() {
        // Starts from the app's connection parameters and adds the product id, EAN and category
        // fields when a product is present; "property_tried" is always "tried" here, whatever
        // productTried holds.
        HashMap<String, String> closeLME = getCodecheckApp().getConnectionParams();

        if (product != null) {
            closeLME.put("product_id", String.valueOf(product.id));
            closeLME.put("product_ean", String.valueOf(product.ean));
            closeLME.put("category_main", String.valueOf(product.rootCatName));
            closeLME.put("category_name", String.valueOf(product.categoryName));
            closeLME.put("category_id", String.valueOf(product.categoryId));

            closeLME.put("property_tried", "tried");

        }
        getCodecheckApp().logEventWithMapAndConnection("qf_closed", closeLME);

        // Leaves without asking only when nothing has been entered; any rating or any text brings
        // up the confirmation dialog.
        if (ratingBar.getRating() == 0 && questionTwoEditText.getText().length() <= 0 && questionThreeEditText.getText().length() <= 0) {
            finish();
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
            alertDialog.setCancelable(true);
            alertDialog.setMessage(R.string.qf_not_tried_confirm_msg)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // Hides the soft keyboard from both answer fields before the screen
                            // closes.
                            InputMethodManager imm = (InputMethodManager) getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(questionTwoEditText.getWindowToken(), 0);
                                imm.hideSoftInputFromWindow(questionThreeEditText.getWindowToken(), 0);
                            }
                            finish();
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert11 = alertDialog.create();
            alert11.show();
            // The buttons are styled after show(), because the dialog's buttons exist only once it
            // has been created.
            TextView btn3 = (TextView) alert11.getButton(AlertDialog.BUTTON_NEGATIVE);
            btn3.setTextSize(15);
            btn3.setTextColor(getResources().getColor(R.color.master_blue_color));
            btn3.setAllCaps(false);
            TextView btn4 = (TextView) alert11.getButton(AlertDialog.BUTTON_POSITIVE);
            btn4.setTextSize(15);
            btn4.setTextColor(getResources().getColor(R.color.master_blue_color));
            btn4.setAllCaps(false);
        }
    }

    /**
     * Views are bound before any listener is attached, and the product is read before
     * buildProductKey and the action bar title use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_tried_qf_question);

        questionTwoEditText = (EditText) findViewById(R.id.question_two_et);
        questionThreeEditText = (EditText) findViewById(R.id.question_three_et);
        sendButton = (Button) findViewById(R.id.send_button);
        ratingBar = (RatingBar) findViewById(R.id.rating_bar);
        answerTwoAlertView = (TextView) findViewById(R.id.msg_length_alert_answer_two);
        answerOneAlertView = (TextView) findViewById(R.id.msg_length_alert_answer_one);
        answerOneDivider = (View) findViewById(R.id.divider_msg_length_alert_answer_one);
        answerTwoDivider = (View) findViewById(R.id.divider_msg_length_alert_answer_two);
        ratingErrorView = (TextView) findViewById(R.id.rating_not_entered_error);
        questionOneView = (TextView) findViewById(R.id.question_one_tv);
        feedbackModel = new CodecheckService(codecheckApp.getSession());
        productActivity = new ProductActivity();
        if (getIntent() != null) {
            Intent intent = getIntent();
            product = new Product();
            // This replaces the Product created on the line above; buildProductKey and the title
            // below need the "product_contents" extra to be present.
            product = (Product) intent.getSerializableExtra("product_contents");
            productTried = intent.getBooleanExtra("product_tried", false);
            productKey = buildProductKey(product);
        }

        Toolbar toolbar = (Toolbar)findViewById(R.id.qf_product_tried_toolbar);
        setSupportActionBar(toolbar);
        setUpCustomActionBarForProductFeedback(getResources().getString(R.string.rating),product.name);

        // Touching a field makes it focusable; returning false lets the field's own touch handling
        // still run for the same tap.
        questionThreeEditText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                questionThreeEditText.setFocusable(true);
                questionThreeEditText.setFocusableInTouchMode(true);
                return false;
            }
        });

        questionTwoEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                questionTwoEditText.setFocusableInTouchMode(true);
                questionTwoEditText.setFocusable(true);
                return false;
            }
        });

        // Loads the regular font from the assets folder through FontManager and applies it in bold
        // to the first question.
        Typeface ff = FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf", getAssets());
        questionOneView.setTypeface(ff, Typeface.BOLD);

        // The question listeners are attached here and again on every accepted rating change; the
        // rating listener is attached once.
        attachQuestionTwoListeners();
        attachQuestionThreeListeners();
        attachRatingListener();
    }
}
