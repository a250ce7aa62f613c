package app.news

import app.ui.LocaleHelper

import info.codecheck.android.CodecheckApplication
import info.codecheck.android.model.NewsItem
import info.codecheck.android.model.NewsList

/**
 * The news the app has loaded from the server in this process, kept per app language, so the feed
 * and its articles can still be shown while the server cannot be reached. Instances are cheap:
 * they all read the one shared store that NewsOverviewFragment fills through keep.
 */
class NewsRepository {

    /**
     * A copy of the items loaded for the current app language; empty when none were loaded yet.
     */
    fun localizedNewsList(): NewsList {
        val list = NewsList()
        synchronized(loaded) {
            loaded[language()]?.let { list.newsList.addAll(it) }
        }
        return list
    }

    fun findById(id: Long): NewsItem? {
        synchronized(loaded) {
            return loaded[language()]?.firstOrNull { it.id == id }
        }
    }

    companion object {
        private val loaded = HashMap<String, List<NewsItem>>()

        /**
         * Replaces the stored list for the current app language with a copy of items.
         */
        @JvmStatic
        fun keep(items: List<NewsItem>) {
            synchronized(loaded) {
                loaded[language()] = ArrayList(items)
            }
        }

        private fun language(): String = LocaleHelper.getLanguage2(CodecheckApplication.getAppContext())
    }
}
