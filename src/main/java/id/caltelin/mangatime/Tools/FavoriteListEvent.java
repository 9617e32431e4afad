/*
 * Carries a list of Manga objects as one message; the list reference is final, though its contents
 * can still change.
 */
package id.caltelin.mangatime.Tools;

import id.caltelin.mangatime.Models.Manga;

import java.util.List;

public class FavoriteListEvent {
    private final List<Manga> message;

    public FavoriteListEvent(List<Manga> message) {
        this.message = message;
    }
    public List<Manga> getMessage() { return message; }
}
