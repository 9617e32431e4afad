/*
 * Plain holder pairing a title with a Manga and one of its chapters. Unlike those two classes it
 * is not Parcelable, and its setters do no checks.
 */
package id.caltelin.mangatime.Models;

public class Bookmark {
    String judul;
    Manga manga;
    Chapter chapter;

    /**
     * Arguments come as title, chapter, manga, which is not the field order.
     */
    public Bookmark(String judul, Chapter chapter, Manga manga) {
        this.judul = judul;
        this.chapter = chapter;
        this.manga = manga;
    }

    public Manga getManga() {
        return manga;
    }

    public void setManga(Manga manga) {
        this.manga = manga;
    }

    public String getJudul() {
        return judul;
    }

    public void setJudul(String judul) {
        this.judul = judul;
    }

    public Chapter getChapter() {
        return chapter;
    }

    public void setChapter(Chapter chapter) {
        this.chapter = chapter;
    }
}
