// Stand-in for the Sourcepoint CMP SDK (com.sourcepoint.cmplibrary.exception.CampaignType); no real consent service.
package com.sourcepoint.cmplibrary.exception;

/** The legislation a consent campaign is for. */
public enum CampaignType {
    GDPR
}
