/*
 * Implements the article-preview data access on a Room database with fixed SQL. An insertion
 * adapter and a deletion adapter are built once in the constructor and reused for every write.
 * Each query acquires a pooled statement, runs it through DBUtil and maps cursor rows into
 * ArticlePreview objects. Writes run in a transaction that commits only if the adapter call
 * returns. Reads and writes first assert they are not inside a suspending transaction. The column
 * order in the insert must match the positions bindArticle uses.
 */
package app.news2;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ArticleDaoImpl implements ArticleDao {

    /**
     * The adapters are created against this same instance, so every read and write goes through
     * one database.
     */
    private final RoomDatabase database;

    /**
     * Reused for every insertAll. It builds its statement from createQuery and fills it through
     * bind for each entity.
     */
    private final EntityInsertionAdapter insertionAdapter;

    /**
     * Only delete uses this. Only a delete query is defined for it, so it performs no updates.
     */
    private final EntityDeletionOrUpdateAdapter deletionAdapter;

    public ArticleDaoImpl(final RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<ArticlePreview>(database) {
            @Override
            protected String createQuery() {
                // Under OR ABORT, a constraint conflict such as a duplicate key fails the
                // statement instead of replacing the row. Because insertAll runs inside a
                // transaction, that failure rolls back the whole batch.
                return "INSERT OR ABORT INTO `ArticlePreview` (`headId`,`advertorial`,`author`,`authorUrl`,`content`,`date`,`headline`,`imageId`,`imageSource`,`link`,`source`,`thirdPartyNews`,`title`,`dateAdded`,`language`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, ArticlePreview entity) {
                // Delegates so that all fifteen placeholders are filled in one place. Positions
                // are 1-based and follow the column list above.
                bindArticle(statement, entity);
            }

            // Positions 1 to 15 follow the insert's column order exactly. Each nullable text field
            // binds SQL NULL when its getter returns null rather than passing null to bindString.
            // Reordering a column here without changing the query would store values in the wrong
            // columns.
            protected void bindArticle(SupportSQLiteStatement statement, ArticlePreview article) {
                // The head id, advertorial value and image id are primitives and are always bound
                // as longs, so these positions never get NULL.
                statement.bindLong(1, article.getHeadId());
                statement.bindLong(2, article.getAdvertorial());
                if (article.getAuthor() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, article.getAuthor());
                }
                if (article.getAuthorUrl() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, article.getAuthorUrl());
                }
                if (article.getContent() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, article.getContent());
                }
                if (article.getDate() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, article.getDate());
                }
                if (article.getHeadline() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, article.getHeadline());
                }
                statement.bindLong(8, article.getImageId());
                if (article.getImageSource() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, article.getImageSource());
                }
                if (article.getLink() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, article.getLink());
                }
                if (article.getSource() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, article.getSource());
                }
                // The boolean is stored as 1 for true and 0 for false. The readers turn any
                // non-zero integer back into true.
                statement.bindLong(12, article.getThirdPartyNews() ? 1 : 0);
                if (article.getTitle() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, article.getTitle());
                }
                if (article.getDateAdded() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, article.getDateAdded());
                }
                // For previews built through ArticlePreview's constructor, language cannot be
                // null, so those objects always take the bindString branch.
                if (article.getLanguage() == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, article.getLanguage());
                }
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<ArticlePreview>(database) {
            @Override
            protected String createQuery() {
                // The row is matched only by headId. A preview whose other fields differ from the
                // stored row still deletes it, and a preview with no matching row removes nothing.
                return "DELETE FROM `ArticlePreview` WHERE `headId` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, ArticlePreview entity) {
                // Binds only the single placeholder of the delete query.
                bindArticle(statement, entity);
            }

            protected void bindArticle(SupportSQLiteStatement statement, ArticlePreview article) {
                statement.bindLong(1, article.getHeadId());
            }
        };
    }

    /**
     * Reports that no type converters are needed, since every column binds as a long or a string.
     */
    public static List getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public ArticlePreview findByHeadId(long id) {
        final String sql = "SELECT * FROM ArticlePreview WHERE headId LIKE ?";
        // Takes a statement with one argument slot from Room's shared pool. The finally block
        // below must release it, or it is not returned to the pool.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, 1);
        // The id is bound as a long into the only placeholder.
        statement.bindLong(1, id);
        // Stops a blocking query from running inside a suspending Room transaction on this thread.
        this.database.assertNotSuspendingTransaction();
        // The false argument leaves the cursor uncopied, and the null means no cancellation signal
        // is used.
        final Cursor cursor = DBUtil.query(this.database, statement, false, null);
        try {
            // Column indexes are looked up by name once, so mapping does not depend on the table's
            // physical column order. A missing column throws before any row is read.
            final int cursorIndexOfHeadId = CursorUtil.getColumnIndexOrThrow(cursor, "headId");
            final int cursorIndexOfAdvertorial = CursorUtil.getColumnIndexOrThrow(cursor, "advertorial");
            final int cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(cursor, "author");
            final int cursorIndexOfAuthorUrl = CursorUtil.getColumnIndexOrThrow(cursor, "authorUrl");
            final int cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(cursor, "content");
            final int cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(cursor, "date");
            final int cursorIndexOfHeadline = CursorUtil.getColumnIndexOrThrow(cursor, "headline");
            final int cursorIndexOfImageId = CursorUtil.getColumnIndexOrThrow(cursor, "imageId");
            final int cursorIndexOfImageSource = CursorUtil.getColumnIndexOrThrow(cursor, "imageSource");
            final int cursorIndexOfLink = CursorUtil.getColumnIndexOrThrow(cursor, "link");
            final int cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(cursor, "source");
            final int cursorIndexOfThirdPartyNews = CursorUtil.getColumnIndexOrThrow(cursor, "thirdPartyNews");
            final int cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(cursor, "title");
            final int cursorIndexOfDateAdded = CursorUtil.getColumnIndexOrThrow(cursor, "dateAdded");
            final int cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(cursor, "language");
            final ArticlePreview result;
            // Only the first row is read. If several rows match, the rest are ignored, and when
            // none match the method returns null.
            if (cursor.moveToFirst()) {
                final long tmpHeadId = cursor.getLong(cursorIndexOfHeadId);
                final int tmpAdvertorial = cursor.getInt(cursorIndexOfAdvertorial);
                final String tmpAuthor;
                if (cursor.isNull(cursorIndexOfAuthor)) {
                    tmpAuthor = null;
                } else {
                    tmpAuthor = cursor.getString(cursorIndexOfAuthor);
                }
                final String tmpAuthorUrl;
                if (cursor.isNull(cursorIndexOfAuthorUrl)) {
                    tmpAuthorUrl = null;
                } else {
                    tmpAuthorUrl = cursor.getString(cursorIndexOfAuthorUrl);
                }
                final String tmpContent;
                if (cursor.isNull(cursorIndexOfContent)) {
                    tmpContent = null;
                } else {
                    tmpContent = cursor.getString(cursorIndexOfContent);
                }
                final String tmpDate;
                if (cursor.isNull(cursorIndexOfDate)) {
                    tmpDate = null;
                } else {
                    tmpDate = cursor.getString(cursorIndexOfDate);
                }
                final String tmpHeadline;
                if (cursor.isNull(cursorIndexOfHeadline)) {
                    tmpHeadline = null;
                } else {
                    tmpHeadline = cursor.getString(cursorIndexOfHeadline);
                }
                final long tmpImageId = cursor.getLong(cursorIndexOfImageId);
                final String tmpImageSource;
                if (cursor.isNull(cursorIndexOfImageSource)) {
                    tmpImageSource = null;
                } else {
                    tmpImageSource = cursor.getString(cursorIndexOfImageSource);
                }
                final String tmpLink;
                if (cursor.isNull(cursorIndexOfLink)) {
                    tmpLink = null;
                } else {
                    tmpLink = cursor.getString(cursorIndexOfLink);
                }
                final String tmpSource;
                if (cursor.isNull(cursorIndexOfSource)) {
                    tmpSource = null;
                } else {
                    tmpSource = cursor.getString(cursorIndexOfSource);
                }
                final boolean tmpThirdPartyNews;
                // Stored 1 reads as true and 0 as false. Any other non-zero integer also reads as
                // true.
                tmpThirdPartyNews = cursor.getInt(cursorIndexOfThirdPartyNews) != 0;
                final String tmpTitle;
                if (cursor.isNull(cursorIndexOfTitle)) {
                    tmpTitle = null;
                } else {
                    tmpTitle = cursor.getString(cursorIndexOfTitle);
                }
                final String tmpDateAdded;
                if (cursor.isNull(cursorIndexOfDateAdded)) {
                    tmpDateAdded = null;
                } else {
                    tmpDateAdded = cursor.getString(cursorIndexOfDateAdded);
                }
                final String tmpLanguage;
                if (cursor.isNull(cursorIndexOfLanguage)) {
                    tmpLanguage = null;
                } else {
                    tmpLanguage = cursor.getString(cursorIndexOfLanguage);
                }
                // The argument order matches the constructor. A row whose language is NULL makes
                // the constructor's null check throw, so the lookup fails instead of returning a
                // preview.
                result = new ArticlePreview(tmpHeadId, tmpAdvertorial, tmpAuthor, tmpAuthorUrl, tmpContent, tmpDate, tmpHeadline, tmpImageId, tmpImageSource, tmpLink, tmpSource, tmpThirdPartyNews, tmpTitle, tmpDateAdded, tmpLanguage);
            } else {
                result = null;
            }
            return result;
        } finally {
            // Closing the cursor and releasing the pooled statement happen whether mapping
            // succeeds or throws.
            cursor.close();
            statement.release();
        }
    }

    @Override
    public void delete(ArticlePreview articlePreview) {
        // Checked before the transaction starts, so a misuse fails without opening one.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Binds the preview's headId and runs the delete. The number of affected rows is not
            // returned to the caller.
            this.deletionAdapter.handle(articlePreview);
            // Reached only if handle returns normally. On an exception, endTransaction closes the
            // transaction without committing.
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void insertAll(ArticlePreview... articlePreviews) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // All given previews are written in one transaction, so they commit together or not at
            // all. Example: with three previews where the second conflicts under OR ABORT, the
            // insert throws, the success mark is skipped, and the first row is rolled back too. An
            // empty array commits a transaction that wrote nothing.
            this.insertionAdapter.insert(articlePreviews);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public List findByLanguage(String language) {
        // IN with one placeholder acts as equality with the bound value. A null language binds
        // NULL, which never compares equal in SQL, so that call returns an empty list rather than
        // failing.
        final String sql = "SELECT * FROM ArticlePreview WHERE language IN (?)";
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, 1);
        if (language == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, language);
        }
        // Same guard as findByHeadId, placed after binding and before the cursor opens.
        this.database.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(this.database, statement, false, null);
        try {
            final int cursorIndexOfHeadId = CursorUtil.getColumnIndexOrThrow(cursor, "headId");
            final int cursorIndexOfAdvertorial = CursorUtil.getColumnIndexOrThrow(cursor, "advertorial");
            final int cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(cursor, "author");
            final int cursorIndexOfAuthorUrl = CursorUtil.getColumnIndexOrThrow(cursor, "authorUrl");
            final int cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(cursor, "content");
            final int cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(cursor, "date");
            final int cursorIndexOfHeadline = CursorUtil.getColumnIndexOrThrow(cursor, "headline");
            final int cursorIndexOfImageId = CursorUtil.getColumnIndexOrThrow(cursor, "imageId");
            final int cursorIndexOfImageSource = CursorUtil.getColumnIndexOrThrow(cursor, "imageSource");
            final int cursorIndexOfLink = CursorUtil.getColumnIndexOrThrow(cursor, "link");
            final int cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(cursor, "source");
            final int cursorIndexOfThirdPartyNews = CursorUtil.getColumnIndexOrThrow(cursor, "thirdPartyNews");
            final int cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(cursor, "title");
            final int cursorIndexOfDateAdded = CursorUtil.getColumnIndexOrThrow(cursor, "dateAdded");
            final int cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(cursor, "language");
            // Presized to the row count. No matching rows give an empty list, never null.
            final List result = new ArrayList(cursor.getCount());
            // The cursor starts before the first row, so this loop visits each matching row once,
            // in cursor order.
            while (cursor.moveToNext()) {
                final ArticlePreview item;
                final long tmpHeadId = cursor.getLong(cursorIndexOfHeadId);
                final int tmpAdvertorial = cursor.getInt(cursorIndexOfAdvertorial);
                final String tmpAuthor;
                if (cursor.isNull(cursorIndexOfAuthor)) {
                    tmpAuthor = null;
                } else {
                    tmpAuthor = cursor.getString(cursorIndexOfAuthor);
                }
                final String tmpAuthorUrl;
                if (cursor.isNull(cursorIndexOfAuthorUrl)) {
                    tmpAuthorUrl = null;
                } else {
                    tmpAuthorUrl = cursor.getString(cursorIndexOfAuthorUrl);
                }
                final String tmpContent;
                if (cursor.isNull(cursorIndexOfContent)) {
                    tmpContent = null;
                } else {
                    tmpContent = cursor.getString(cursorIndexOfContent);
                }
                final String tmpDate;
                if (cursor.isNull(cursorIndexOfDate)) {
                    tmpDate = null;
                } else {
                    tmpDate = cursor.getString(cursorIndexOfDate);
                }
                final String tmpHeadline;
                if (cursor.isNull(cursorIndexOfHeadline)) {
                    tmpHeadline = null;
                } else {
                    tmpHeadline = cursor.getString(cursorIndexOfHeadline);
                }
                final long tmpImageId = cursor.getLong(cursorIndexOfImageId);
                final String tmpImageSource;
                if (cursor.isNull(cursorIndexOfImageSource)) {
                    tmpImageSource = null;
                } else {
                    tmpImageSource = cursor.getString(cursorIndexOfImageSource);
                }
                final String tmpLink;
                if (cursor.isNull(cursorIndexOfLink)) {
                    tmpLink = null;
                } else {
                    tmpLink = cursor.getString(cursorIndexOfLink);
                }
                final String tmpSource;
                if (cursor.isNull(cursorIndexOfSource)) {
                    tmpSource = null;
                } else {
                    tmpSource = cursor.getString(cursorIndexOfSource);
                }
                final boolean tmpThirdPartyNews;
                // Any non-zero stored integer maps to true.
                tmpThirdPartyNews = cursor.getInt(cursorIndexOfThirdPartyNews) != 0;
                final String tmpTitle;
                if (cursor.isNull(cursorIndexOfTitle)) {
                    tmpTitle = null;
                } else {
                    tmpTitle = cursor.getString(cursorIndexOfTitle);
                }
                final String tmpDateAdded;
                if (cursor.isNull(cursorIndexOfDateAdded)) {
                    tmpDateAdded = null;
                } else {
                    tmpDateAdded = cursor.getString(cursorIndexOfDateAdded);
                }
                final String tmpLanguage;
                if (cursor.isNull(cursorIndexOfLanguage)) {
                    tmpLanguage = null;
                } else {
                    tmpLanguage = cursor.getString(cursorIndexOfLanguage);
                }
                // The mapping is identical to findByHeadId. A row with NULL language makes the
                // constructor throw, and the whole query fails instead of skipping that row.
                item = new ArticlePreview(tmpHeadId, tmpAdvertorial, tmpAuthor, tmpAuthorUrl, tmpContent, tmpDate, tmpHeadline, tmpImageId, tmpImageSource, tmpLink, tmpSource, tmpThirdPartyNews, tmpTitle, tmpDateAdded, tmpLanguage);
                result.add(item);
            }
            return result;
        } finally {
            // Runs even if a row fails to map, so the cursor and the pooled statement are not
            // leaked.
            cursor.close();
            statement.release();
        }
    }
}
