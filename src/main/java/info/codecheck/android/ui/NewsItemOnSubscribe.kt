/*
 * Fetches the news item with the given id and 7 through CodecheckService on the subscribing
 * thread, emits that single result, then completes.
 */
package info.codecheck.android.ui

import info.codecheck.android.model.CodecheckService
import info.codecheck.android.model.NewsItem
import rx.Observable
import rx.Subscriber

internal class NewsItemOnSubscribe(private val id: Long) : Observable.OnSubscribe<NewsItem> {
    override fun call(t: Subscriber<in NewsItem>) {
        val session = BaseActivity.codecheckApp.getSession()
        t.onNext(CodecheckService(session).fetchNewsItem(id, 7))
        t.onCompleted()
    }
}
