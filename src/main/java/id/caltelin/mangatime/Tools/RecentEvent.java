/*
 * Carries a list of Recent entries as one message; the reference is final but the list contents
 * can change.
 */
package id.caltelin.mangatime.Tools;

import id.caltelin.mangatime.Models.Recent;

import java.util.List;

public class RecentEvent {
    private final List<Recent> message;

    public RecentEvent(List<Recent> message) {
        this.message = message;
    }
    public List<Recent> getMessage() { return message; }
}
