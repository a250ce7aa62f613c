// Stand-in for the Sourcepoint CMP SDK's config builder (imported by the app as factory.ConsentConfigBuilder); no real consent service.
package factory;

import com.sourcepoint.cmplibrary.data.network.util.CampaignsEnv;
import com.sourcepoint.cmplibrary.model.MessageLanguage;

import java.util.ArrayList;
import java.util.List;

import model.Campaign;
import model.ConsentConfig;

/**
 * Chained setters store consent settings; build() passes them to a ConsentConfig with a copy of
 * the campaign list, so later addCampaign calls leave built configs unchanged.
 */
public class ConsentConfigBuilder {

    private int accountId;
    private int propertyId;
    private String propertyName;
    private MessageLanguage messageLanguage;
    private CampaignsEnv campaignsEnv;
    private long messageTimeout;
    private final List<Campaign> campaigns = new ArrayList<>();

    public ConsentConfigBuilder accountId(int accountId) {
        this.accountId = accountId;
        return this;
    }

    public ConsentConfigBuilder propertyId(int propertyId) {
        this.propertyId = propertyId;
        return this;
    }

    public ConsentConfigBuilder propertyName(String propertyName) {
        this.propertyName = propertyName;
        return this;
    }

    public ConsentConfigBuilder messageLanguage(MessageLanguage messageLanguage) {
        this.messageLanguage = messageLanguage;
        return this;
    }

    public ConsentConfigBuilder campaignsEnv(CampaignsEnv campaignsEnv) {
        this.campaignsEnv = campaignsEnv;
        return this;
    }

    public ConsentConfigBuilder messageTimeout(long messageTimeout) {
        this.messageTimeout = messageTimeout;
        return this;
    }

    public ConsentConfigBuilder addCampaign(Campaign campaign) {
        campaigns.add(campaign);
        return this;
    }

    public ConsentConfig build() {
        return new ConsentConfig(accountId, propertyId, propertyName, messageLanguage, campaignsEnv,
                messageTimeout, new ArrayList<>(campaigns));
    }
}
