package id.caltelin.mangatime.Models;

/**
 * One entry of the popular list: a listed manga and its view count. Gson also stores the list as JSON
 * in Constant.randomManga.
 */
public class PopularManga extends NewManga {
    String views;

    public String getViews() {
        return views;
    }

    public void setViews(String views) {
        this.views = views;
    }
}
