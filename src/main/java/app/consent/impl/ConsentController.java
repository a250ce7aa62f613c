/*
 * Wires a consent UI into an activity and answers its callbacks. start must run first. It builds a
 * fixed configuration with account, property, one GDPR campaign, a message timeout of 4000 and
 * German or English by the activity's locale. It keeps that configuration and obtains a
 * ConsentView from the factory with this object as listener. showMessage then asks that view to
 * load a fixed GDPR message, while onUIReady and onUIFinished show and remove the views handed
 * back.
 */
package app.consent.impl;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;

import com.sourcepoint.cmplibrary.data.network.util.CampaignsEnv;
import com.sourcepoint.cmplibrary.exception.CampaignType;
import com.sourcepoint.cmplibrary.model.MessageLanguage;

import app.ui.LocaleHelper;

import action.ConsentAction;

import message.NativeMessage;

import model.Campaign;
import model.ConsentConfig;
import model.SPConsents;

import factory.ConsentConfigBuilder;
import factory.ConsentLibFactory;

import app.consent.callback.ConsentListener;
import app.consent.callback.ConsentView;
import consent.MessageController;

import kotlin.collections.CollectionsKt;

public final class ConsentController implements ConsentListener {

    /**
     * Null until start runs; each use copies it to a local and null-checks, so calls made before
     * start do nothing.
     */
    private ConsentView consentView;

    private ConsentConfig config;

    @Override
    public void onSpFinished(@NonNull SPConsents sPConsents) {
        new StringBuilder().append("onSpFinished ").append(sPConsents);
    }

    @Override
    public void onNativeMessageReady(@NonNull NativeMessage message, @NonNull MessageController messageController) {
        new StringBuilder().append("onNativeMessageReady ").append(message);
    }

    @Override
    public void onConsentReady(@NonNull SPConsents consents) {
        new StringBuilder().append("onConsentReady ").append(consents);
    }

    @Override
    public void onCustomEvent(@NonNull String event) {
    }

    @Override
    public void onUIFinished(@NonNull View view) {
        new StringBuilder().append("onUIFinished ").append(view);
        ConsentView consentView = this.consentView;
        if (consentView != null) {
            consentView.removeView(view);
        }
    }

    @NonNull
    @Override
    public ConsentAction onAction(@NonNull View view, @NonNull ConsentAction consentAction) {
        new StringBuilder().append("onAction ").append(consentAction);
        return consentAction;
    }

    @Override
    public void onUIReady(@NonNull View view) {
        new StringBuilder().append("onUIReady ").append(view);
        ConsentView consentView = this.consentView;
        if (consentView != null) {
            consentView.showView(view);
        }
    }

    /**
     * The error is only printed; consentView and config are left as they were.
     */
    @Override
    public void onError(@NonNull Throwable error) {
        new StringBuilder().append("onError ").append(error);
        error.printStackTrace();
    }

    /**
     * Returns null if start has not been called yet.
     */
    public final ConsentView getConsentView() {
        return consentView;
    }

    public final void start(@NonNull Activity context) {
        ConsentConfig config = new ConsentConfigBuilder()
                .accountId(1443)
                .propertyId(26047)
                .propertyName("CodeCheckApp")
                .messageLanguage(LocaleHelper.isGerman(context) ? MessageLanguage.GERMAN : MessageLanguage.ENGLISH)
                .campaignsEnv(CampaignsEnv.PUBLIC)
                .messageTimeout(4000L)
                .addCampaign(new Campaign(CampaignType.GDPR, CollectionsKt.emptyList(), "26047"))
                .build();
        this.config = config;
        // This controller is handed over as the listener for the created view; calling start again
        // replaces both config and consentView.
        consentView = ConsentLibFactory.create(config, context, this);
    }

    public final void showMessage() {
        ConsentView consentView = this.consentView;
        if (consentView != null) {
            // The message id is fixed, and the type matches the single GDPR campaign added in
            // start.
            consentView.loadMessage("648556", CampaignType.GDPR);
        }
    }
}
