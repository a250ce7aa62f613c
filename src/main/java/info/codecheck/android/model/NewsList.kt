/*
 * Holds a list of news items built from a JSON array, with every item filled using the same
 * content flag.
 */
package info.codecheck.android.model

import info.codecheck.android.json.JSONArray

class NewsList : BaseObject() {
    @JvmField
    var newsList: MutableList<NewsItem?> = ArrayList()

    /**
     * Each call replaces the list rather than appending to it. A null or empty array gives an
     * empty mutable list.
     */
    fun fill(newsListJ: JSONArray?, contentFlag: Int) {
        if (newsListJ == null || newsListJ.length() == 0) {
            newsList = ArrayList()
        } else {
            newsList = ArrayList(newsListJ.length())
            for (i in 0 until newsListJ.length()) {
                val newsJO = newsListJ.getJSONObject(i)
                val newsItem = NewsItem()
                newsItem.fill(newsJO, contentFlag)
                newsList.add(newsItem)
            }
        }
    }

    companion object
}
