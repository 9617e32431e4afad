/*
 * Holds a single Manga as a message; the reference is set once in the constructor.
 */
package id.caltelin.mangatime.Tools;

import id.caltelin.mangatime.Models.Manga;

public class MangaEvent {
    private final Manga message;

    public MangaEvent(Manga message) {
        this.message = message;
    }
    public Manga getMessage() { return message; }

}
