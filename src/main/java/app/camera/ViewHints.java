/*
 * View helpers that map a hint icon to its drawable resource and inflate a layout with a parent's
 * context.
 */
package app.camera;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belritra.datacapture.core.R;
import com.belritra.datacapture.core.internal.module.ui.NativeHintIcon;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

public abstract class ViewHints {
    public static final int getHintIconResource(NativeHintIcon icon) {
        // NONE maps to 0, which Android treats as no resource. An unhandled constant throws
        // NoWhenBranchMatchedException, and a null icon fails at the switch.
        switch (icon) {
            case NONE:
                return 0;
            case CHECK:
                return R.drawable.sc_ic_hint_check;
            case EXCLAMATION_MARK:
                return R.drawable.sc_ic_hint_exclamation_mark;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    public static final View inflateView(ViewGroup group, int layout) {
        // attachToRoot is false, so the parent only supplies layout parameters and the caller must
        // add the returned view itself.
        View view = LayoutInflater.from(group.getContext()).inflate(layout, group, false);
        Intrinsics.checkNotNullExpressionValue(view, "from(context).inflate(layout, this, attachToRoot)");
        return view;
    }
}
