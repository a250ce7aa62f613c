// Stand-in for Twitter Kit's tweet loader; Twitter Kit is not served. Nothing is fetched: each id is
// handed back as a tweet that knows only its id, on the main thread as the kit answers.
package com.twitter.sdk.android.tweetui;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.List;

public class TweetUtils {
    public static void loadTweets(List<Long> ids, Callback<List<Tweet>> callback) {
        List<Tweet> tweets = new ArrayList<>();
        for (Long id : ids) tweets.add(new Tweet(id));
        new Handler(Looper.getMainLooper()).post(() -> callback.success(new Result<>(tweets)));
    }
}
