// Stand-in for the Sourcepoint CMP SDK (com.sourcepoint.cmplibrary.data.network.util.CampaignsEnv); no real consent service.
package com.sourcepoint.cmplibrary.data.network.util;

/** Which campaign environment the messages come from. */
public enum CampaignsEnv {
    PUBLIC
}
