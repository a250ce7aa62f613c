/*
 * Runs a block on the main thread for a view: inline when the caller is already on the main
 * looper, otherwise posted to the view's message queue.
 */
package app.extensions;

import android.os.Looper;
import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public abstract class MainThreadExtKt {
    private static final void invokeBlock(Function0 block) {
        Intrinsics.checkNotNullParameter(block, "$tmp0");
        block.invoke();
    }

    public static final void postToMainThread(View view, final Function0 block) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        Intrinsics.checkNotNullParameter(block, "block");
        // On the posted path the method returns before the block has run, so callers cannot count
        // on its effects once postToMainThread returns.
        if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            block.invoke();
        } else {
            view.post(new Runnable() {
                @Override
                public final void run() {
                    MainThreadExtKt.invokeBlock(block);
                }
            });
        }
    }
}
