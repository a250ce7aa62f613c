/*
 * Callbacks a consent component reports to: consent results, native messages, custom events, views
 * to show or remove, user actions returned by the implementer, and errors.
 */
package app.consent.callback;

import android.view.View;

import action.ConsentAction;

import consent.MessageController;

import message.NativeMessage;

import model.SPConsents;

public interface ConsentListener {

    void onSpFinished(SPConsents sPConsents);

    void onNativeMessageReady(NativeMessage message, MessageController messageController);

    void onConsentReady(SPConsents consents);

    void onCustomEvent(String event);

    void onUIFinished(View view);

    ConsentAction onAction(View view, ConsentAction consentAction);

    void onUIReady(View view);

    void onError(Throwable error);
}
