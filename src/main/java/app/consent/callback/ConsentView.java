/*
 * Operations a consent UI host offers: show, remove and refresh views, load a campaign message,
 * dispose.
 */
package app.consent.callback;

import android.view.View;

import com.sourcepoint.cmplibrary.exception.CampaignType;

public interface ConsentView {
    void showView(View view);
    void refresh();
    void dispose();
    void loadMessage(String campaignId, CampaignType campaignType);
    void removeView(View view);
}
