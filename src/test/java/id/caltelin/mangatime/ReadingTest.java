/*
 * Drives the manga screens end to end under Robolectric: each test starts MainActivity, opens a
 * manga's detail screen from a list row or from a URL, and checks what the detail, reader,
 * bookmark, favourite and recent screens show and what they store in shared preferences. Reader
 * tests follow history() as pages are reached and chapters are left. In horizontal mode the pages
 * are read through the ImageViewer dialog rather than an activity. Order matters in several tests:
 * preferences are written before startMain, "site.down" is set before a fetch and cleared before a
 * retry, and resumeMain is called before the main screen is used again.
 */
package id.caltelin.mangatime;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;

import id.caltelin.mangatime.Activities.BookmarkActvity;
import id.caltelin.mangatime.Activities.ComicViewActivity;
import id.caltelin.mangatime.Activities.ComicViewActivityOffline;
import id.caltelin.mangatime.Activities.DetailMangaActivity;
import id.caltelin.mangatime.Activities.GenreMangaActivity;
import id.caltelin.mangatime.Activities.MainActivity;
import id.caltelin.mangatime.Fragments.FavoriteFragment;
import id.caltelin.mangatime.Fragments.RecentFragment;
import id.caltelin.mangatime.Models.Chapter;
import id.caltelin.mangatime.Models.Recent;
import id.caltelin.mangatime.Tools.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ReadingTest extends AppTestBase {

    /**
     * Returns the index of the topmost page in the reader's list. The cast requires the list's
     * layout manager to be a LinearLayoutManager.
     */
    static int firstPage(Activity reader) {
        RecyclerView pages = reader.findViewById(R.id.comiclist);
        return ((LinearLayoutManager) pages.getLayoutManager()).findFirstVisibleItemPosition();
    }

    static void showPage(final Activity reader, final int page) {
        RecyclerView pages = reader.findViewById(R.id.comiclist);
        ((LinearLayoutManager) pages.getLayoutManager()).scrollToPositionWithOffset(page, 0);
        // scrollToPositionWithOffset only requests the scroll, and it takes effect on a later
        // layout pass, so the wait polls until the asked page is first on screen. For example,
        // showPage(reader, 1) returns once firstPage gives 1.
        waitFor("page " + page + " on top", () -> firstPage(reader) == page);
    }

    @Test
    public void aListRowOpensTheDetailWithItsChaptersNewestFirstGenresAndThePopularList() {
        MainActivity main = startMain();
        final RecyclerView update = homeList(main, R.id.list_manga_update);
        final RecyclerView popular = homeList(main, R.id.list_manga_populer);
        // The clicks below need loaded lists, so the test waits for exactly 4 update rows and 8
        // popular rows first.
        waitFor("the home lists", () -> count(update) == 4 && count(popular) == 8);
        row(update, 0).performClick();
        DetailMangaActivity detail = launched(main, DetailMangaActivity.class);
        final View page = detailPage(detail);
        waitFor("the detail", () -> page.findViewById(R.id.page_detail).getVisibility() == View.VISIBLE);

        assertText("Pedang Senja", page, R.id.judul_detail_manga);
        assertText("Raka Pramudya", page, R.id.author_detail_manga);
        assertText("2015", page, R.id.tahun_manga);
        assertText("Ongoing", page, R.id.status_detail_manga);
        assertText("4 Chapter", page, R.id.total_chapter_detail);
        assertText("Majalah Kilat", page, R.id.serialisasi_manga);
        assertText("8.1", page, R.id.nilai_manga);
        assertText("Twilight Blade", page, R.id.alias_manga);
        assertTrue(text(page, R.id.deskripsi_manga).startsWith("Seorang pandai besi"));
        assertEquals(8, count((RecyclerView) page.findViewById(R.id.list_random_manga)));
        RecyclerView genres = page.findViewById(R.id.list_genre_detail);
        assertEquals(asList("Action", "Fantasy"), texts(genres, R.id.genre_text));
        // Chapters come newest first by number: 12.5, then 12, 10 and 9. A descending text sort
        // would instead put "Chapter 9" first and "Chapter 10" last.
        assertEquals(asList("Chapter 12.5", "Chapter 12", "Chapter 10", "Chapter 9"), texts(chapters(detail), R.id.chapter_text));

        // Tapping the first genre, Action, must open the genre screen with that name in its
        // toolbar.
        row(genres, 0).performClick();
        assertText("Action", launched(detail, GenreMangaActivity.class).findViewById(R.id.toolbar), R.id.title_bar);
    }

    @Test
    public void aMissingSerializationShowsNaAndTheFieldsAfterItStillShow() {
        startMain();
        // This manga has no serialization value. The test checks that the gap shows "N/a" and that
        // the author, score and description around it are still filled in.
        View page = detailPage(detail(SITE + "manga/surat-dari-pulau-seberang/"));
        assertText("Nadia Putri", page, R.id.author_detail_manga);
        assertText("N/a", page, R.id.serialisasi_manga);
        assertText("7.9", page, R.id.nilai_manga);
        assertTrue(text(page, R.id.deskripsi_manga).startsWith("Dua sahabat pena"));
    }

    @Test
    public void aFailedFetchOffersARetryOrCloses() {
        startMain();
        // The property is set before the screen is shown, so its first fetch fails. It is cleared
        // before the positive button is pressed, so the retry can succeed.
        System.setProperty("site.down", "true");
        final DetailMangaActivity retried = show(DetailMangaActivity.class,
                new Intent().putExtra(Constant.MANGA_DETAIL, PEDANG)).get();
        waitFor("the retry dialog", () -> ShadowDialog.getLatestDialog() != null);
        final Dialog first = ShadowDialog.getLatestDialog();
        assertEquals("Masalah jaringan", dialogTitle());
        System.clearProperty("site.down");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the detail", () -> detailPage(retried).findViewById(R.id.page_detail).getVisibility() == View.VISIBLE);

        System.setProperty("site.down", "true");
        DetailMangaActivity closed = show(DetailMangaActivity.class,
                new Intent().putExtra(Constant.MANGA_DETAIL, PEDANG)).get();
        // ShadowDialog keeps the last dialog ever shown. The second screen's dialog is therefore
        // recognised by being a different object from the first, not by being non-null.
        waitFor("the retry dialog", () -> ShadowDialog.getLatestDialog() != first);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // The negative button finishes the screen instead of retrying.
        assertTrue(closed.isFinishing());

        // A page that is no manga page says so and closes rather than spin on.
        System.clearProperty("site.down");
        // The site is reachable again here, but this URL is a list page, not a manga page. That
        // exercises the "content not available" path, which is separate from the network failure
        // above.
        final DetailMangaActivity notManga = show(DetailMangaActivity.class,
                new Intent().putExtra(Constant.MANGA_DETAIL, SITE + "manga-lists/")).get();
        waitFor("the screen to close", notManga::isFinishing);
        assertEquals("Konten tidak tersedia", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aChapterReadsVerticallyAndSavesItsPageOnceAChapterIsLeft() {
        startMain();
        DetailMangaActivity detail = detail(PEDANG);
        RecyclerView list = chapters(detail);
        // Row 2 of the newest-first list is Chapter 10, which has four pages.
        row(list, 2).performClick();
        ComicViewActivity reader = launched(detail, ComicViewActivity.class);
        assertText("Chapter 10", reader.findViewById(R.id.overlay), R.id.nama_chapter);
        assertEquals(4, count((RecyclerView) reader.findViewById(R.id.comiclist)));

        showPage(reader, 1);
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
        // Leaving with back writes one history entry: the chapter plus the page that was on top
        // when it closed, which is page 1 from showPage.
        assertEquals(1, history().length);
        assertEquals("Chapter 10", history()[0].getChapter().getJudul());
        assertEquals(1, history()[0].getLastpage());
        // Robolectric does not pass one activity's result to another by itself, so the reader's
        // result is handed to the detail screen with request code 8989. After that, the read
        // Chapter 10 fades to half alpha while the unread Chapter 12 stays opaque.
        shadowOf(detail).receiveResult(reader.getIntent(), 8989, null);
        assertEquals(0.5f, row(list, 2).findViewById(R.id.chapter_text).getAlpha(), 0f);
        assertEquals(1f, row(list, 1).findViewById(R.id.chapter_text).getAlpha(), 0f);

        row(list, 2).performClick();
        final ComicViewActivity again = launched(detail, ComicViewActivity.class);
        // Reopening Chapter 10 must restore the saved page 1.
        waitFor("the saved page", () -> firstPage(again) == 1);
        // Returning to page 0 before moving on lets the later check of getLastpage() == 0 show
        // that the entry was rewritten when the chapter was left.
        showPage(again, 0);
        again.findViewById(R.id.next_viewer).performClick();
        waitFor("the next chapter", () -> text(again.findViewById(R.id.overlay), R.id.nama_chapter).equals("Chapter 12"));
        // Chapter 12 has three pages, against Chapter 10's four, so the list was reloaded for the
        // new chapter.
        assertEquals(3, count((RecyclerView) again.findViewById(R.id.comiclist)));
        again.findViewById(R.id.next_viewer).performClick();
        waitFor("the newest chapter", () -> text(again.findViewById(R.id.overlay), R.id.nama_chapter).equals("Chapter 12.5"));
        // On the newest chapter there is no next chapter, so only the previous button stays
        // visible.
        assertEquals(View.GONE, again.findViewById(R.id.next_viewer).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.prev_viewer).getVisibility());
        // Chapter 10's entry was updated rather than added again; Chapter 12 got its own.
        assertEquals(2, history().length);
        assertEquals(0, history()[0].getLastpage());
    }

    @Test
    public void anEmptyPostLeavesTheReaderOnItsChapter() {
        startMain();
        // The newer chapter's URL gives a post with no images. That lets the test check what the
        // reader does when moving forward yields nothing.
        DetailMangaActivity detail = detail("Warung Kopi Pak Darto", chapter("Chapter 2", SITE + "tidak-ada-chapter-2/"),
                chapter("Chapter 1", SITE + "warung-kopi-pak-darto-chapter-1/"));
        row(chapters(detail), 1).performClick();
        final ComicViewActivity reader = launched(detail, ComicViewActivity.class);
        // Chapter 1 is the oldest chapter in the list, so the previous button is hidden.
        assertEquals(View.GONE, reader.findViewById(R.id.prev_viewer).getVisibility());
        reader.findViewById(R.id.next_viewer).performClick();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.next_progress_comic).getVisibility());
        // The progress bar shows while Chapter 2 loads and hides once the empty answer arrives.
        // The reader then stays on Chapter 1 with its two pages.
        waitFor("the empty answer", () -> reader.findViewById(R.id.next_progress_comic).getVisibility() == View.GONE);
        assertText("Chapter 1", reader.findViewById(R.id.overlay), R.id.nama_chapter);
        assertEquals(2, count((RecyclerView) reader.findViewById(R.id.comiclist)));
        // Still on Chapter 1, so next asks for Chapter 2 again.
        reader.findViewById(R.id.next_viewer).performClick();
        // The failed move leaves next visible, and a second tap starts another load of the same
        // chapter.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.next_viewer).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.next_progress_comic).getVisibility());
    }

    @Test
    public void chaptersSortByTheirNumber() {
        startMain();
        // Chapters are given out of order, and one uses the prefix "Ch.". The sort must take the
        // number from the title whatever its prefix, giving 12.5, 11.5, 10, 9.
        DetailMangaActivity detail = detail("Pedang Senja", chapter("Chapter 9", SITE + "pedang-senja-chapter-9/"),
                chapter("Chapter 12.5", SITE + "pedang-senja-chapter-12-5/"), chapter("Chapter 10", SITE + "pedang-senja-chapter-10/"),
                chapter("Ch. 11.5", SITE + "pedang-senja-chapter-11-5/"));
        assertEquals(asList("Chapter 12.5", "Ch. 11.5", "Chapter 10", "Chapter 9"), texts(chapters(detail), R.id.chapter_text));
    }

    @Test
    public void horizontalReadingSavesThePageReachedAsksForARatingOnceAndMovesToTheNextChapter() {
        // The orientation preference is committed before startMain, so row clicks open the
        // horizontal viewer dialog instead of ComicViewActivity.
        prefs().edit().putString("orientation", "Horizontal").commit();
        startMain();
        RecyclerView list = chapters(detail(PEDANG));
        row(list, 1).performClick();
        Dialog viewer = viewerAfter(null);
        assertText("Chapter 12", viewer.getWindow().getDecorView(), R.id.nama_chapter);
        // The index label counts from 1: pager item 0 of 3 shows "1/3", and setCurrentItem(2)
        // shows "3/3".
        assertText("1/3", viewer.getWindow().getDecorView(), R.id.index_viewer);
        pager(viewer).setCurrentItem(2);
        assertText("3/3", viewer.getWindow().getDecorView(), R.id.index_viewer);
        viewer.findViewById(R.id.back_viewer).performClick();
        assertFalse(viewer.isShowing());
        waitFor("the page saved", () -> history().length == 1);
        // The saved page is the pager item, 2, not the 1-based label "3".
        assertEquals(2, history()[0].getLastpage());
        // The first time a viewer is closed after a page is saved, a rating dialog follows; it is
        // recognised by its tombol_rate view.
        Dialog rate = ShadowDialog.getLatestDialog();
        assertNotNull(rate.findViewById(R.id.tombol_rate));
        rate.dismiss();
        assertEquals(0.5f, row(list, 1).findViewById(R.id.chapter_text).getAlpha(), 0f);

        row(list, 1).performClick();
        Dialog again = viewerAfter(rate);
        // Reopening Chapter 12 puts the pager back on the saved item 2.
        assertEquals(2, pager(again).getCurrentItem());
        again.findViewById(R.id.next_viewer).performClick();
        Dialog next = viewerAfter(again);
        assertText("Chapter 12.5", next.getWindow().getDecorView(), R.id.nama_chapter);
        assertEquals(View.GONE, next.findViewById(R.id.next_viewer).getVisibility());
        next.findViewById(R.id.back_viewer).performClick();
        // Closing the newest chapter's viewer leaves that viewer as the latest dialog, so the
        // rating dialog is not shown a second time.
        assertSame(next, ShadowDialog.getLatestDialog());
    }

    @Test
    public void leftHandedReadingRunsRightToLeftAndSavesThePageInReadingOrder() {
        // With Constant.KIDAL_PREF on, pager items run in reverse order. For three pages, item 2
        // is "1/3", item 1 is "2/3" and item 0 is "3/3".
        prefs().edit().putString("orientation", "Horizontal").putBoolean(Constant.KIDAL_PREF, true).commit();
        startMain();
        RecyclerView list = chapters(detail(PEDANG));
        row(list, 1).performClick();
        Dialog viewer = viewerAfter(null);
        // With no history yet the chapter opens on its first page, the rightmost.
        assertEquals(2, pager(viewer).getCurrentItem());
        assertText("1/3", viewer.getWindow().getDecorView(), R.id.index_viewer);
        pager(viewer).setCurrentItem(1);
        assertText("2/3", viewer.getWindow().getDecorView(), R.id.index_viewer);
        viewer.findViewById(R.id.back_viewer).performClick();
        waitFor("the page saved", () -> history().length == 1);
        // History stores the reading position, not the pager item. With three reversed pages,
        // reading page r sits at item 2 - r, so the "2/3" page at item 1 is saved as 1.
        assertEquals(1, history()[0].getLastpage());
        Dialog rate = ShadowDialog.getLatestDialog();
        rate.dismiss();

        row(list, 1).performClick();
        // On reopening, the saved page 1 is mapped back through the same reversal to item 1.
        assertEquals(1, pager(viewerAfter(rate)).getCurrentItem());
    }

    @Test
    public void aBookmarkTogglesOnAChapterAndIsReadOrDeletedFromTheBookmarkScreen() {
        MainActivity main = startMain();
        // The ActivityController is kept so the detail screen can be paused, stopped and destroyed
        // before the main screen resumes.
        ActivityController<DetailMangaActivity> detail = detail(new Intent().putExtra(Constant.MANGA_DETAIL, PEDANG));
        final RecyclerView list = chapters(detail.get());
        ImageView mark = row(list, 1).findViewById(R.id.bookmark_chap);
        assertEquals(R.drawable.ic_bookmark_border_black_24dp, shadowOf(mark.getDrawable()).getCreatedFromResId());
        mark.performClick();
        // Each poll looks up row 1's ImageView again, because the row may be rebound with a
        // different view after the click.
        waitFor("the filled icon", () -> shadowOf(((ImageView) row(list, 1).findViewById(R.id.bookmark_chap)).getDrawable())
                .getCreatedFromResId() == R.drawable.ic_bookmark_black_24dp);
        // Bookmarks are kept as text under the "bookmarks" key, with the chapter title quoted
        // inside it.
        assertTrue(prefs().getString("bookmarks", "").contains("\"Chapter 12\""));
        detail.pause().stop().destroy();
        resumeMain();
        main.findViewById(R.id.bookmark).performClick();
        BookmarkActvity bookmarks = launched(main, BookmarkActvity.class);
        assertText("Bookmark", bookmarks.findViewById(R.id.toolbar), R.id.title_bar);
        RecyclerView rows = bookmarks.findViewById(R.id.list_manga_by_genre);
        assertEquals(asList("Pedang Senja : Chapter 12"), texts(rows, R.id.chapter_text));
        row(rows, 0).performClick();
        // Opening a bookmark starts the reader with the chapter's page URLs carried in the "comic"
        // extra.
        assertTrue(started(bookmarks, ComicViewActivity.class).getStringExtra("comic").contains("pedang-senja-chapter-12/1.png"));

        row(rows, 0).findViewById(R.id.bookmark_opt).performClick();
        clickMenuItem("Hapus");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count(rows));
        // Deleting the last bookmark stores an empty JSON array instead of removing the key.
        assertEquals("[]", prefs().getString("bookmarks", null));
    }

    @Test
    public void favouritesAreSavedOnceToggledOnTheDetailListedSubscribedOpenedAndDeleted() {
        MainActivity main = startMain();
        final RecyclerView update = homeList(main, R.id.list_manga_update);
        waitFor("the update list", () -> count(update) == 4);
        // The row's download_manga button opens a popup menu. Choosing Favorite a second time must
        // be refused with "Sudah Favorite" rather than storing the manga twice.
        row(update, 0).findViewById(R.id.download_manga).performClick();
        clickMenuItem("Favorite");
        assertEquals("Berhasil Favorite", ShadowToast.getTextOfLatestToast());
        row(update, 0).findViewById(R.id.download_manga).performClick();
        clickMenuItem("Favorite");
        assertEquals("Sudah Favorite", ShadowToast.getTextOfLatestToast());

        View heart = detailPage(detail(PEDANG)).findViewById(R.id.favorit_deatil_manga);
        // Pedang Senja is already a favourite from the menu, so the first tap on the detail's
        // heart removes it and the second tap adds it back.
        heart.performClick();
        assertEquals("Berhasil Hapus", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", prefs().getString(Constant.MANGA_FAVORITE, null));
        heart.performClick();
        assertEquals("Berhasil Favorite", ShadowToast.getTextOfLatestToast());

        resumeMain();
        ((TabLayout) main.findViewById(R.id.bottom_tab)).getTabAt(1).select();
        RecyclerView favourites = fragment(main.getSupportFragmentManager(), FavoriteFragment.class).getView().findViewById(R.id.semua_manga);
        assertEquals(asList("Pedang Senja"), texts(favourites, R.id.recent_judul));
        // Adding a favourite subscribes to a messaging topic. The logged topic is the title with
        // its space removed, "PedangSenja".
        assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").stream().anyMatch(log -> log.msg.endsWith(" PedangSenja")));
        row(favourites, 0).performClick();
        assertEquals(PEDANG, started(main, DetailMangaActivity.class).getStringExtra(Constant.MANGA_DETAIL));

        row(favourites, 0).findViewById(R.id.menu_recent).performClick();
        clickMenuItem("Hapus");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count(favourites));
        assertEquals("[]", prefs().getString(Constant.MANGA_FAVORITE, null));
    }

    @Test
    public void theRecentTabReopensEachChapterAtItsPageOnlineOrFromItsFilesAndDeletesOne() throws IOException {
        List<String> files = new ArrayList<>();
        // Two empty image files under external storage give the offline chapter real paths for its
        // reader to list.
        File folder = new File(Environment.getExternalStorageDirectory(), ".Mangatime/Pedang Senja/Chapter 9");
        folder.mkdirs();
        for (String name : asList("00.jpg", "01.jpg")) {
            File file = new File(folder, name);
            new FileOutputStream(file).close();
            files.add(file.getPath());
        }
        // The online entry saves page 1 of Chapter 10; the offline entry carries Chapter 9's two
        // file paths.
        Recent online = new Recent("Pedang Senja", SITE + "img/cover/pedang-senja.png", chapter("Chapter 10", SITE + "pedang-senja-chapter-10/"), 1);
        Recent offline = new Recent("Pedang Senja", SITE + "img/cover/pedang-senja.png", new Chapter(null, "Chapter 9", false, true, files), 0);
        offline.setOffline(true);
        // The recents are committed as JSON before startMain, so the Recent tab lists them in this
        // order when it first shows.
        prefs().edit().putString(Constant.MANGA_RECENT, new Gson().toJson(asList(online, offline))).commit();

        MainActivity main = startMain();
        ((TabLayout) main.findViewById(R.id.bottom_tab)).getTabAt(2).select();
        RecyclerView recents = fragment(main.getSupportFragmentManager(), RecentFragment.class).getView().findViewById(R.id.semua_manga);
        // Offline entries get a suffix after their chapter name.
        assertEquals(asList("Chapter 10", "Chapter 9 (Tersedia offline)"), texts(recents, R.id.recent_chapter));

        row(recents, 0).performClick();
        final ComicViewActivity reader = launched(main, ComicViewActivity.class);
        waitFor("the saved page", () -> firstPage(reader) == 1);
        resumeMain();
        row(recents, 1).performClick();
        ComicViewActivityOffline offlineReader = launched(main, ComicViewActivityOffline.class);
        // The offline reader shows one page per stored file, here 2.
        assertEquals(2, count((RecyclerView) offlineReader.findViewById(R.id.comiclist)));
        resumeMain();

        row(recents, 0).findViewById(R.id.menu_recent).performClick();
        clickMenuItem("Hapus");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, count(recents));
        // Deleting the online entry from the tab also removes it from history, leaving only the
        // offline one.
        assertEquals(1, history().length);
    }
}
