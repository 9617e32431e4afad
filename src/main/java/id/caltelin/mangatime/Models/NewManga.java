package id.caltelin.mangatime.Models;

/**
 * One entry of the newest carousel on the home page.
 */
public class NewManga {
    String judul;
    String url;
    String cover;

    public String getJudul() {
        return judul;
    }

    public void setJudul(String judul) {
        this.judul = judul;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }
}
