/*
 * Holds the list of strings that Gson maps to and from the JSON key "manga"; it stays null until
 * parsing or the setter fills it.
 */
package id.caltelin.mangatime.Models.Forbidden;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Forbidden {

    @SerializedName("manga")
    @Expose
    private List<String> manga = null;

    public List<String> getManga() {
        return manga;
    }

    public void setManga(List<String> manga) {
        this.manga = manga;
    }
}
