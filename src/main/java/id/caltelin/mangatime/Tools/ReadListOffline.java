/*
 * Pairs a list of content Uris with the Chapter they belong to. The list reference is final; the
 * chapter field is not final but has no setter, so both stay as constructed.
 */
package id.caltelin.mangatime.Tools;

import android.net.Uri;

import id.caltelin.mangatime.Models.Chapter;

import java.util.List;

public class ReadListOffline {
    private final List<Uri> message;
    private Chapter chapter;

    public ReadListOffline(List<Uri> message, Chapter chapter) {
        this.message = message;
        this.chapter = chapter;
    }
    public List<Uri> getMessage() { return message; }
    public Chapter getChapter() { return chapter; }
}
