/*
 * Robolectric tests of the chapter download flow: ticking chapters in the picker one at a time,
 * all at once or as a range, saving their pages to external storage, storing the manga as JSON in
 * preferences, and later reading, listing and deleting that download. Helpers build the expected
 * storage folder under .Mangatime, read a stored Manga back with Gson, open the picker from a
 * detail page, and drive a download until the picker finishes. Storage reads as mounted in every
 * test through the @Before hook. Most tests grant the write permission before the main screen
 * starts, and seedDownload writes files and preferences that the main screen then reads.
 */
package id.caltelin.mangatime;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import com.google.gson.Gson;

import id.caltelin.mangatime.Activities.ComicViewActivityOffline;
import id.caltelin.mangatime.Activities.DetailMangaActivity;
import id.caltelin.mangatime.Activities.MainActivity;
import id.caltelin.mangatime.Activities.PilihChapterActivity;
import id.caltelin.mangatime.Activities.PilihRangeChapter;
import id.caltelin.mangatime.Fragments.DownloadFragment;
import id.caltelin.mangatime.Models.Chapter;
import id.caltelin.mangatime.Models.Manga;
import id.caltelin.mangatime.Tools.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends AppTestBase {
    /**
     * Single-entry array used both to grant the permission and as the permissions argument of a
     * simulated denial.
     */
    static final String[] PERMISSION = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void mountStorage() {
        // Runs before every test so storage reads as mounted; a test can still leave out
        // grantStorage to exercise the permission request.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    static void grantStorage() {
        // Granted on the application's shadow, so every activity started afterwards, the picker
        // included, sees the write permission as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
    }

    static File folder(String manga, String chapter) {
        // Mirrors the layout a download writes: a hidden .Mangatime folder under external storage,
        // then one folder per manga title and one per chapter title, for example .Mangatime/Pedang
        // Senja/Chapter 10.
        return new File(Environment.getExternalStorageDirectory(), ".Mangatime/" + manga + "/" + chapter);
    }

    static Manga stored(String title) {
        // Preferences keep each downloaded manga as JSON under its title; a missing key gives
        // null, which Gson turns into a null Manga.
        return new Gson().fromJson(prefs().getString(title, null), Manga.class);
    }

    static List<String> titles(List<Chapter> chapters) {
        // Keeps list order, so assertions compare the order of the chapters as well as their
        // titles.
        List<String> titles = new ArrayList<>();
        for (Chapter chapter : chapters) {
            titles.add(chapter.getJudul());
        }
        return titles;
    }

    /** The chapter picker of a scraped manga, opened by the detail page's download button. */
    static PilihChapterActivity picker(String url) {
        DetailMangaActivity detail = detail(url);
        // The detail page's download button starts the picker, which is then taken from what the
        // detail page launched.
        detail.findViewById(R.id.download_chapter_detail).performClick();
        return launched(detail, PilihChapterActivity.class);
    }

    static void download(PilihChapterActivity picker, int... rows) {
        RecyclerView list = picker.findViewById(R.id.pilih_chapter_list);
        // Each listed row is clicked once, so a row given twice would be ticked and then unticked
        // again.
        for (int row : rows) {
            row(list, row).performClick();
        }
        picker.findViewById(R.id.download_button).performClick();
        // The picker finishes itself once the download succeeds, so finishing is the signal that
        // pages and preferences have been written.
        waitFor("the download", picker::isFinishing);
    }

    /** A downloaded manga as the picker stores it, with page files on storage. */
    static void seedDownload(String title, String... chapters) throws IOException {
        List<Chapter> stored = new ArrayList<>();
        for (String chapter : chapters) {
            List<String> pages = new ArrayList<>();
            // Creates the manga and chapter folders in one call, before any page file is written
            // into them.
            folder(title, chapter).mkdirs();
            for (String name : asList("00.jpg", "01.jpg")) {
                File page = new File(folder(title, chapter), name);
                // Writes an empty file: the tests check page names, counts and paths, not image
                // content.
                new FileOutputStream(page).close();
                // The full path is kept, the same form a real download records for each page (see
                // the path check in the second test).
                pages.add(page.getPath());
            }
            // Only the chapter title and its page paths vary per chapter here.
            stored.add(new Chapter(null, chapter, false, true, pages));
        }
        Manga manga = new Manga(title, PEDANG, SITE + "img/cover/pedang-senja.png", "Ongoing", "2015", "Raka Pramudya",
                null, null, null, null, stored, new ArrayList<>());
        // commit writes synchronously, so the entry and the download list exist before the main
        // screen reads them; the list is a JSON array of titles, here ["Pedang Senja"].
        prefs().edit().putString(title, new Gson().toJson(manga))
                .putString(Constant.LIST_DOWNLOAD, new Gson().toJson(asList(title))).commit();
    }

    static RecyclerView downloadTab(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.bottom_tab)).getTabAt(3).select();
        return fragment(main.getSupportFragmentManager(), DownloadFragment.class).getView().findViewById(R.id.semua_manga);
    }

    @Test
    public void chaptersAreTickedOneByOneAllAtOnceOrAsARange() {
        grantStorage();
        startMain();
        PilihChapterActivity picker = picker(PEDANG);
        View screen = picker.findViewById(android.R.id.content);
        RecyclerView list = picker.findViewById(R.id.pilih_chapter_list);
        // PEDANG's detail page offers four chapters, so the counter reads 4 with nothing ticked
        // yet.
        assertText("4 Chapters", screen, R.id.jumlah_chapter);
        row(list, 0).performClick();
        assertText("1 Terpilih", screen, R.id.jumlah_terpilih);
        assertTrue(((CheckBox) row(list, 0).findViewById(R.id.check_chapter)).isChecked());
        // A second click on the same row unticks it, so the count goes back to 0.
        row(list, 0).performClick();
        assertText("0 Terpilih", screen, R.id.jumlah_terpilih);

        // The select-all button toggles: its label flips and all four are ticked, then the next
        // click unticks them all.
        picker.findViewById(R.id.pilih_semua_chapter).performClick();
        assertText("JANGAN PILIH SEMUA", screen, R.id.pilih_semua_chapter);
        assertText("4 Terpilih", screen, R.id.jumlah_terpilih);
        picker.findViewById(R.id.pilih_semua_chapter).performClick();
        assertText("PILIH SEMUA", screen, R.id.pilih_semua_chapter);
        assertText("0 Terpilih", screen, R.id.jumlah_terpilih);
        // Downloading with nothing ticked only shows a toast and starts nothing.
        picker.findViewById(R.id.download_button).performClick();
        assertEquals("Pilih chapter dulu", ShadowToast.getTextOfLatestToast());

        picker.findViewById(R.id.range_selection).performClick();
        PilihRangeChapter range = launched(picker, PilihRangeChapter.class);
        RecyclerView ends = range.findViewById(R.id.download_range);
        // Tapping row 3 and then row 1 picks both ends of a range; the later row may come first,
        // and the range screen finishes after the second tap.
        row(ends, 3).performClick();
        row(ends, 1).performClick();
        assertTrue(range.isFinishing());
        // Robolectric does not hand a finished activity's result back to its caller, so the range
        // screen's result is delivered to the picker by hand.
        shadowOf(picker).receiveResult(range.getIntent(), shadowOf(range).getResultCode(), shadowOf(range).getResultIntent());
        assertText("3 Terpilih", screen, R.id.jumlah_terpilih);
        // Rows 1 to 3 inclusive are ticked and kept in list order: Chapter 12, Chapter 10, Chapter
        // 9; row 0 stays out. dataSelected is a static list on the picker, read here directly.
        assertEquals(asList("Chapter 12", "Chapter 10", "Chapter 9"), titles(PilihChapterActivity.dataSelected));
        assertFalse(((CheckBox) row(list, 0).findViewById(R.id.check_chapter)).isChecked());
        assertTrue(((CheckBox) row(list, 1).findViewById(R.id.check_chapter)).isChecked());
        // a ranged chapter unticked by hand leaves the selection
        row(list, 1).performClick();
        assertText("2 Terpilih", screen, R.id.jumlah_terpilih);
    }

    @Test
    public void aDownloadSavesThePagesAndStoresTheMangaAndLaterChaptersJoinIt() {
        grantStorage();
        startMain();
        // Row 2 is Chapter 10, whose post has four pages.
        download(picker(PEDANG), 2);
        assertEquals("Tersimpan", ShadowToast.getTextOfLatestToast());
        String[] pages = folder("Pedang Senja", "Chapter 10").list();
        Arrays.sort(pages);
        // Page files are named by a zero-padded index from 00, so sorting the listing gives page
        // order.
        assertArrayEquals(new String[]{"00.jpg", "01.jpg", "02.jpg", "03.jpg"}, pages);
        assertEquals("[\"Pedang Senja\"]", prefs().getString(Constant.LIST_DOWNLOAD, null));
        Chapter chapter = stored("Pedang Senja").getChapters().get(0);
        assertTrue(chapter.isOffline());
        // Each stored chapter keeps the full paths of its saved page files.
        assertEquals(new File(folder("Pedang Senja", "Chapter 10"), "00.jpg").getPath(), chapter.getDataOfline().get(0));

        // A second download, of row 3 (Chapter 9), joins the same stored manga instead of
        // replacing it.
        download(picker(PEDANG), 3);
        // The joined list is ordered by chapter number, highest first, so Chapter 10 stays ahead
        // of Chapter 9.
        assertEquals(asList("Chapter 10", "Chapter 9"), titles(stored("Pedang Senja").getChapters()));
        // Chapter 9's post has three pages.
        assertEquals(3, folder("Pedang Senja", "Chapter 9").list().length);
    }

    @Test
    public void withoutThePermissionItIsAskedForAndARefusalDownloadsNothing() {
        // No grantStorage here, so the download button must ask for the write permission first.
        startMain();
        PilihChapterActivity picker = picker(PEDANG);
        row((RecyclerView) picker.findViewById(R.id.pilih_chapter_list), 2).performClick();
        picker.findViewById(R.id.download_button).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(picker).getLastRequestedPermission().requestedPermissions[0]);
        // Simulates the user refusing the request, as the system would report it back to the
        // picker.
        picker.onRequestPermissionsResult(1, PERMISSION, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Hmm, that sucks", ShadowToast.getTextOfLatestToast());
        // After a refusal the picker stays open and nothing is written: neither the download list
        // nor the chapter folder.
        assertFalse(picker.isFinishing());
        assertNull(prefs().getString(Constant.LIST_DOWNLOAD, null));
        assertFalse(folder("Pedang Senja", "Chapter 10").exists());
    }

    @Test
    public void aChapterWhosePostHasNoPagesIsStoredEmpty() {
        grantStorage();
        startMain();
        // Row 0 of this manga is Chapter 4, whose post has no page images.
        download(picker(SITE + "manga/silat-jalanan/"), 0);
        assertEquals("Tersimpan", ShadowToast.getTextOfLatestToast());
        Chapter chapter = stored("Silat Jalanan Kampung Baru").getChapters().get(0);
        assertEquals("Chapter 4", chapter.getJudul());
        // The chapter is still stored, with an empty page list, rather than being dropped.
        assertTrue(chapter.getDataOfline().isEmpty());
    }

    @Test
    public void storedChaptersSortByTheirNumber() {
        grantStorage();
        startMain();
        PilihChapterActivity picker = picker(PEDANG);
        String page = SITE + "img/page/pedang-senja-chapter-9/1.png";
        // One page per chapter, all the same image, since only the stored order is checked.
        List<String[]> pages = asList(new String[]{page}, new String[]{page}, new String[]{page}, new String[]{page});
        // Runs the download task directly with four titles in mixed order and with mixed prefixes,
        // bypassing the picker's selection.
        new PilihChapterActivity.DownloadImgs(picker, asList("Chapter 9", "Chapter 12.5", "Chapter 10", "Ch. 11.5"), pages, "Pedang Senja", null).execute();
        waitFor("the download", picker::isFinishing);
        // Stored order follows the number in each title, highest first, whatever the prefix: 9,
        // 12.5, 10, 11.5 become 12.5, 11.5, 10, 9.
        assertEquals(asList("Chapter 12.5", "Ch. 11.5", "Chapter 10", "Chapter 9"), titles(stored("Pedang Senja").getChapters()));
    }

    @Test
    public void aSelectedChapterWithNoPostStopsTheDownloadAndSaysSo() {
        grantStorage();
        startMain();
        // Chapter 2 links to a post that does not exist, so no content can be found for it.
        Manga manga = new Manga("Warung Kopi Pak Darto", SITE + "manga/warung-kopi-pak-darto/", SITE + "img/cover/warung-kopi-pak-darto.png",
                "Ongoing", null, null, null, null, null, null, new ArrayList<>(asList(chapter("Chapter 2", SITE + "tidak-ada-chapter-2/"),
                chapter("Chapter 1", SITE + "warung-kopi-pak-darto-chapter-1/"))), new ArrayList<>());
        // The picker is started directly with this manga in the MANGA_DETAIL extra instead of
        // through a detail page.
        final PilihChapterActivity picker = show(PilihChapterActivity.class, new Intent().putExtra(Constant.MANGA_DETAIL, manga)).get();
        RecyclerView list = picker.findViewById(R.id.pilih_chapter_list);
        // Ticks Chapter 1 and then the missing Chapter 2, so a working chapter sits in the same
        // selection.
        row(list, 1).performClick();
        row(list, 0).performClick();
        picker.findViewById(R.id.download_button).performClick();
        waitFor("the answer", () -> "Konten tidak tersedia".equals(ShadowToast.getTextOfLatestToast()));
        // On a missing post the progress bar is hidden and the picker stays open; no download list
        // is written, so the working chapter is not saved either.
        assertEquals(View.GONE, picker.findViewById(R.id.progressbar).getVisibility());
        assertFalse(picker.isFinishing());
        assertNull(prefs().getString(Constant.LIST_DOWNLOAD, null));
    }

    @Test
    public void aDownloadThatFailsStoresNothingAndARetryFromTheSameScreenStoresTheChapter() throws IOException {
        grantStorage();
        startMain();
        // The manga folder's path; a plain file is put there so the chapter folder cannot be
        // created.
        File blocker = folder("Pedang Senja", "Chapter 10").getParentFile();
        // Its parent, the .Mangatime folder, must exist before the blocking file can be written
        // into it.
        blocker.getParentFile().mkdirs();
        new FileOutputStream(blocker).close();
        PilihChapterActivity picker = picker(PEDANG);
        row((RecyclerView) picker.findViewById(R.id.pilih_chapter_list), 2).performClick();
        picker.findViewById(R.id.download_button).performClick();
        waitFor("the failure", () -> "Konten tidak tersedia".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(picker.isFinishing());

        // Removing the file lets the folder be created, and the same picker, with its selection
        // still ticked, downloads again.
        blocker.delete();
        picker.findViewById(R.id.download_button).performClick();
        waitFor("the download", picker::isFinishing);
        // All four pages of Chapter 10 are stored once the retry succeeds.
        assertEquals(4, stored("Pedang Senja").getChapters().get(0).getDataOfline().size());
    }

    @Test
    public void theDownloadTabOpensAStoredMangaWhoseChaptersReadOffline() throws IOException {
        // Seeding comes before startMain so the main screen reads the download list on its first
        // start.
        seedDownload("Pedang Senja", "Chapter 10", "Chapter 9");
        MainActivity main = startMain();
        RecyclerView downloads = downloadTab(main);
        assertEquals(asList("Pedang Senja"), texts(downloads, R.id.recent_judul));
        row(downloads, 0).performClick();
        DetailMangaActivity detail = launched(main, DetailMangaActivity.class);
        final View page = detailPage(detail);
        waitFor("the detail", () -> page.findViewById(R.id.page_detail).getVisibility() == View.VISIBLE);
        // A manga opened from the download tab hides the download button.
        assertEquals(View.GONE, detail.findViewById(R.id.download_chapter_detail).getVisibility());
        RecyclerView list = chapters(detail);
        assertEquals(asList("Chapter 10", "Chapter 9"), texts(list, R.id.chapter_text));

        row(list, 0).performClick();
        ComicViewActivityOffline reader = launched(detail, ComicViewActivityOffline.class);
        // The reader lists the two empty page files seeded for Chapter 10.
        assertEquals(2, count((RecyclerView) reader.findViewById(R.id.comiclist)));
        reader.onBackPressed();
        // Leaving the reader records the chapter in history, marked as offline.
        assertTrue(history()[0].isOffline());
        assertEquals("Chapter 10", history()[0].getChapter().getJudul());

        // With the orientation preference set to Horizontal, opening a chapter shows a dialog
        // viewer instead of the offline reader activity.
        prefs().edit().putString("orientation", "Horizontal").commit();
        row(list, 1).performClick();
        Dialog viewer = viewerAfter(null);
        assertText("Chapter 9", viewer.getWindow().getDecorView(), R.id.nama_chapter);
        // The dialog's pager holds the two seeded pages of Chapter 9.
        assertEquals(2, pager(viewer).getAdapter().getCount());
    }

    @Test
    public void deletingADownloadRemovesItsPagesFoldersAndEntriesAndKeepsOneMadeSinceTheStart() throws IOException {
        grantStorage();
        seedDownload("Pedang Senja", "Chapter 10", "Chapter 9");
        MainActivity main = startMain();
        // This manga is downloaded after the main screen has started; resumeMain follows so the
        // tab reflects it.
        download(picker(SITE + "manga/surat-dari-pulau-seberang/"), 0);
        resumeMain();
        RecyclerView downloads = downloadTab(main);
        // The seeded title comes first, then the newer download.
        assertEquals(asList("Pedang Senja", "Surat dari Pulau Seberang"), texts(downloads, R.id.recent_judul));
        row(downloads, 0).findViewById(R.id.menu_recent).performClick();
        // Deleting goes through the row's overflow menu item Hapus and then the dialog's positive
        // button.
        clickMenuItem("Hapus");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("Surat dari Pulau Seberang"), texts(downloads, R.id.recent_judul));
        // Only the deleted title leaves the stored list; the download made since the start stays.
        assertEquals("[\"Surat dari Pulau Seberang\"]", prefs().getString(Constant.LIST_DOWNLOAD, null));

        row(downloads, 0).findViewById(R.id.menu_recent).performClick();
        clickMenuItem("Hapus");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count(downloads));
        // With the list empty, the no-data overlay is shown.
        assertEquals(View.VISIBLE, fragment(main.getSupportFragmentManager(), DownloadFragment.class).getView()
                .findViewById(R.id.overlay_no_data).getVisibility());
        // The manga's own JSON entry is removed, while the list stays as an empty array rather
        // than being deleted.
        assertNull(prefs().getString("Pedang Senja", null));
        assertEquals("[]", prefs().getString(Constant.LIST_DOWNLOAD, null));
        // The whole manga folder is deleted, not only its chapter folders.
        assertFalse(folder("Pedang Senja", "Chapter 10").getParentFile().exists());
    }
}
