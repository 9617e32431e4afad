package id.caltelin.mangatime.Models;

/**
 * One entry of the latest-update list: a listed manga, when it was updated, and upddates, the number of
 * new chapters listed under it.
 */
public class UpdateManga extends NewManga {
    String time;
    int upddates;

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
