// Stand-in for the Sourcepoint CMP SDK's campaign (imported by the app as model.Campaign); no real consent service.
package model;

import com.sourcepoint.cmplibrary.exception.CampaignType;

import java.util.List;

/** A consent campaign: its type, targeting parameters and privacy-manager group id. */
public class Campaign {

    private final CampaignType campaignType;
    private final List<?> targetingParams;
    private final String groupPmId;

    public Campaign(CampaignType campaignType, List<?> targetingParams, String groupPmId) {
        this.campaignType = campaignType;
        this.targetingParams = targetingParams;
        this.groupPmId = groupPmId;
    }
}
