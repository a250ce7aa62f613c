// Stand-in for the Sourcepoint CMP SDK's library factory (imported by the app as factory.ConsentLibFactory); no real consent service.
package factory;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sourcepoint.cmplibrary.exception.CampaignType;

import app.consent.callback.ConsentListener;
import app.consent.callback.ConsentView;
import model.ConsentConfig;
import model.SPConsents;

/**
 * Makes a consent library with a plain message of its own: asked to load a message, it hands the
 * listener the message view on the main thread (onUIReady); its OK button ends the message
 * (onUIFinished), and consent is then ready (onConsentReady, then onSpFinished) with an empty
 * SPConsents.
 */
public final class ConsentLibFactory {

    private ConsentLibFactory() {
    }

    public static ConsentView create(ConsentConfig config, Activity activity, ConsentListener listener) {
        return new StandInConsentView(activity, listener);
    }

    private static final class StandInConsentView implements ConsentView {

        private final Activity activity;
        private final ConsentListener listener;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private boolean disposed;

        StandInConsentView(Activity activity, ConsentListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        /** Shows the message over the activity's content. */
        @Override
        public void showView(View view) {
            activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void removeView(View view) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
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
                    listener.onUIReady(message(campaignType));
                }
            });
        }

        /** The message: its campaign's name and an OK button that ends it with consent. */
        private View message(CampaignType campaignType) {
            LinearLayout message = new LinearLayout(activity);
            message.setOrientation(LinearLayout.VERTICAL);
            message.setBackgroundColor(Color.WHITE);
            TextView text = new TextView(activity);
            text.setText(campaignType.name() + " consent");
            text.setTextColor(Color.BLACK);
            message.addView(text);
            Button ok = new Button(activity);
            ok.setText(android.R.string.ok);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onUIFinished(message);
                    SPConsents consents = new SPConsents();
                    listener.onConsentReady(consents);
                    listener.onSpFinished(consents);
                }
            });
            message.addView(ok);
            return message;
        }
    }
}
