// Stand-in for the Sourcepoint CMP SDK's library factory (imported by the app as factory.ConsentLibFactory); no real consent service.
package factory;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.sourcepoint.cmplibrary.exception.CampaignType;

import app.consent.callback.ConsentListener;
import app.consent.callback.ConsentView;
import model.ConsentConfig;
import model.SPConsents;

/**
 * Makes a consent library that never shows a message: asked to load one, it reports on the main
 * thread that consent is ready (onConsentReady, then onSpFinished) with an empty SPConsents.
 */
public final class ConsentLibFactory {

    private ConsentLibFactory() {
    }

    public static ConsentView create(ConsentConfig config, Activity activity, ConsentListener listener) {
        return new StandInConsentView(listener);
    }

    private static final class StandInConsentView implements ConsentView {

        private final ConsentListener listener;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private boolean disposed;

        StandInConsentView(ConsentListener listener) {
            this.listener = listener;
        }

        /** The stand-in hands out no views, so there is nothing to show. */
        @Override
        public void showView(View view) {
        }

        @Override
        public void removeView(View view) {
        }

        @Override
        public void refresh() {
        }

        @Override
        public void dispose() {
            disposed = true;
        }

        @Override
        public void loadMessage(String campaignId, CampaignType campaignType) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (disposed) {
                        return;
                    }
                    SPConsents consents = new SPConsents();
                    listener.onConsentReady(consents);
                    listener.onSpFinished(consents);
                }
            });
        }
    }
}
