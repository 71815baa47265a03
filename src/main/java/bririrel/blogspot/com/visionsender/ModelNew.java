/*
 * Holds one blog post: id, title and date are fixed at construction, while link, content and
 * author can be set later. The constants are REST endpoint and field-filter URLs, and toString
 * gives a title-plus-date display label.
 */
package bririrel.blogspot.com.visionsender;

import androidx.annotation.NonNull;

public final class ModelNew {
    public static final String postsUrl = "https://site.example/wp-json/wp/v2/posts/";
    public static final String postsSearchUrl = "https://site.example/wp-json/relevanssi/v1/search?_fields=id,title,date,link&type=post";
    public static final String postsMediaUrl = "https://site.example/wp-json/wp/v2/media?_fields=type,source_url";
    public static final String postsFields = "?_fields=id,title,date,link";

    private final long id;
    private final String name;
    private final String date;
    private String url;
    private String content;
    private String author;

    public ModelNew(long id, String name, String date) {
        // Leaves the link null until setUrl is called.
        this(id, name, date, null);
    }

    public ModelNew(long id, String name, String date, String link) {
        this.id = id;
        this.name = name;
        this.date = date;
        this.url = link;
    }

    @NonNull
    @Override
    public String toString() {
        // Keeps only the date before the first T, then rewrites each
        // digits-dash-digits-dash-digits run in reverse order joined by dots, so 1-2-3T4 becomes
        // 3.2.1; such runs inside the title are rewritten too.
        return (this.getName() + " " + this.getDate().split("T", 2)[0]).replaceAll("(\\d+)-(\\d+)-(\\d+)", "$3.$2.$1");
    }

    public final long getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    public final String getDate() {
        return this.date;
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final String getContent() {
        return this.content;
    }

    public final void setContent(String content) {
        this.content = content;
    }

    public final String getAuthor() {
        return this.author;
    }

    public final void setAuthor(String author) {
        this.author = author;
    }
}
