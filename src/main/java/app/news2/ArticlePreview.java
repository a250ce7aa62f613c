/*
 * Immutable value holding one stored article preview, with one field per column the data access
 * code reads and writes. Only language is required to be non-null; every other string may be null.
 * equals compares all fifteen fields, and hashCode combines the same fields in the same order,
 * using 31 as the multiplier and 0 for null strings. toString prints every field by name.
 */
package app.news2;

import kotlin.jvm.internal.Intrinsics;

public final class ArticlePreview {
    /**
     * Read and written as an integer column; any value, including zero or negative, is accepted.
     */
    private final int advertorial;

    private final String author;

    private final String authorUrl;

    private final String content;

    private final String date;

    private final String dateAdded;

    private final String headline;

    /**
     * The key used by the delete query and by findByHeadId. Two previews with the same headId are
     * still unequal here unless every other field matches too.
     */
    private final long headId;

    private final long imageId;

    private final String imageSource;

    private final String language;

    private final String link;

    private final String source;

    /**
     * Persisted as 1 or 0 by the insertion binding.
     */
    private final boolean thirdPartyNews;

    private final String title;

    /**
     * Only language is null-checked, and a null there throws. Null is accepted for every other
     * string, so getters and the DAO binding must allow it.
     */
    public ArticlePreview(long headId, int advertorial, String author, String authorUrl, String content, String date, String headline, long imageId, String imageSource, String link, String source, boolean thirdPartyNews, String title, String dateAdded, String language) {
        Intrinsics.checkNotNullParameter(language, "language");
        this.headId = headId;
        this.advertorial = advertorial;
        this.author = author;
        this.authorUrl = authorUrl;
        this.content = content;
        this.date = date;
        this.headline = headline;
        this.imageId = imageId;
        this.imageSource = imageSource;
        this.link = link;
        this.source = source;
        this.thirdPartyNews = thirdPartyNews;
        this.title = title;
        this.dateAdded = dateAdded;
        this.language = language;
    }

    public final int getAdvertorial() {
        return this.advertorial;
    }

    public final String getAuthor() {
        return this.author;
    }

    public final String getAuthorUrl() {
        return this.authorUrl;
    }

    public final String getContent() {
        return this.content;
    }

    public final String getDate() {
        return this.date;
    }

    public final String getDateAdded() {
        return this.dateAdded;
    }

    public final long getHeadId() {
        return this.headId;
    }

    public final String getHeadline() {
        return this.headline;
    }

    public final long getImageId() {
        return this.imageId;
    }

    public final String getImageSource() {
        return this.imageSource;
    }

    public final String getLanguage() {
        return this.language;
    }

    public final String getLink() {
        return this.link;
    }

    public final String getSource() {
        return this.source;
    }

    public final boolean getThirdPartyNews() {
        return this.thirdPartyNews;
    }

    public final String getTitle() {
        return this.title;
    }


    /**
     * Two previews are equal only when all fifteen fields match. Strings are compared with
     * areEqual, which treats two nulls as equal and a null against a non-null value as different.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;

        if (!(other instanceof ArticlePreview)) return false;

        ArticlePreview that = (ArticlePreview) other;

        if (this.headId != that.headId) return false;
        if (this.advertorial != that.advertorial) return false;
        if (!Intrinsics.areEqual(this.author, that.author)) return false;
        if (!Intrinsics.areEqual(this.authorUrl, that.authorUrl)) return false;
        if (!Intrinsics.areEqual(this.content, that.content)) return false;
        if (!Intrinsics.areEqual(this.date, that.date)) return false;
        if (!Intrinsics.areEqual(this.headline, that.headline)) return false;
        if (this.imageId != that.imageId) return false;
        if (!Intrinsics.areEqual(this.imageSource, that.imageSource)) return false;
        if (!Intrinsics.areEqual(this.link, that.link)) return false;
        if (!Intrinsics.areEqual(this.source, that.source)) return false;
        if (this.thirdPartyNews != that.thirdPartyNews) return false;
        if (!Intrinsics.areEqual(this.title, that.title)) return false;
        if (!Intrinsics.areEqual(this.dateAdded, that.dateAdded)) return false;
        return Intrinsics.areEqual(this.language, that.language);
    }

    /**
     * Consistent with equals because the same fields feed in and null strings add 0, so equal
     * previews always hash equally. At each step the running value is multiplied by 31 before the
     * next field's hash is added, and int overflow simply wraps.
     */
    @Override
    public int hashCode() {
        int hash0;
        int hash1;
        int hash2;
        int hash3;
        int hash4;
        int hash5;
        int hash6;
        boolean subscribed;
        int hash7;
        int hash8;
        int ifZero0;
        int ifZero1;
        int ifZero2;
        int ifZero3;
        // Example: headId 1 and advertorial 0 give Long.hashCode(1) = 1, then (1 × 31 + 0) × 31 =
        // 961, before author is added.
        int hashA = ((Long.hashCode(this.headId) * 31) + Integer.hashCode(this.advertorial)) * 31;

        String authorRaw = this.author;
        ifZero0 = 0;
        if (authorRaw == null) hash0 = ifZero0;
        else hash0 = authorRaw.hashCode();

        int hashB = (hashA + hash0) * 31;

        String authorUrlRaw = this.authorUrl;
        ifZero1 = 0;
        if (authorUrlRaw == null) hash1 = ifZero1;
        else hash1 = authorUrlRaw.hashCode();

        int hashC = (hashB + hash1) * 31;

        String contentRaw = this.content;
        ifZero2 = 0;
        if (contentRaw == null) hash2 = ifZero2;
        else hash2 = contentRaw.hashCode();

        int hashD = (hashC + hash2) * 31;

        String dateRaw = this.date;
        ifZero3 = 0;
        if (dateRaw == null) hash3 = ifZero3;
        else hash3 = dateRaw.hashCode();

        int hashE = (hashD + hash3) * 31;

        String headlineRaw = this.headline;
        ifZero3 = 0;
        if (headlineRaw == null) hash4 = ifZero3;
        else hash4 = headlineRaw.hashCode();

        // The image id is folded in right after the headline, matching the field order used in
        // equals.
        int hashF = ((hashE + hash4) * 31) + Long.hashCode(this.imageId);

        String imageSourceRaw = this.imageSource;
        ifZero3 = 0;
        if (imageSourceRaw == null) hash5 = ifZero3;
        else hash5 = imageSourceRaw.hashCode();

        int hashG = (hashF * 31) + hash5;

        String linkRaw = this.link;
        ifZero3 = 0;
        if (linkRaw == null) hash6 = ifZero3;
        else hash6 = linkRaw.hashCode();

        int hashH = (hashG * 31) + hash6;

        String sourceRaw = this.source;
        ifZero3 = 0;
        if (sourceRaw == null) hash7 = ifZero3;
        else hash7 = sourceRaw.hashCode();

        subscribed = this.thirdPartyNews;

        int hash8_B = ((hashH * 31) + hash7) * 31;

        // The boolean adds 1 when true and 0 when false.
        int hashI = subscribed ? 1 : 0;
        if (hashI != 0) hashI = 1;

        String titleRaw = this.title;
        ifZero3 = 0;
        if (titleRaw == null) hash8 = ifZero3;
        else hash8 = titleRaw.hashCode();

        int hashJ = ((hash8_B + hashI) * 31) + hash8;

        String dateAddedRaw = this.dateAdded;

        ifZero3 = 0;

        // hash8 already went into hashJ for the title, so reusing it for dateAdded does not
        // disturb the earlier sum.
        if (dateAddedRaw == null) hash8 = ifZero3;
        else hash8 = dateAddedRaw.hashCode();

        // Language comes last and needs no null branch, because the constructor guarantees it is
        // non-null.
        return (((hashJ * 31) + hash8) * 31) + this.language.hashCode();
    }

    @Override
    public String toString() {
        // Every field is printed, including the full content text. Null strings show as the word
        // null.
        long headId = this.headId;
        int advertorial = this.advertorial;
        String author = this.author;
        String authorUrl = this.authorUrl;
        String content = this.content;
        String date = this.date;
        String headline = this.headline;
        long imageId = this.imageId;
        String imageSource = this.imageSource;
        String link = this.link;
        String source = this.source;
        boolean thirdPartyNews = this.thirdPartyNews;
        String title = this.title;
        String dateAdded = this.dateAdded;
        String lang = this.language;

        String str = "ArticlePreview("
                + "headId=" + headId
                + ", advertorial=" + advertorial
                + ", author=" + author
                + ", authorUrl=" + authorUrl
                + ", content=" + content
                + ", date=" + date
                + ", headline=" + headline
                + ", imageId=" + imageId
                + ", imageSource=" + imageSource
                + ", link=" + link
                + ", source=" + source
                + ", thirdPartyNews=" + thirdPartyNews
                + ", title=" + title
                + ", dateAdded=" + dateAdded
                + ", language=" + lang
                + ")";

        return str;
    }
}
