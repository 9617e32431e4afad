/*
 * Carries one parsed jsoup Document under its own type; the reference is fixed at construction.
 */
package id.caltelin.mangatime.Tools;

import org.jsoup.nodes.Document;

public class DocumentGenre {
    private final Document message;

    public DocumentGenre(Document message) {
        this.message = message;
    }
    public Document getMessage() { return message; }
}
