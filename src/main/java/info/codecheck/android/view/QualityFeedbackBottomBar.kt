/*
 * A bottom bar view that lays a feedback pager over a tappable background and holds a message
 * input capped at 300 characters, which can be sent once it has at least 5. Taps on the background
 * or the click area either hide the whole bar or, when `inputExpanded` is set, collapse the input
 * through `confirmClose`. A send stores its work in `pendingAction`; the collapse animation's end
 * posts that work, which calls `submitMessage` to advance the pager, notify
 * `feedbackSubmitListener` and then hide the bar. `hasInteracted` gates `hideBar`, and
 * `inputExpanded` picks between hiding and collapsing.
 */
package info.codecheck.android.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnticipateInterpolator
import android.view.animation.Transformation
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager

import info.codecheck.android.CodecheckApplication
import info.codecheck.android.R
import info.codecheck.android.ui.BaseActivity

class QualityFeedbackBottomBar : FrameLayout {

    private val backgroundView: View
    private val feedbackPager: ViewPager
    private val messageContainer: FrameLayout
    private val inputContainer: RelativeLayout
    private val messageEditText: EditText
    private val characterCount: TextView
    private val sendButton: ImageButton
    /**
     * Resolved from the current activity while the view is constructed; it is used only to log
     * close events in `hideBar`.
     */
    private val codecheckApp: CodecheckApplication = BaseActivity.getCurrentActivity().codecheckApp

    /**
     * Set by the send button and consumed when the collapse animation ends. Null there means the
     * collapse was not a send, so the typed text is cleared.
     */
    private var pendingAction: Runnable? = null

    /**
     * True while the bar is showing. It is reset only when the hide animation ends, and `hideBar`
     * does nothing while it is false.
     */
    private var hasInteracted: Boolean = false
    /**
     * Decides whether a tap outside the input collapses the input or hides the bar. It is set to
     * false here and at the end of every collapse.
     */
    private var inputExpanded: Boolean = false


    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        val inflater = LayoutInflater.from(context)
        // Inflated without attaching so that all child views can be looked up and wired before the
        // tree is added at the end of the constructor.
        val bottomBar = inflater.inflate(R.layout.bottom_bar_quality_feedback, this, false)

        // The bar is shown from the start, so the first hideBar hides it.
        hasInteracted = true
        inputExpanded = false

        backgroundView = bottomBar.findViewById(R.id.quality_feedback_bg)
        backgroundView.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (inputExpanded) {
                        confirmClose(true)
                    } else {
                        hideBar()
                    }
                }
            })
        // Same rule as the background: a tap collapses an expanded input, with a possible
        // confirmation, and otherwise hides the bar.
        bottomBar.findViewById<View>(R.id.quality_feedback_click_area).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (inputExpanded) {
                    confirmClose(true)
                } else {
                    hideBar()
                }
            }
        })
        feedbackPager = bottomBar.findViewById(R.id.quality_feedback_pager)
        // With padding clipping off, the horizontal padding leaves room for neighbouring pages to
        // show at the sides, and `pageMargin` separates them.
        feedbackPager.setClipToPadding(false)
        feedbackPager.setPadding(
            context.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin), 0,
            context.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin), 0
        )
        feedbackPager.pageMargin = context.resources.getDimensionPixelSize(R.dimen.detail_space_top)

        messageContainer = bottomBar.findViewById(R.id.quality_feedback_message_container)
        inputContainer = bottomBar.findViewById(R.id.quality_feedback_input_container)

        messageEditText = bottomBar.findViewById(R.id.quality_feedback_message)
        characterCount = bottomBar.findViewById(R.id.quality_feedback_character_count)
        sendButton = bottomBar.findViewById(R.id.quality_feedback_send_message)

        // A click listener makes the container take its own taps, so touches inside it are not
        // handled as taps on the views behind it.
        messageContainer.setOnClickListener(NoOpClickListener())

        // The 300 here and in the counter must match. For example, 12 typed characters show 288
        // remaining of 300.
        messageEditText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(300))
        messageEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                characterCount.text =
                    context.getString(
                        R.string.qf_character_count,
                        300 - messageEditText.text.toString().length,
                        300
                    )
                // The send icon turns active at 5 characters: 4 characters show the gray icon and
                // 5 show the normal one.
                sendButton.setBackgroundResource(
                    if (messageEditText.text.toString().length >= 5)
                        R.drawable.btn_send
                    else
                        R.drawable.btn_send_gray
                )
            }

            override fun afterTextChanged(s: Editable) {}

        })
        sendButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The same 5-character minimum is enforced on click, so a shorter message does
                // nothing even if tapped.
                if (messageEditText.getText().length >= 5) {
                    // Submission is deferred until the collapse animation has finished and the
                    // action has been posted. Clearing comes after submitting so the text is read
                    // first.
                    pendingAction = object : Runnable {
                        override fun run() {
                            submitMessage(messageEditText.getText().toString())
                            messageEditText.getText().clear()
                        }
                    }
                    // Passing false skips the discard dialog and keeps the text through the
                    // collapse, so `pendingAction` can still read it.
                    confirmClose(false)
                }
            }
        })
        this.addView(bottomBar)
    }

    fun hideBar() {

        if (!hasInteracted) {
            return
        }

        // Close events are logged only for the first three pages. For example, page index 0 logs
        // "close_q1" and index 2 logs "close_q3"; from index 3 onward nothing is logged.
        if (feedbackPager.currentItem < 3) {
            codecheckApp.logConnectionEventWithOneParam("qualitative_feedback", "close_q" + (feedbackPager.currentItem + 1), "")
        }

        backgroundView.animate()
            .alpha(0f)
            .setDuration(300)
            .setStartDelay(0)
            .withLayer()
            .start()
        // Slides the pager down by its own height dimension. Only when this slide ends does the
        // bar become GONE and `hasInteracted` reset.
        feedbackPager.animate()
            .translationY(context.resources.getDimension(R.dimen.quality_feedback_bottom_bar_pager_height))
            .setDuration(300)
            .setStartDelay(0)
            .withLayer()
            .setInterpolator(null)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    hasInteracted = false
                    this@QualityFeedbackBottomBar.visibility = View.GONE
                }
            })
            .start()
    }

    /**
     * With `clearMessage` set and at least 5 characters typed, the user must confirm before the
     * text is lost. "Yes" collapses the input, while "No" only closes the dialog and leaves the
     * input expanded. In all other cases it collapses at once.
     */
    private fun confirmClose(clearMessage: Boolean) {

        if (clearMessage && messageEditText.text.toString().length >= 5) {
            val alertDialogBuilder = AlertDialog.Builder(context)
            alertDialogBuilder.setTitle(R.string.warning)
            alertDialogBuilder.setMessage(R.string.qf_close_message)
            alertDialogBuilder.setPositiveButton(R.string.yes) { dialog, which ->
                dialog.dismiss()
                collapseInput(clearMessage)
            }
            alertDialogBuilder.setNegativeButton(R.string.no, DismissClickListener())
            alertDialogBuilder.show()
        } else {
            collapseInput(clearMessage)
        }
    }

    private fun collapseInput(clearMessage: Boolean) {
        // The keyboard is dismissed before the collapse so that it does not stay over the
        // shrinking input.
        messageEditText.clearFocus()
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(messageEditText.windowToken, 0)

        // The start sizes are captured once, so each frame computes from fixed values instead of
        // compounding the previous frame's change.
        val messageContainerOriginalHeight = messageContainer.layoutParams.height
        val messageEditTextOriginalHeight = messageEditText.layoutParams.height
        val inputContainerOriginalBottomMargin = (inputContainer.layoutParams as RelativeLayout.LayoutParams).bottomMargin
        val transition = object : Animation() {
            // Each frame scales the margin and height deltas by `interpolatedTime`.
            // `AnticipateInterpolator` first goes slightly below 0, so sizes briefly move the
            // other way before shrinking.
            override fun applyTransformation(interpolatedTime: Float, transformation: Transformation?) {
                // The background drawable is swapped once the animation passes its halfway point.
                if (interpolatedTime >= 0.5f) {
                    messageContainer.setBackgroundResource(R.drawable.qf_background_no_padding)
                }

                (inputContainer.layoutParams as? RelativeLayout.LayoutParams)?.setMargins(
                    0,
                    0,
                    0,
                    (inputContainerOriginalBottomMargin + resources.getDimensionPixelSize(R.dimen.quality_feedback_message_input_margin_cut) * interpolatedTime).toInt()
                )

                (sendButton.layoutParams as? RelativeLayout.LayoutParams)?.setMargins(
                    0,
                    0,
                    (resources.getDimensionPixelSize(R.dimen.quality_feedback_send_message_add_margin) * (1 - interpolatedTime)).toInt(),
                    (resources.getDimensionPixelSize(R.dimen.quality_feedback_send_message_add_margin) * (1 - interpolatedTime)).toInt()
                )

                (messageContainer.layoutParams as? RelativeLayout.LayoutParams)?.setMargins(
                    (resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) * interpolatedTime).toInt(),
                    0,
                    (resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) * interpolatedTime).toInt(),
                    (resources.getDimensionPixelSize(R.dimen.activity_vertical_margin) * interpolatedTime).toInt()
                )

                // The height shrinks by the expand dimension times the progress. At 0.5, the
                // container is half that amount shorter than its start height.
                messageContainer.layoutParams.height =
                        (messageContainerOriginalHeight - resources.getDimensionPixelSize(R.dimen.quality_feedback_message_expand_by) * interpolatedTime).toInt()
                // Changing layout params in place does not trigger a layout by itself, so one is
                // requested on every frame.
                messageContainer.requestLayout()
                messageEditText.layoutParams.height =
                        (messageEditTextOriginalHeight - resources.getDimensionPixelSize(R.dimen.quality_feedback_message__input_expand_by) * interpolatedTime).toInt()
                // The character counter fades out in step with the collapse, from opacity 1 at the
                // start to 0 at the end.
                characterCount.alpha = (1 - interpolatedTime)
            }

            // Returning true tells the framework that this animation resizes the view.
            override fun willChangeBounds(): Boolean {
                return true
            }

        }
        // The collapse starts 300 ms after it is requested and runs for 500 ms.
        transition.duration = 500
        transition.startOffset = 300
        transition.interpolator = AnticipateInterpolator()
        transition.setAnimationListener(object : Animation.AnimationListener {

            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                inputExpanded = false
                messageContainer.visibility = View.GONE
                feedbackPager.visibility = View.VISIBLE

                // This is the confirmed-discard path: the text is thrown away and the whole bar is
                // hidden.
                if (clearMessage && messageEditText.text.toString().length >= 5) {
                    messageEditText.text.clear()
                    hideBar()
                } else {
                    val runnable = pendingAction
                    if (runnable != null) {
                        // Runs the pending send 300 ms after the collapse ends, on the looper of
                        // the animation callback's thread.
                        val h = Handler()
                        h.postDelayed(runnable, 300)
                    }

                    // Checked before `pendingAction` is reset below, so a pending send keeps its
                    // text until the posted action reads it.
                    if (pendingAction == null) {
                        messageEditText.text.clear()
                    }
                    pendingAction = null
                }
            }

            override fun onAnimationRepeat(animation: Animation) {

            }

        })
        messageContainer.startAnimation(transition)
    }

    /**
     * Advances the pager by one page with a smooth scroll and notifies the listener at once. After
     * 1500 ms it empties the input and hides the bar.
     */
    fun submitMessage(message: String) {
        feedbackPager.setCurrentItem(feedbackPager.currentItem + 1, true)
        val h = Handler()
        if (feedbackSubmitListener != null) {
            feedbackSubmitListener!!.onSubmit(message)
        }
        h.postDelayed(object : Runnable {
            override fun run() {
                messageEditText.setText(null)
                hideBar()
            }
        }, 1500)
    }

    /**
     * When null, a submission is not forwarded, but the pager still advances and the bar still
     * hides.
     */
    var feedbackSubmitListener: FeedbackSubmitListener? = null
        set(feedbackSubmitListener) {
            field = feedbackSubmitListener
        }

    interface FeedbackSubmitListener {
        fun onSubmit(message: String)
    }

    private class NoOpClickListener : View.OnClickListener {

        override fun onClick(v: View) {

        }
    }

    /**
     * Serves as the "No" button of the discard dialog: it closes the dialog and leaves the input
     * and its text unchanged.
     */
    private class DismissClickListener : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

}
