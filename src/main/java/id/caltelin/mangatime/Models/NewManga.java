package id.caltelin.mangatime.Models;

/**
 * A manga as the site's lists show it: title, URL and cover. It is an entry of the newest carousel on
 * the home page, and the popular and update entries add to it.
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
