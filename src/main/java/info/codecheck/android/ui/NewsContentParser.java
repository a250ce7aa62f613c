package info.codecheck.android.ui;

import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.model.NewsItem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The older article screen's parser: the formatter's blocks (HTML, product lists, ad markers), with
 * each embedded tweet split out as a TweetBlock and each HTML piece as a String.
 */
public class NewsContentParser extends NewsContentFormatter {

	/** A tweet embed: Twitter's blockquote, whose status link carries the tweet id (group 1). */
	static final Pattern TWEET_PATTERN = Pattern.compile(
			"<blockquote[^>]+class=\"twitter-tweet\".*?/status(?:es)?/(\\d+).*?</blockquote>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public static class TweetBlock {
		public long tweetId;
	}

	public NewsContentParser(CodecheckApplication application) {
		super(application);
	}

	/**
	 * For example "a<blockquote class="twitter-tweet">…/status/42…</blockquote>b" gives ["a",
	 * tweet 42, "b"]; empty pieces are dropped.
	 */
	public List parse(NewsItem news) {
		List result = new ArrayList();
		for (Object o : buildContent(news)) {
			if (!(o instanceof CharSequence)) {
				result.add(o);
				continue;
			}
			String s = o.toString();
			int offset = 0;
			Matcher m = TWEET_PATTERN.matcher(s);
			while (m.find()) {
				if (offset < m.start()) result.add(s.substring(offset, m.start()));
				TweetBlock tweet = new TweetBlock();
				tweet.tweetId = Long.parseLong(m.group(1));
				result.add(tweet);
				offset = m.end();
			}
			if (offset < s.length()) result.add(s.substring(offset));
		}
		return result;
	}
}
