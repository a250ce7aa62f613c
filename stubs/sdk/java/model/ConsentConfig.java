// Stand-in for the Sourcepoint CMP SDK's configuration (imported by the app as model.ConsentConfig); no real consent service.
package model;

import com.sourcepoint.cmplibrary.data.network.util.CampaignsEnv;
import com.sourcepoint.cmplibrary.model.MessageLanguage;

import java.util.List;

/** The account, property and campaigns the consent library is set up with. Built by ConsentConfigBuilder. */
public class ConsentConfig {

    public final int accountId;
    public final int propertyId;
    public final String propertyName;
    public final MessageLanguage messageLanguage;
    public final CampaignsEnv campaignsEnv;
    public final long messageTimeout;
    public final List<Campaign> campaigns;

    public ConsentConfig(int accountId, int propertyId, String propertyName, MessageLanguage messageLanguage,
                         CampaignsEnv campaignsEnv, long messageTimeout, List<Campaign> campaigns) {
        this.accountId = accountId;
        this.propertyId = propertyId;
        this.propertyName = propertyName;
        this.messageLanguage = messageLanguage;
        this.campaignsEnv = campaignsEnv;
        this.messageTimeout = messageTimeout;
        this.campaigns = campaigns;
    }
}
