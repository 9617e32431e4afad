package id.caltelin.mangatime.Models;

/**
 * One entry of the popular list. Gson also stores the list as JSON in Constant.randomManga.
 */
public class PopularManga {
    String judul;
    String url;
    String cover;
    String views;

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

    public String getViews() {
        return views;
    }

    public void setViews(String views) {
        this.views = views;
    }
}
