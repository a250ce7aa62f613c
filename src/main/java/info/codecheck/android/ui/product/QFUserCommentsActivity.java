/*
 * Shows a product's user comments as a list of inflated rows, lets the user vote each comment up
 * or down, and offers a quality-feedback prompt. The product arrives as a serialized intent extra;
 * onCreate builds an analytics key from it and fills the list through updateCommentViews, which
 * inflates rows with createCommentView and fills them with bindCommentView. A tap on a row's vote
 * button goes through voteComment, which limits votes by anonymous users, plays an animation and
 * then runs createVoteRequest on an IO thread. The product the request returns replaces the field
 * and the list is rebuilt from it. The single subscription field allows one vote request at a time
 * and is cleared on completion, on error and in onDestroy.
 */
package info.codecheck.android.ui.product;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import info.codecheck.android.R;
import info.codecheck.android.analitics.CCFirebaseAnalitycs;
import info.codecheck.android.model.Comment;
import info.codecheck.android.model.CodecheckService;
import info.codecheck.android.model.Product;
import info.codecheck.android.ui.BaseActivity;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import textutil.HtmlSanitizer;
import info.codecheck.android.model.SessionManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import rx.Subscriber;
import rx.Observable;
import rx.Subscription;

public class QFUserCommentsActivity extends BaseActivity {

    /**
     * Current product; replaced by the product each successful vote returns, and handed back to
     * the caller on back press.
     */
    private Product product;
    /**
     * Analytics key of the form ean_id, set once in onCreate and sent with the thumbs-down
     * tracking event.
     */
    private String productKey;
    private LinearLayout commentsList;
    LinearLayout  yesButtonLayout, noButtonLayout, rateProductLayout;
    ViewGroup qualityFeedbackLayout;
    NestedScrollView scrollView;
    /**
     * Read from the "Preserve_order" extra; decides whether updateCommentViews returns the last
     * newly created deletable row.
     */
    private boolean preserveOrder;
    /**
     * Non-null only while a vote request is pending; voteComment starts no new request while it is
     * set.
     */
    private Subscription subscription;
    TextView commentsCountView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(info.codecheck.android.R.layout.product_more_comments);
        commentsList =  findViewById(R.id.qf_more_comments_list);
        yesButtonLayout = findViewById(R.id.yes_btn_layout);
        noButtonLayout = findViewById(R.id.no_bt_layout);
        rateProductLayout = findViewById(R.id.rate_product_layout);
        qualityFeedbackLayout = findViewById(R.id.quality_feedback_layout);
        scrollView = findViewById(R.id.scroll_view);

        Intent intent = getIntent();
        if (intent != null) {
            // Missing extra defaults to false.
            preserveOrder = getIntent().getBooleanExtra("Preserve_order", false);
            product = (Product) intent.getSerializableExtra("product_contents");
            // The product must be present here: buildProductKey, updateCommentViews and later
            // setupActionBar all dereference it or its comments.
            productKey = buildProductKey(product);
            updateCommentViews(product.comments, commentsList, preserveOrder);

        }
        // The toolbar must be the support action bar before setupActionBar asks for it;
        // setupActionBar also reads product.comments, so it runs after the product is loaded.
        setSupportActionBar((Toolbar) findViewById(R.id.prod_user_comments_toolbar));
        setupActionBar();

        rateProductLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The feedback layout is made visible first so it has a position to scroll to;
                // setupRatingButtons, run from scrollToGroup, hides it again for subscription
                // users.
                qualityFeedbackLayout.setVisibility(View.VISIBLE);
                scrollToGroup(qualityFeedbackLayout);

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onStart() {
        super.onStart();
        displayReviewIfNeeded();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing before destruction stops a pending vote result from reaching a destroyed
        // screen.
        clearSubscription();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The product, possibly updated by votes, goes back to the calling screen as the result
        // with RESULT_OK.
        Intent intent = new Intent();
        intent.putExtra("product_contents",product);
        setResult(RESULT_OK,intent);
        finish();
        super.onBackPressed();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow takes the same path as back, so the updated product is returned either
            // way.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public CCFirebaseAnalitycs.CodecheckAppScreen screenName() {
        return CCFirebaseAnalitycs.CodecheckAppScreen.comments;
    }

    private void setupActionBar() {
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent because the action bar adopts it through setCustomView.
        View actionBarView = inflater.inflate(R.layout.prod_user_comments_action_bar, null);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(actionBarView);
            // 16 = custom view display option
            actionBar.setDisplayOptions(16);

            // Looked up on the activity after setCustomView, since the custom view is only then
            // part of the window.
            LinearLayout backBtn =  findViewById(R.id.action_bar_back_btn);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

            TextView titleTextView = findViewById(R.id.text_title);
            TextView subTextView = findViewById(R.id.prod);
            setTitlesFontsInActionBar(subTextView, titleTextView);
            commentsCountView = findViewById(R.id.user_comments_count);
            // Shows the number of comments the product carried when the screen opened.
            commentsCountView.setText(String.valueOf(product.comments.length));

        }
    }

    private void setupRatingButtons() {
        Button thumbsUpButton = findViewById(R.id.rating_btn_yes);
        Button thumbsDownButton = findViewById(R.id.rating_btn_no);
        // Subscription users never see the feedback prompt; everyone else gets both buttons wired.
        if (codecheckApp.isSubscriptionUser()){
            qualityFeedbackLayout.setVisibility(View.GONE);
        }else {
            qualityFeedbackLayout.setVisibility(View.VISIBLE);
            thumbsDownButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tracking data
                    codecheckApp.logEventWithTwoParams("qf_q1_fc_0_1","product_ean_id", productKey,
                            "qf_q1_answer", "no");

                    Intent intent = new Intent(QFUserCommentsActivity.this, QFProductNotTriedQuestionActivity.class);
                    // No screen is started without a product to pass along.
                    if (product != null) {
                        intent.putExtra("product_contents", product);
                        intent.putExtra("product_tried", false);
                        startActivity(intent);
                    }
                }
            });

            thumbsUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(QFUserCommentsActivity.this, QFProductTriedQuestionActivity.class);
                    if (product != null) {
                        intent.putExtra("product_contents", product);
                        intent.putExtra("product_tried", true);
                        // Started for a result with request code 1200, unlike the negative path
                        // which starts without one.
                        startActivityForResult(intent,1200);
                    }
                }
            });
        }

    }

    /**
     * Re-fetches the list container by id and rebuilds it from the given product; called after a
     * successful vote with preserveOrder true.
     */
    private View populateMoreComments(Product product, boolean preserveOrder) {
        LinearLayout moreCommentsList =  findViewById(R.id.qf_more_comments_list);
        return updateCommentViews(product.comments, moreCommentsList, preserveOrder);
    }

    /**
     * Fills one comment row from a Comment: vote counts, the highlight of the user's own vote,
     * sanitized text, avatar and date; the row's click listeners are set in createCommentView, not
     * here.
     */
    private void bindCommentView(Comment comment, View commentView) {
        TextView commentTxtView = (TextView) commentView.findViewById(info.codecheck.android.R.id.commentTxt);
        ImageView yesButton = (ImageView) commentView.findViewById(R.id.yesButton);
        ImageView noButton = (ImageView) commentView.findViewById(R.id.noButton);
        LinearLayout yesButtonLayout = (LinearLayout) commentView.findViewById(R.id.yes_btn_layout);
        LinearLayout noBtnLayout = (LinearLayout) commentView.findViewById(R.id.no_bt_layout);
        TextView dateTxt = (TextView) commentView.findViewById(R.id.date);
        TextView positiveCount = (TextView) commentView.findViewById(R.id.positive_count);
        TextView negativeCount = (TextView) commentView.findViewById(R.id.negative_count);
        ImageView avtarImg = (ImageView) commentView.findViewById(R.id.avtarImg);
        positiveCount.setText(String.format("%d", comment.yesCount));
        negativeCount.setText(String.format("%d", comment.noCount));

        // A direction of 1 highlights the yes control, -1 the no control, and any other value
        // styles both.
        int vote = comment.userVoteDirection;

        @ColorInt int green = ContextCompat.getColor(getActivity(), R.color.master_blue_color);
        @ColorInt int red = ContextCompat.getColor(getActivity(), R.color.quality_feedback_no_vote);
        if (vote == 1) {
            yesButton.setImageResource(R.drawable.positive_white);
            positiveCount.setTextColor(getColor(R.color.white_color));
            yesButtonLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.qf_user_comment_green_oval));
        } else if (vote == -1) {
            noButton.setImageResource(R.drawable.negative_white);
            negativeCount.setTextColor(getColor(R.color.white_color));
            noBtnLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.qf_user_comment_red_oval));
        } else {
            yesButton.setImageResource(R.drawable.positive_white);
            positiveCount.setTextColor(getColor(R.color.white_color));
            yesButtonLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.qf_user_comment_green_oval));

            noButton.setImageResource(R.drawable.negative_white);
            negativeCount.setTextColor(getColor(R.color.white_color));
            noBtnLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.qf_user_comment_red_oval));
        }
        // Text is trimmed before sanitizing, and the avatar is chosen from the sanitized text, so
        // a given comment always gets the same avatar.
        String commentText = HtmlSanitizer.sanitize(comment.text.trim());
        commentTxtView.setText(commentText);
        avtarImg.setImageDrawable(getAvatarDrawable(commentText));
        dateTxt.setText(comment.date);

    }

    /**
     * Clears the container, then adds one row per comment in array order, tagging each row with
     * the comment id; rows whose id is missing from the array are removed afterwards. Null
     * comments leave the container empty and return null; an empty array leaves it empty and also
     * returns null.
     */
    private View updateCommentViews(Comment[] comments, LinearLayout moreCommentsList, boolean preserveOrder) {
        moreCommentsList.removeAllViews();

        if (!preserveOrder || comments == null) {
            moreCommentsList.removeAllViews();
        }

        if (comments == null)
            return null;

        View lastCreatedView = null;
        Map<Integer, View> commentSectionsPerId = new HashMap<Integer, View>();
        final int childCount = moreCommentsList.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View commentView = moreCommentsList.getChildAt(i);
            commentSectionsPerId.put((Integer) commentView.getTag(),
                    commentView);
        }
        // One-based position of the comment in the array, passed to createCommentView.
        int counter = 0;
        for (Comment comment: comments) {
            counter++;
            Integer commentId = comment.id;
            View sectionView = commentSectionsPerId.get(commentId);
            if (sectionView != null) {
                bindCommentView(comment, sectionView);
                commentSectionsPerId.remove(commentId);
            } else {
                View newView = createCommentView(comment, moreCommentsList, counter);
                moreCommentsList.addView(newView);
                // Only rows for comments flagged mayDelete are remembered; when several are
                // created, the last one wins.
                if (comment.mayDelete) {
                    lastCreatedView = newView;
                }
            }
        }
        Set<Entry<Integer, View>> entrySet = commentSectionsPerId.entrySet();
        for (Entry<Integer, View> entry: entrySet) {
            moreCommentsList.removeView(entry.getValue());
        }
        // The remembered row is returned only when order is preserved; otherwise callers always
        // get null.
        return preserveOrder ? lastCreatedView : null;
    }

    private void voteComment(final View view, final Comment comment, final boolean isPositiveVote) {
        // A user counts as unregistered when there is no current user or the current user is
        // anonymous.
        boolean isUnregisteredUser = (SessionManager.getInstance().getCurrentUser() == null || SessionManager.getInstance().getCurrentUser().isAnonymous()) ? true : false;
        // canVoteUnregistered is consulted only for unregistered users, so only their votes
        // advance the stored counter.
        if (isUnregisteredUser && !canVoteUnregistered()) {

            Toast toast = Toast.makeText(QFUserCommentsActivity.this,
                    getString(R.string.qf_dialog_unregistered_vote_limit_reached),
                    Toast.LENGTH_SHORT) ;
            // Places the toast at the top centre, 80 dp down, converted to pixels with the app's
            // display metrics.
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
                    (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            80,
                            codecheckApp.getResources().getDisplayMetrics()));
            toast.show();
            return;
       }
        Animation voteAnimation = AnimationUtils.loadAnimation(QFUserCommentsActivity.this, R.anim.vote_pros_cons);
        voteAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // The request starts when the animation ends; a tap whose animation ends while an
                // earlier request is still pending sends nothing.
                if (subscription == null) {
                    // The network call runs on the IO scheduler and results are delivered on the
                    // main thread, where the list is rebuilt.
                    subscription = createVoteRequest(product, comment, isPositiveVote)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(createVoteObserver());

                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        view.startAnimation(voteAnimation);
    }

    protected void clearSubscription() {
        // Nulling the field after unsubscribing is what lets voteComment start the next request.
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
    }

    private Subscriber createVoteObserver() {
        return new Subscriber() {
            // Swaps in the product from the server and rebuilds the list from it, so the new
            // counts and vote highlights appear.
            public void onProductVoted(Product product)  {
                QFUserCommentsActivity.this.product = product;
                populateMoreComments(product, true);
            }

            @Override
            public void onCompleted() {
                clearSubscription();
            }

            @Override
            public void onNext(Object arg) {
                // The request emits exactly one Product, so the cast matches what
                // createVoteRequest sends.
                onProductVoted((Product) arg);
            }

            @Override
            public void onError(Throwable throwable) {
                // Cleared first so a later tap can retry the vote; the toast shows the throwable's
                // localized message.
                clearSubscription();
                Toast.makeText(QFUserCommentsActivity.this,
                        String.format("Die Stimme konnte nicht abgegeben werden.\nUrsache: %s",
                                throwable.getLocalizedMessage()),
                        Toast.LENGTH_SHORT).show();
                Log.e("QFUserCommentsActivity", "getVoteObserver.onError: ", throwable);
            }
        };
    }

    private void scrollToGroup(final ViewGroup viewGroup) {
        // Deferred to the scroll view's message queue so the scroll and button setup run after the
        // current click handling.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, viewGroup.getTop() );
                setupRatingButtons();
            }
        });
    }
    // Picks one of three avatars from the length of the comment text
    private Drawable getAvatarDrawable(String commentText) {
        Drawable profileImage = null;
        // Example: a sanitized text of 7 characters gives 7 % 3 = 1 and the second avatar; 9 gives
        // 0 and the first; 11 gives 2 and the default.
        int numberOfCharacter = commentText.length() % 3;
        switch (numberOfCharacter) {
            case 0:
                profileImage = ContextCompat.getDrawable(getActivity(), R.drawable.woman);
                break;
            case 1:
                profileImage = ContextCompat.getDrawable(getActivity(), R.drawable.gal);
                break;
            default:
                profileImage = ContextCompat.getDrawable(getActivity(), R.drawable.man);
                break;
        }
        return profileImage;
    }

    /**
     * Inflates a row without attaching it (the caller adds it), tags it with the comment id so
     * updateCommentViews can match it, fills it, and wires its yes and no controls to voteComment.
     */
    private View createCommentView(final Comment comment, ViewGroup parent, int counter) {
        LayoutInflater inflator = (LayoutInflater) getLayoutInflater();
        View commentView = inflator.inflate(info.codecheck.android.R.layout.qf_user_comment_line, parent, false);
        commentView.setTag(comment.id);
        bindCommentView(comment, commentView);
        LinearLayout greenYesLayout =  commentView.findViewById(R.id.yes_btn_layout);
        LinearLayout noBtnLayout = commentView.findViewById(R.id.no_bt_layout);

        greenYesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The app reference is checked before logging, and the vote still proceeds if it
                // is null.
                if (codecheckApp != null) {
                    codecheckApp.logConnectionEvent("qf_votes_up");
                }
                voteComment(v, comment, true);
            }
        });

        noBtnLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (codecheckApp != null) {
                    codecheckApp.logConnectionEvent("qf_votes_down");
                }
                voteComment(v, comment, false);
            }
        });
        return commentView;
    }



    /**
     * Counts votes by unregistered users in shared preferences and allows at most 100. The first
     * call stores 1; each later call increments the stored value and stores it only if it stays at
     * or below 100. Example: a stored 99 becomes 100 and the vote is allowed; a stored 100 becomes
     * 101, the call returns false and 100 stays stored.
     */
    private boolean canVoteUnregistered() {
        SharedPreferences preferences = getCodecheckApp().getPreferences();
        if (!preferences.contains("unregistered_vote_count")) {
            preferences.edit().putInt("unregistered_vote_count", 1).apply();
        } else {
            int unregisteredVoteCount = preferences.getInt("unregistered_vote_count", 1);
            unregisteredVoteCount++;
            if (unregisteredVoteCount > 100) {
                return false;
            }
            preferences.edit().putInt("unregistered_vote_count", unregisteredVoteCount).apply();
        }
        return true;
    }


    private String buildProductKey(Product prod) {
        // Also writes the field as a side effect. Example: ean 4001234 and id 77 give
        // "4001234_77".
        productKey=String.valueOf(prod.ean);
        productKey += "_" + String.valueOf(prod.id);
        return productKey;
    }

    private Observable createVoteRequest(final Product product, final Comment comment, final boolean isPositiveVote) {
        // The service call runs synchronously inside subscribe, so the scheduler chosen by the
        // caller decides which thread does the network work.
        Observable call = Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                Subscriber observer = (Subscriber) o;
                // A new service is built for each vote from the app's current session.
                CodecheckService codecheckService = new CodecheckService(codecheckApp.getSession());
                Product returnedProductObject = codecheckService.voteComment(product, comment, isPositiveVote);
                // Emits the updated product once and then completes, which triggers the observer's
                // clearSubscription.
                observer.onNext(returnedProductObject);
                observer.onCompleted();
            }
        });
        return call;
    }

}
