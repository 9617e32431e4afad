/*
 * Tests of the discovery tabs inside the main screen: the home lists, the all-manga and
 * latest-update grids, genres with their paged manga lists, and title search. Each test starts the
 * main screen and finds DiscoveryFragment; list then finds a tab's child fragment and a
 * RecyclerView in its view. Lists fill asynchronously, so tests wait on row counts, and scrolling
 * to the last loaded row asks for the next page. The forbidden-title list loads into
 * Constant.dataForbidden and keeps that title out of the lists checked against ALL and out of the
 * search results.
 */
package id.caltelin.mangatime.Fragments;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import id.caltelin.mangatime.Activities.DetailMangaActivity;
import id.caltelin.mangatime.Activities.GenreMangaActivity;
import id.caltelin.mangatime.Activities.MainActivity;
import id.caltelin.mangatime.Activities.SearchActivity;
import id.caltelin.mangatime.AppTestBase;
import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;

import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Before;
import org.junit.Test;

public class DiscoveryTest extends AppTestBase {
    /**
     * Title expected in the forbidden list and absent from every list compared with ALL.
     */
    static final String FORBIDDEN = "Bayangan Gunung Kabut";
    /**
     * The eight visible titles in the site's order; paged lists are compared with prefixes of it.
     */
    static final List<String> ALL = asList("Pedang Senja", "Warung Kopi Pak Darto", "Penjaga Gerbang Langit",
            "Surat dari Pulau Seberang", "Silat Jalanan Kampung Baru", "Kucing Penjaga Kios", "Cinta di Ujung Gang",
            "Pendekar Layang-Layang");

    MainActivity main;
    DiscoveryFragment discovery;

    @Before
    public void openDiscovery() {
        main = startMain();
        discovery = fragment(main.getSupportFragmentManager(), DiscoveryFragment.class);
    }

    <F extends android.support.v4.app.Fragment> RecyclerView list(Class<F> tab, int id) {
        // Tabs are child fragments of DiscoveryFragment, so they are looked up through its child
        // fragment manager.
        return fragment(discovery.getChildFragmentManager(), tab).getView().findViewById(id);
    }

    @Test
    public void homeFillsItsThreeListsAfterTheForbiddenListPagesOnScrollAndStartsOverOnRefresh() {
        final RecyclerView update = list(HomeFragment.class, R.id.list_manga_update);
        final RecyclerView newest = list(HomeFragment.class, R.id.list_manga_terbaru);
        final RecyclerView popular = list(HomeFragment.class, R.id.list_manga_populer);
        // Page 1 gives four updates, five newest and all eight popular titles.
        waitFor("page 1", () -> count(update) == 4 && count(newest) == 5 && count(popular) == 8);
        assertEquals(asList(FORBIDDEN), Constant.dataForbidden);
        assertEquals(ALL.subList(0, 4), texts(update, R.id.judul_manga));
        assertEquals(ALL.subList(0, 5), texts(newest, R.id.judul_manga));
        assertEquals(ALL, texts(popular, R.id.judul_manga));

        // Reaching row 3, the last loaded one, requests page 2, which brings the update list to at
        // least seven.
        update.scrollToPosition(3);
        waitFor("page 2", () -> count(update) >= 7);
        assertEquals(ALL.subList(0, 7), texts(update, R.id.judul_manga).subList(0, 7));

        HomeFragment home = fragment(discovery.getChildFragmentManager(), HomeFragment.class);
        // Refresh empties the list at once and starts again from page 1.
        home.onRefresh();
        assertEquals(0, count(update));
        waitFor("page 1 again", () -> count(update) >= 4);
        assertEquals(ALL.subList(0, 4), texts(update, R.id.judul_manga).subList(0, 4));
    }

    @Test
    public void anEntryThatFailsToParseIsLeftOutAndTheRestOfItsPageKept() throws Exception {
        final RecyclerView update = list(HomeFragment.class, R.id.list_manga_update);
        waitFor("page 1", () -> count(update) == 4);
        HomeFragment home = fragment(discovery.getChildFragmentManager(), HomeFragment.class);
        // page is 2 once page 1 has loaded, and each parsed page advances it by one.
        assertEquals(2, home.page);

        Document page2 = home.getDocument();
        // Adds an entry holding only a title element to the page-2 document, so parsing that entry
        // fails.
        page2.select(".ltsc").append("<div class=\"mng\"><div class=\"title\">x</div></div>");
        home.getUpdateManga(page2);
        // The bad entry is skipped, page still moves on to 3, and the three good entries of page 2
        // bring the list to seven.
        assertEquals(3, home.page);
        assertEquals(ALL.subList(0, 7), texts(update, R.id.judul_manga));
    }

    @Test
    public void semuaPagesThroughAllMangaWithoutTheForbiddenTitle() {
        final RecyclerView grid = list(SemuaFragment.class, R.id.semua_manga);
        waitFor("page 1", () -> count(grid) >= 4);
        // Scrolling to the last row fetches the next page, repeated until all eight titles are
        // shown.
        grid.scrollToPosition(count(grid) - 1);
        waitFor("every page", () -> count(grid) == 8);
        assertEquals(ALL, texts(grid, R.id.judul_manga));
        // The third title's status cell shows Completed.
        assertEquals("Completed", texts(grid, R.id.waktu_manga).get(2));

        // The page past the last answers 404, which ends the paging until a refresh starts over.
        final View loadMore = fragment(discovery.getChildFragmentManager(), SemuaFragment.class).getView()
                .findViewById(R.id.progress_loadmore);
        // Binding row 7 asks for the page after the last.
        row(grid, 7);
        waitFor("the end", () -> loadMore.getVisibility() == View.GONE);
        // After a refresh, paging works again up to the same eight titles.
        fragment(discovery.getChildFragmentManager(), SemuaFragment.class).onRefresh();
        waitFor("page 1 again", () -> count(grid) >= 4);
        grid.scrollToPosition(count(grid) - 1);
        waitFor("every page again", () -> count(grid) == 8);
        assertEquals(ALL, texts(grid, R.id.judul_manga));
    }

    @Test
    public void terbaruShowsEachUpdateWithItsChapterCountAndTime() {
        final RecyclerView grid = list(TerbaruFragment.class, R.id.semua_manga);
        waitFor("page 1", () -> count(grid) >= 4);
        assertEquals(ALL.subList(0, 4), texts(grid, R.id.judul_manga).subList(0, 4));
        // Each update shows its count of new chapters, and the time cell shows a relative time.
        assertEquals(asList("4", "3", "2", "2"), texts(grid, R.id.jumlah_update).subList(0, 4));
        assertEquals("2 jam lalu", texts(grid, R.id.waktu_manga).get(0));
    }

    @Test
    public void aGenreOpensItsMangaPagedOnScroll() {
        RecyclerView genres = list(GenreFragment.class, R.id.list_genre_manga);
        waitFor("the genres", () -> count(genres) == 4);
        // Four genres are listed, in alphabetical order.
        assertEquals(asList("Action", "Comedy", "Fantasy", "Romance"), texts(genres, R.id.nama_manga));

        row(genres, 0).performClick();
        GenreMangaActivity genre = launched(main, GenreMangaActivity.class);
        assertText("Action", genre.findViewById(R.id.toolbar), R.id.title_bar);
        final RecyclerView grid = genre.findViewById(R.id.list_manga_by_genre);
        waitFor("page 1", () -> count(grid) >= 3);
        // Scrolling to row 2, the last of the first three, loads page 2, whose one title completes
        // the genre list.
        grid.scrollToPosition(2);
        waitFor("page 2", () -> count(grid) == 4);
        assertEquals(asList("Pedang Senja", "Penjaga Gerbang Langit", "Silat Jalanan Kampung Baru", "Pendekar Layang-Layang"),
                texts(grid, R.id.judul_manga));
    }

    @Test
    public void searchFiltersTheTitleListAsTheUserTypes() {
        // Search filters against the forbidden list, so it must be loaded before the search screen
        // opens.
        waitFor("the forbidden list", () -> !Constant.dataForbidden.isEmpty());
        main.findViewById(R.id.search).performClick();
        SearchActivity search = launched(main, SearchActivity.class);
        final RecyclerView results = search.findViewById(R.id.list_manga_search);
        waitFor("the title list", () -> count(results) == 8);
        assertFalse(texts(results, R.id.nama_manga).contains(FORBIDDEN));

        EditText query = search.findViewById(R.id.search_edittext);
        // A query with no matches empties the list and shows the no-data overlay.
        query.setText("zzz");
        assertEquals(0, count(results));
        assertEquals(View.VISIBLE, search.findViewById(R.id.overlay_no_data).getVisibility());

        // Matching ignores case: KUCING finds Kucing Penjaga Kios and hides the overlay.
        query.setText("KUCING");
        assertEquals(asList("Kucing Penjaga Kios"), texts(results, R.id.nama_manga));
        assertEquals(View.GONE, search.findViewById(R.id.overlay_no_data).getVisibility());
        row(results, 0).performClick();
        Intent detail = started(search, DetailMangaActivity.class);
        // The detail intent carries the manga's page address as a string in MANGA_DETAIL.
        assertEquals("https://mangaindo.net/manga/kucing-penjaga-kios/", detail.getStringExtra(Constant.MANGA_DETAIL));
    }
}
