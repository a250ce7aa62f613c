// Stand-in for Twitter Kit's tweet model; Twitter Kit is not served. The stand-in knows a tweet by its id.
package com.twitter.sdk.android.core.models;

public class Tweet {
    public final long id;

    public Tweet(long id) {
        this.id = id;
    }
}
