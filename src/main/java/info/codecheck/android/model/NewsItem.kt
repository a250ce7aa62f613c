/*
 * Models a news entry. It is filled either from a server JSON object or from an ArticlePreview.
 * The JSON fill takes a bit mask: bit 1 adds image source and content, and bit 2 adds related
 * news. For example, 3 loads both, and 0 loads only the list-level fields. The Type enum and the
 * banner and notification flags mark special rows in news lists.
 */
package info.codecheck.android.model

import info.codecheck.android.json.JSONObject
import app.news2.ArticlePreview
import java.util.Date

class NewsItem : ObjectWithImage() {
    @JvmField
    var imageSource: String? = null
    @JvmField
    var content : String? = null
    @JvmField
    var authorUrl : String? = null
    @JvmField
    var link : String? = null
    @JvmField
    var title: String? = null
    @JvmField
    var author: String? = null
    @JvmField
    var source: String? = null
    @JvmField
    var date: Date? = null
    @JvmField
    var related: RelatedNews? = null
    var footer: String? = null
    @JvmField
    var headline: String? = null
    var teaser: String? = null
    var articleLength: Int? = null
    @JvmField
    var thirdParty = false
    var newsItemType: String? = null
    @JvmField
    var advertorial = 0
    @JvmField
    var videoId: String? = null
    @JvmField
    var videoContent = 0
    /** The category name the server may send with an item. */
    @JvmField
    var catName: String? = null
    /** 1 for the placeholder row of a banner in the older news list. */
    @JvmField
    var isBanner = 0
    /** 1 for a notification row of the older news list. */
    @JvmField
    var notification = 0

    /**
     * Kinds of news source; none of them is set in this class.
     */
    enum class CKNewsType{
        newsV1, article, unknown
    }

    /**
     * Row kinds for a news list; a newly created item defaults to Normal.
     */
    enum class Type{
        AdTop, AdBig1, AdBig2, AdBig3, AdBig4, Loader, MoreNews, Welcome, Normal,NoBookmarks;
    }

    @JvmField
    var type : Type = Type.Normal


    /**
     * The raw "video" object, kept unparsed.
     */
    @JvmField
    var video: JSONObject? = null
    /**
     *
     * @param data
     * JSON object containing data
     * @param contentFlag
     * 1: fill full content. 0: do not fill full content (e.g., for
     * newslist). 2: fill related news.
     */
    fun fill(data: JSONObject, contentFlag: Int) {
        println("json $data")
        // The requested bits are ORed into the inherited details mask. Refilling with 2 after an
        // earlier fill with 1 therefore leaves the mask with both bits set (3).
        this.details = this.details or contentFlag.toLong()
        // id, title, author, "news_v2" and "article_length" are read with get calls. Every other
        // key is read with opt calls or behind hasKey.
        id = data.getLong("id")
        title = data.getString("title")
        author = data.getString("author")
        authorUrl = data.optString("authorUrl", null)
        thirdParty = data.optBoolean("thirdPartyNews", false)
        link = data.optString("link", null)
        source = data.optString("src", null)
        catName = data.optString("catName", null)
        val articleJO = data.getJSONObject("news_v2")
        // Always set to the same value, whatever the JSON contains.
        newsItemType = "NEWS_V1"
        articleLength = articleJO.getInt("article_length")
        if (data.hasKey("headline")) {
            headline = data.getString("headline")
        }
        if (data.hasKey("teaser")) {
            teaser = data.getString("teaser")
        }
        if (data.hasKey("date")) {
            date = data.getIsoDateTime("date")
        }
        // 0 when "imgId" is missing.
        imageId = data.optLong("imgId", 0)
        // Fill all the content fields, but only if requested
        if (contentFlag and 1 != 0) {
            if (data.hasKey("imgSrc")) {
                imageSource = data.getString("imgSrc")
            }
            if (data.hasKey("content")) {
                content = data.getString("content")
            }
        }
        // Fill the related news, but only if requested
        if (contentFlag and 2 != 0) {
            // A missing "related" key keeps any earlier value. A present but empty object clears
            // related to null.
            if (data.hasKey("related")) {
                val jsonData = data.getJSONObject("related")
                if (jsonData.length() > 0) {

                    related = RelatedNews()
                    related!!.fill(jsonData, "newsList")
                } else {
                    related = null
                }
            }
        }
        if (data.hasKey("adv")) {
            advertorial = data.getInt("adv")
        }
        if (data.hasKey("isVideoContent")) {
            videoContent = data.getInt("isVideoContent")
        }

        if (data.hasKey("video")) {
            video = data.getJSONObject("video")
        }
    }

    /**
     * Copies only the preview's matching fields. date, teaser, articleLength, related, catName and
     * video keep their current values, and the details mask is not touched.
     */
    fun fill(data: ArticlePreview) {
        id = data.headId
        title = data.title
        author = data.author
        authorUrl = data.authorUrl
        thirdParty = data.thirdPartyNews
        link = data.link
        source = data.source
        newsItemType = "NEWS_V1"
        headline = data.headline
        imageId = data.imageId
        imageSource = data.imageSource
        content = data.content
        advertorial = data.advertorial
    }

    companion object
}
