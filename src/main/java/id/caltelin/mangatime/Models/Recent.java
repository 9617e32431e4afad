/*
 * Plain record of a reading position: a title, a cover, the chapter, the last page and an offline
 * flag. It is not Parcelable.
 */
package id.caltelin.mangatime.Models;

public class Recent {
    String judul;
    boolean offline;
    String cover;
    Chapter chapter;
    int lastpage;

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public String getJudul() {
        return judul;
    }

    public void setJudul(String judul) {
        this.judul = judul;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public Chapter getChapter() {
        return chapter;
    }

    public void setChapter(Chapter chapter) {
        this.chapter = chapter;
    }

    public int getLastpage() {
        return lastpage;
    }

    public void setLastpage(int lastpage) {
        this.lastpage = lastpage;
    }

    /**
     * The offline flag is not a constructor argument, so it stays false until setOffline is
     * called. The no-argument constructor leaves every field at its default.
     */
    public Recent(String judul, String cover, Chapter chapter, int lastpage) {
        this.judul = judul;
        this.cover = cover;
        this.chapter = chapter;
        this.lastpage = lastpage;
    }

    public Recent() {
    }

}
