/*
 * Wraps one Forbidden model so it can be passed around as its own message type.
 */
package id.caltelin.mangatime.Tools;

import id.caltelin.mangatime.Models.Forbidden.Forbidden;

public class ForbiddenEvent {
    private final Forbidden message;

    public ForbiddenEvent(Forbidden message) {
        this.message = message;
    }
    public Forbidden getMessage() { return message; }
}
