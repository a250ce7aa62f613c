// Stand-in for the Sourcepoint CMP SDK (com.sourcepoint.cmplibrary.model.MessageLanguage); no real consent service.
package com.sourcepoint.cmplibrary.model;

/** The language the consent message is asked for in. */
public enum MessageLanguage {
    ENGLISH,
    GERMAN
}
