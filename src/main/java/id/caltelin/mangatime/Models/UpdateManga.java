package id.caltelin.mangatime.Models;

/**
 * One entry of the latest-update list: upddates is the number of new chapters listed under it.
 */
public class UpdateManga {
    String judul;
    String url;
    String cover;
    String time;
    int upddates;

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

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getUpddates() {
        return upddates;
    }

    public void setUpddates(int upddates) {
        this.upddates = upddates;
    }
}
