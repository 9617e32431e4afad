/*
 * Bundles a list of strings with their Chapter. The list reference is final; the chapter field is
 * not final but has no setter, so neither changes after construction.
 */
package id.caltelin.mangatime.Tools;

import id.caltelin.mangatime.Models.Chapter;

import java.util.List;

public class ReadListOnline {
    private final List<String> message;
    private Chapter chapter;

    public ReadListOnline(List<String> message, Chapter chapter) {
        this.message = message;
        this.chapter = chapter;
    }
    public List<String> getMessage() { return message; }
    public Chapter getChapter() { return chapter; }
}
