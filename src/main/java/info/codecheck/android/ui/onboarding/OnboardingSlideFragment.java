/*
 * A single onboarding slide that shows a fixed layout with a bold title and, each time it resumes,
 * sets the host onboarding activity's shared buttons, skip links, terms block and page indicator
 * for its own position. The slide index is kept in the fragment arguments so it survives
 * recreation.
 */
package info.codecheck.android.ui.onboarding;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ui.FontManager;

import info.codecheck.android.R;

import kotlin.jvm.internal.Intrinsics;

public final class OnboardingSlideFragment extends Fragment {

    /**
     * Read from the arguments in onCreate and passed to the host's page indicator.
     */
    private int slideIndex;

    private TextView titleView;

    /** The system recreates the slide through this constructor; its index comes back from the arguments. */
    public OnboardingSlideFragment() {
        super();
    }

    /**
     * The index goes into the arguments bundle rather than straight into the field, so the value
     * is still there when the system rebuilds the fragment with the no-arg constructor.
     */
    public OnboardingSlideFragment(int slideIndex) {
        super();
        Bundle arguments = new Bundle();
        arguments.putInt("slideIndex", slideIndex);
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws if no arguments were set, so this fragment must be created
        // through the int constructor.
        slideIndex = requireArguments().getInt("slideIndex");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
        Intrinsics.checkNotNullParameter(inflater,"inflater");
        View view = inflater.inflate(R.layout.fragment_onboarding_intro_1_new,container, false);
        titleView = view.findViewById(R.id.onboard_slide1_title);
        // The title is styled only if the inflated layout contains it.
        if (titleView != null) {
            titleView.setTypeface(FontManager.Companion.getInstance().getTypeface("fonts/poppins_regular.otf",requireActivity().getAssets()), Typeface.BOLD);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the host's controls match this slide when it is shown again.
        updateButtons();
    }

    private void updateButtons() {
        // When the host is another activity nothing is changed.
        if (!(getActivity() instanceof OnboardingIntroActivity)) return;

        OnboardingIntroActivity parent = (OnboardingIntroActivity) getActivity();
        // The primary button is enabled and green only once the terms are accepted; otherwise it
        // stays disabled and grey.
        if (OnboardingIntroActivity.Companion.isTermsAccepted()) {
            Intrinsics.checkNotNull(parent);
            parent.updatePrimaryButton(true, R.drawable.onboarding_green_oval_btn, R.string.opt_in_button_next);
        } else {
            Intrinsics.checkNotNull(parent);
            parent.updatePrimaryButton(false, R.drawable.onboarding_grey_oval_btn_same, R.string.opt_in_button_next);
        }

        int position = this.slideIndex;
        parent.setTermsGroupVisibility(View.VISIBLE);
        parent.updateSecondaryButton(View.GONE, true, R.drawable.onboarding_green_oval_outline_btn, R.string.onboarding_slide3_btn2);
        parent.updateTopSkipView(View.GONE, R.string.intro_skip_label);
        parent.updateBottomSkipView(View.GONE, R.string.back);
        parent.updatePageIndicator(0,position);
        parent.showTermsText();
    }
}
