package id.caltelin.mangatime.Models.Post;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "content" object of a WordPress post: rendered holds the post body as HTML.
 */
public class Content {

    @SerializedName("rendered")
    @Expose
    private String rendered;

    public String getRendered() {
        return rendered;
    }
}
