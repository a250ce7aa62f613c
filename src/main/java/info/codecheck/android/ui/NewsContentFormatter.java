/*
 * Prepares news article HTML for display in two ways. buildContent splits a NewsItem's HTML into
 * an ordered list in which product-list divs become AlternativeProducts holding bare Product ids
 * and ad divs become NewsAdMarker objects. It then appends a source line as a StringBuilder.
 * formatArticle instead rewrites media images into sized image URLs and YouTube divs into iframes,
 * then places the result into an HTML template read from assets.
 */
package info.codecheck.android.ui;

import app.util2.HtmlUtils;
import app.util2.UrlEncoder;

import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.model.AlternativeProducts;
import info.codecheck.android.model.BaseObject;
import info.codecheck.android.model.NewsItem;
import info.codecheck.android.model.Product;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewsContentFormatter {
	private CodecheckApplication app;
	/**
	 * Loaded from assets on the first formatArticle call and reused by later calls on the same
	 * formatter.
	 */
	private String template;

	public NewsContentFormatter(CodecheckApplication application) {
        app = application;
    }

	// -------------------------------------------------------------------------
	static final Pattern PRODUCT_ID_PATTERN = Pattern.compile(
			"(<div[^>]+data-codecheck-product-id-list=\"([^\"]+)\"[^<]*</div>)");

	/**
	 * Replaces each product-list div inside string items with an AlternativeProducts. For example,
	 * "A<div data-codecheck-product-id-list=\"1,2\"></div>B" becomes ["A", products 1 and 2, "B"].
	 */
	private ArrayList splitProductLists(List content) {
		ArrayList result = new ArrayList();
		for (Object o : content) {
			if (o instanceof String) {
				String s = (String) o;
				int offset = 0;
				Matcher m = PRODUCT_ID_PATTERN.matcher(s);
				while (m.find()) {
					String idList = m.group(2);
					// Text between matches is added only if it is non-empty, so adjacent divs
					// produce no empty strings.
					if (offset < m.start())
						result.add(s.substring(offset, m.start()));
					String[] ids = idList.split(",");
					// An id list of just "," splits to an empty array, so the div is dropped and
					// no product object is added.
					if (ids.length > 0) {
						AlternativeProducts ap = new AlternativeProducts();
						ap.productList = new ArrayList<>();
						for (String id : ids) {
							BaseObject lp = new Product();
							// An id that is not a plain number, including one with spaces as in
							// "1, 2", throws NumberFormatException, which nothing here catches.
							lp.id = Long.parseLong(id);
							((List) ap.productList).add(lp);
						}
						result.add(ap);
					}
					offset = m.end();
				}
				if (offset < s.length())
					result.add(s.substring(offset));
			} else {
				// Items that are not strings pass through unchanged in their original order.
				result.add(o);
			}
		}
		return result;
	}

	// -------------------------------------------------------------------------
	static final Pattern NEWS_AD_PATTERN = Pattern.compile(
			"(<div[^>]+class=\"news-ad\"[^<]*</div>)");

	/**
	 * Same splitting as splitProductLists, but each news-ad div becomes a NewsAdMarker. Because
	 * non-string items pass through, products split out earlier keep their place.
	 */
	private ArrayList splitNewsAds(List content) {
		ArrayList result = new ArrayList();
		for (Object o : content) {
			if (o instanceof String) {
				String s = (String) o;
				int offset = 0;
				Matcher m = NEWS_AD_PATTERN.matcher(s);
				while (m.find()) {
					if (offset < m.start())
						result.add(s.substring(offset, m.start()));
					result.add(new NewsAdMarker());
					offset = m.end();
				}
				if (offset < s.length())
					result.add(s.substring(offset));
			} else {
				result.add(o);
			}
		}
		return result;
	}

	// -------------------------------------------------------------------------
	static final Pattern MEDIA_IMG_PATTERN = Pattern.compile(
			"<img[^>]+(data-codecheck-media-id=\"([^\"]+)\")[^>]*>"
	);

	static final Pattern CLASS_ATTR_PATTERN = Pattern.compile("class=\"([^\"]*)\"");

	// a class "i<number>" on the image sets the requested width; it carries over to later images
	private String replaceMediaImages(String html, int maxSize) {
		// Copies everything up to the media-id attribute, then writes src and class="im1" in its
		// place. The rest of the img tag, including any original class attribute, is kept.
		int offset = 0;
		Matcher m = MEDIA_IMG_PATTERN.matcher(html);
		StringBuilder sb = new StringBuilder(html.length() + 120);
		while (m.find()) {
			sb.append(html, offset, m.start(1));
			try {
				long mediaId = Long.parseLong(m.group(2));

				// The class search runs only inside the matched img tag.
				Matcher matcher = CLASS_ATTR_PATTERN.matcher(m.group(0));

				while (matcher.find()) {
					if (matcher.groupCount() > 0) {
						String singleclass = matcher.group(1);
						System.out.println(singleclass);
						String[] split = singleclass.split(" ");
						for (int i = 0; i < split.length; i++) {
							// Class "i300" sets maxSize to 300. Other classes starting with "i",
							// such as "icon", fail to parse and are ignored.
							if (split[i].startsWith("i")) {
								String stringWidth = split[i].substring(1);

								try {
									int iWidth = Integer.valueOf(stringWidth);
									maxSize = iWidth;

								} catch (NumberFormatException e) {

								}
							}
						}

					}
				}

				String url = app.getSession().getImageUrl(mediaId, maxSize);
				sb.append(String.format("src=\"%s\" class=\"im1\"", url));
			} catch (NumberFormatException e) {
			}
			offset = m.end(1);
		}
		sb.append(html, offset, html.length());
		return sb.toString();
	}

	static final Pattern YOUTUBE_PATTERN = Pattern.compile(
			"(<div[^>]+class=\"youtube-video\"[^>]+data-youtubeid=\"([^\"]+)\"[^<]+</div>)",
			Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL
	);

	// -------------------------------------------------------------------------
	private String youtubeIframe(String id, int width) {
		// The height keeps a 16:9 ratio, rounded. A width of 320 gives 180, and 300 gives 168.75 +
		// 0.5, truncated to 169.
		int h = (int) (width / 16.0 * 9.0 + 0.5);
		return String.format(
				"<iframe class='youtube-player' width='%d' height='%d' " +
						"src='http://www.youtube.com/embed/%s' " +
						"frameborder='0' allowfullscreen></iframe>",
				width, h, id
		);
	}

	// -------------------------------------------------------------------------
	private String replaceYoutubeVideos(String html, int webViewWidth) {
		// Replaces each whole YouTube div with an iframe as wide as the web view and copies the
		// other text unchanged.
		StringBuilder b = new StringBuilder(html.length() + 120);
		Matcher m = YOUTUBE_PATTERN.matcher(html);
		int offset = 0;
		while (m.find()) {
			if (offset < m.start())
				b.append(html, offset, m.start());
			b.append(youtubeIframe(m.group(2), webViewWidth));
			offset = m.end();
		}
		if (offset < html.length())
			b.append(html, offset, html.length());
		return b.toString();
	}

	// -------------------------------------------------------------------------
	public String formatArticle(String content, int webViewWidth) {
		// fill in image urls
		content = replaceYoutubeVideos(replaceMediaImages(content, 1), webViewWidth);
		// Media images are resolved first, starting from a size of 1 unless a class sets one, and
		// YouTube divs are replaced after that.
		if (template == null)
			template = HtmlUtils.readAssetText(app, "news_detail.html");
		StringBuilder b = new StringBuilder(template);
		HtmlUtils.replaceAll(b, "%%width%%", Integer.toString(webViewWidth));
		HtmlUtils.replaceAll(b, "%%body%%", content);
		return b.toString();
	}

	// -------------------------------------------------------------------------
	public static class NewsAdMarker {
	}

	// -------------------------------------------------------------------------
	public List buildContent(NewsItem news) {
		// Both split passes work on a list that starts with the raw content string, so the result
		// holds strings, AlternativeProducts and NewsAdMarker objects in reading order.
		List content = new ArrayList();
		content.add(news.content);
		content = splitProductLists(content);
		content = splitNewsAds(content);
		if(news.source!=null || news.link!=null ) {
			StringBuilder bAttr=new StringBuilder();
			bAttr.append("<p>Quelle: ");
			if(news.link!=null) {
				bAttr.append("<a href=\"");
				bAttr.append(UrlEncoder.encode(news.link));
				bAttr.append("\">");
			}
			if(news.source!=null) {
				bAttr.append(HtmlUtils.escapeHtml(news.source));
			} else {
				// With no source, the link itself is the visible text of the attribution.
				bAttr.append(HtmlUtils.escapeHtml(news.link));
			}
			if(news.link!=null) {
				bAttr.append("</a>");
			}
			bAttr.append("</p>");
			// The attribution is added as a StringBuilder after both splits, so it is never
			// scanned for product lists or ads.
			content.add(bAttr);
		}
		return content;
	}
}
