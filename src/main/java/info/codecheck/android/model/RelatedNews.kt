/*
 * Builds a list of NewsItem objects from the JSON array stored under a key the caller supplies,
 * filling each item with a second argument of 0.
 */
package info.codecheck.android.model

import info.codecheck.android.json.JSONObject

import java.io.Serializable

class RelatedNews : Serializable {
    @JvmField
    var newsList: MutableList<NewsItem>? = null
    fun fill(
        data: JSONObject,
        exposeBannerKey: String?
    ) {
        val relatedNews = data.getJSONArray(exposeBannerKey)
        val related_news_number = relatedNews.length()
        // The list is replaced on each call, not appended to.
        newsList = ArrayList(related_news_number)
        for (i in 0 until related_news_number) {
            val element = relatedNews.getJSONObject(i)
            val item = NewsItem()
            item.fill(element, 0)
            newsList?.add(item)
        }
    }

    companion object
}
