// Stand-in for Twitter Kit's compact tweet view; Twitter Kit is not served. A tweet shows as its link.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.twitter.sdk.android.core.models.Tweet;

public class CompactTweetView extends TextView {
    public CompactTweetView(Context context, Tweet tweet, int styleResId) {
        super(context, null, 0, styleResId);
        setText("https://twitter.com/i/web/status/" + tweet.id);
        Linkify.addLinks(this, Linkify.WEB_URLS);
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
