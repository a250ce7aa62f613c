/*
 * Abstract Room database whose two abstract methods hand out the article and product-list DAOs.
 */
package info.codecheck.android.ui.newsfeed.Model

import androidx.room.RoomDatabase

import app.news2.ArticleDao
import app.news2.ProductListDao

abstract class CoreDatabase : RoomDatabase() {
    abstract fun articleDao(): ArticleDao
    abstract fun productListDao(): ProductListDao
}
