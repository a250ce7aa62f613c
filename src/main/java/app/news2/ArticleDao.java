/*
 * Declares lookup by language or head id, bulk insert and deletion of stored article previews.
 */
package app.news2;

import java.util.List;

public interface ArticleDao {
    List<ArticlePreview> findByLanguage(String language);

    ArticlePreview findByHeadId(long id);

    void insertAll(ArticlePreview... articles);

    void delete(ArticlePreview article);
}
