/*
 * Shows a home screen of three horizontal lists filled by scraping HTML pages with Jsoup. MyTask
 * fetches the page numbered by page in the background, and its onPostExecute hands the Document to
 * three parsers; a Document arriving in a DocumentHomeEvent on EventBus goes through the same
 * parsers. Only the update list grows page by page, as its scroll listener fetches the next page
 * and appends it, while the new and popular lists are replaced on each parse. The fields page,
 * isLoading and isEnd are shared by the scroll listener, onRefresh, the EventBus handlers and
 * MyTask, and getUpdateManga advances page after each parse. A static helper also keeps favourites
 * as a JSON array in SharedPreferences.
 */
package id.caltelin.mangatime.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import id.caltelin.mangatime.Adapters.MangaTerbaruAdapter;
import id.caltelin.mangatime.Adapters.TerpopulerMangaAdapter;
import id.caltelin.mangatime.Adapters.UpdateMangaAdapter;
import id.caltelin.mangatime.Models.Manga;
import id.caltelin.mangatime.Models.NewManga;
import id.caltelin.mangatime.Models.PopularManga;
import id.caltelin.mangatime.Models.UpdateManga;
import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;
import id.caltelin.mangatime.Tools.DocumentHomeEvent;
import id.caltelin.mangatime.Tools.EdgeDecorator;
import id.caltelin.mangatime.Tools.ForbiddenEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@SuppressWarnings("ALL")
public class HomeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView mListMangaTerbaru, mListMangaUpdate, mListMangaPopuler;
    private NestedScrollView mHomeScroll;
    private ProgressBar mProgressbar;
    private SwipeRefreshLayout mRefresh;

    private List<NewManga> dataMangaBaru;
    private List<UpdateManga> dataUpdate;
    private List<PopularManga> dataPopulerManga;

    private View view;
    private LinearLayout mOverlayNoInternet;

    private LinearLayoutManager linMan;
    private MangaTerbaruAdapter mMangaTerbaruAdapter;
    private UpdateMangaAdapter mUpdateMangaAdapter;
    private TerpopulerMangaAdapter mTerpopulerMangaAdapter;

    private Gson gson;

    /**
     * Number of the next site page to fetch. It starts at 1, getUpdateManga adds one per parsed
     * page, and onRefresh resets it.
     */
    int page = 1;
    /**
     * True while a fetch is in flight, so the scroll listener starts no second MyTask.
     */
    private boolean isLoading = false;
    /**
     * Set by getDocument when a fetch fails; it stops scroll paging until onRefresh clears it.
     */
    private boolean isEnd = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Paired with the unregister in onDestroyView. EventBus rejects a second registration of
        // the same subscriber, so each onCreateView needs a matching onDestroyView first.
        EventBus.getDefault().register(this);

        View view = new View(getActivity());

        // Both layouts must hold every id looked up in initView, since either one can be inflated
        // here.
        if (Constant.isNightMode) {
            view = inflater.inflate(R.layout.home_fragment_night, container, false);
        } else {
            view = inflater.inflate(R.layout.home_fragment, container, false);
        }

        initView(view);
        gson = new GsonBuilder().disableHtmlEscaping().create();

        // The overlay is only shown here; a successful parse in onEvent or MyTask hides it again.
        if (!Constant.isNetworkConnected(getActivity())) {
            mOverlayNoInternet.setVisibility(View.VISIBLE);
        }

        dataUpdate = new ArrayList<>();
        dataMangaBaru = new ArrayList<>();
        dataPopulerManga = new ArrayList<>();

        mUpdateMangaAdapter = new UpdateMangaAdapter(getActivity(), dataUpdate);
        // Kept in a field because the scroll listener reads item counts from this manager. The
        // other two lists get their own managers and are never paged.
        linMan = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mListMangaUpdate.setLayoutManager(linMan);
        mListMangaUpdate.addItemDecoration(new EdgeDecorator(15));
        mListMangaUpdate.setAdapter(mUpdateMangaAdapter);

        mMangaTerbaruAdapter = new MangaTerbaruAdapter(getActivity(), dataMangaBaru);
        mListMangaTerbaru.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        mListMangaTerbaru.addItemDecoration(new EdgeDecorator(15));
        mListMangaTerbaru.setAdapter(mMangaTerbaruAdapter);

        mTerpopulerMangaAdapter = new TerpopulerMangaAdapter(getActivity(), dataPopulerManga);
        mListMangaPopuler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        mListMangaPopuler.addItemDecoration(new EdgeDecorator(15));
        mListMangaPopuler.setAdapter(mTerpopulerMangaAdapter);

        mListMangaUpdate.addOnScrollListener(new RecyclerView.OnScrollListener() {

            public int visibleThreshold = 1;
            public int lastVisibleItem = 5, totalItemCount = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = linMan.getItemCount();
                lastVisibleItem = linMan.findLastVisibleItemPosition();
                // A fetch starts when the last visible position plus the threshold reaches the
                // item count. With 10 items and position 9 visible, 10 <= 10 starts a task; with
                // position 8 visible, 10 <= 9 does not. isLoading is set right after so that later
                // scroll callbacks wait for this task.
                if (!HomeFragment.this.isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold) && !isEnd) {
                    new MyTask().execute();
                    HomeFragment.this.isLoading = true;
                }
            }
        });


        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregistering here stops events from reaching views that no longer exist.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    //EVENT BUS INCOMING
    @Subscribe
    public void onEvent(DocumentHomeEvent message) {

        // getUpdateManga runs first and moves page on, so a following scroll fetch asks for the
        // page after the one in this event. Updates are appended, while new and popular entries
        // replace what was there.
        getUpdateManga(message.getMessage());
        getNewestManga(message.getMessage());
        getPopulerManga(message.getMessage());
        // Under EventBus's default thread mode this handler runs on the posting thread. Since it
        // changes adapters and views, the event has to be posted from the main thread.
        mTerpopulerMangaAdapter.notifyDataSetChanged();
        mMangaTerbaruAdapter.notifyDataSetChanged();
        mUpdateMangaAdapter.notifyDataSetChanged();
        isLoading = false;

        mHomeScroll.setVisibility(View.VISIBLE);
        mOverlayNoInternet.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.GONE);
        mRefresh.setRefreshing(false);
    }

    //STATIC METHOD
    public static void saveFavorite(Context c, Manga manga) {

        // Favourites live as one JSON array string under Constant.MANGA_FAVORITE. With no stored
        // value, the list starts empty.
        SharedPreferences pref = c.getSharedPreferences("db_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
        ArrayList<Manga> favorit = new ArrayList<>();

        if (pref.getString(Constant.MANGA_FAVORITE, null) != null) {
            Manga[] myTaskArray = mGson.fromJson(pref.getString(Constant.MANGA_FAVORITE, null), Manga[].class);
            for (Manga task : myTaskArray) {
                favorit.add(task);
            }
        }

        // Titles act as the key. A manga whose title is already stored only gets a toast, and
        // nothing is written.
        for (Manga favo : favorit) {
            if (favo.getJudul().equals(manga.getJudul())) {
                Toast.makeText(c, "Sudah Favorite", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        favorit.add(manga);
        // The whole list is rewritten. apply() stores it asynchronously, so the toast can appear
        // before the write reaches disk.
        editor.putString(Constant.MANGA_FAVORITE, mGson.toJson(favorit));
        editor.apply();
        Toast.makeText(c, "Berhasil Favorite", Toast.LENGTH_SHORT).show();
    }

    @Subscribe
    public void onEvent(ForbiddenEvent event) {
        // The event's content does not change what is fetched; the current page is simply
        // requested again.
        event.getMessage();
        new MyTask().execute();
        isLoading = true;
        Log.d("unik", "terterima");
    }

    /**
     * Starts over from page 1 with empty lists, and pages on again past an earlier end. isLoading
     * is set so the scroll listener cannot start a second fetch alongside this one.
     */
    @Override
    public void onRefresh() {
        page = 1;
        isEnd = false;

        //empty data
        dataUpdate.clear();
        dataMangaBaru.clear();
        dataPopulerManga.clear();

        isLoading = true;

        mHomeScroll.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.VISIBLE);

        new MyTask().execute();
    }

    /**
     * An answer for a page asked before a refresh reset the counter is dropped.
     */
    class MyTask extends AsyncTask<Void, Void, Document> {
        private int asked;

        @Override
        protected Document doInBackground(Void... voids) {
            // The page number is captured as the fetch begins. onPostExecute compares it with
            // page, which onRefresh may have reset to 1 in the meantime.
            asked = page;
            return getDocument();
        }

        @Override
        protected void onPostExecute(Document doc) {
            // Say a scroll fetch reads page 3, and a refresh then sets page to 1 before it
            // returns. Because 3 != 1 the stale result is discarded, and the refresh's own task
            // delivers page 1.
            if (asked != page) {
                return;
            }
            if (doc != null) {

                // Same order as in onEvent: the update list is parsed first and page advances,
                // then the other two sections are replaced.
                getUpdateManga(doc);
                getNewestManga(doc);
                getPopulerManga(doc);
                mTerpopulerMangaAdapter.notifyDataSetChanged();
                mMangaTerbaruAdapter.notifyDataSetChanged();
                mUpdateMangaAdapter.notifyDataSetChanged();
                mOverlayNoInternet.setVisibility(View.GONE);
            }
            // A null document ends this load too: getDocument has set isEnd, so scrolling asks
            // for no more until a refresh starts over.
            HomeFragment.this.isLoading = false;

            mHomeScroll.setVisibility(View.VISIBLE);
            mProgressbar.setVisibility(View.GONE);
            mRefresh.setRefreshing(false);
        }
    }

    //mengambil document halaman sesuai page
    public Document getDocument() {
        Document documentUpdate = null;
        try {
            // Page 1 maps to /page/1, page 2 to /page/2, and so on. This runs on MyTask's
            // background thread, so it reads page and sets isEnd off the main thread.
            Connection connection = Jsoup.connect("https://mangaindo.net/page/" + page);
            connection.userAgent("Mozilla/5.0");
            // A stalled answer fails after 20 s. An IOException marks the end of paging and
            // returns null.
            documentUpdate = connection.timeout(20000).get();
        } catch (IOException e) {
            isEnd = true;
            e.printStackTrace();
        }

        return documentUpdate;
    }

    /**
     * Parses the update section and advances page by one. An item that fails, for example a
     * missing img or a getElement result with no match so get(0) throws, is skipped and the rest
     * of the page kept. Only a page that cannot be read at all rolls page back.
     */
    public void getUpdateManga(Document documentUpdate) {
        List<UpdateManga> dataTemp = new ArrayList<>();
        try {
            // page is raised before parsing. A null document throws on the first select and lands
            // in the outer catch, which undoes the increment.
            page++;
            for (Element listManga : documentUpdate.select(".ltsc").select(".mng")) {
                try {
                    UpdateManga manga = new UpdateManga();

                    Elements thumb = listManga.select(".thumb").select("a");
                    Elements label = listManga.select(".title");
                    Elements ul = listManga.select("ul");
                    // The number of li entries under the item's ul is stored as its update count.
                    int updates = ul.select("li").size();
                    manga.setUpddates(updates);
                    manga.setCover(thumb.select("img").first().absUrl("src"));
                    // The title, url and time are cut out of the label's raw HTML by regex, not
                    // read through Jsoup's element API.
                    manga.setJudul(getElement(label.html(), "\">(.*?)</a>").get(0));
                    manga.setUrl(getElement(label.html(), "href=\"(.*?)\">").get(0));
                    manga.setTime(getElement(label.html(), "\"post-date\">(.*?)</span>").get(0));

                    // Items whose title is in Constant.dataForbidden are dropped from every
                    // section.
                    if (!Constant.dataForbidden.contains(manga.getJudul())) {
                        dataTemp.add(manga);
                    }
                } catch (Exception e) {
                    Log.d("unik", String.valueOf(e.getMessage()));
                }
            }
            // Appended, not replaced, so each scroll adds a page's items after the earlier ones.
            dataUpdate.addAll(dataTemp);
        } catch (Exception e) {
            Log.d("unik", String.valueOf(e.getMessage()));
            page--;
        }
    }

    public void getPopulerManga(Document documentUpdate) {
        List<PopularManga> dataPopulerMangaTemp = new ArrayList<>();
        try {
            // One item failing here, for example an entry without an img, throws out of the loop.
            // The outer catch then skips the clear below, so the list keeps its earlier contents.
            for (Element listManga : documentUpdate.select(".serieslist").select("ul").select("li")) {

                PopularManga populerManga = new PopularManga();

                Elements image = listManga.select(".imgseries").select("img");
                Elements text = listManga.select(".leftseries").select("h2");
                String views = listManga.select(".leftseries").select("span").select(".bt").text();

                populerManga.setViews(views);
                populerManga.setUrl(text.select("a").first().absUrl("href"));
                populerManga.setJudul(getElement(text.html(), "\">(.*?)</a>").get(0));
                populerManga.setCover(image.first().absUrl("src"));

                if (!Constant.dataForbidden.contains(populerManga.getJudul())) {
                    dataPopulerMangaTemp.add(populerManga);
                }
            }
            dataPopulerManga.clear();
            dataPopulerManga.addAll(dataPopulerMangaTemp);

            // The popular list is also published as JSON in Constant.randomManga, refreshed on
            // every successful parse.
            Constant.randomManga = gson.toJson(dataPopulerManga);
        } catch (Exception e) {
        }
    }

    public void getNewestManga(Document documentUpdate) {
        List<NewManga> dataTemp = new ArrayList<>();
        try {
            // As in the popular section, one failing carousel cell aborts the section and leaves
            // the previous list in place.
            for (Element listManga : documentUpdate.select(".carousel-cell")) {

                NewManga manga = new NewManga();

                Elements image = listManga.select("a").select("img");
                Elements text = listManga.select("a");
                // Here the title comes from the link's title attribute rather than from a regex.
                manga.setJudul(text.first().attr("title"));
                manga.setUrl(text.first().absUrl("href"));
                manga.setCover(image.first().absUrl("src"));

                if (!Constant.dataForbidden.contains(manga.getJudul())) {
                    dataTemp.add(manga);
                }
            }
            dataMangaBaru.clear();
            dataMangaBaru.addAll(dataTemp);
        } catch (Exception e) {
        }
    }


    //METHOD NORMAL
    public ArrayList<String> getElement(String value, String patern) {
        ArrayList<String> elemen = new ArrayList<>();
        // The pattern is compiled on every call and must contain a capture group, or group(1)
        // throws. Each match adds its first group, in order: on <a href="x">T</a> with
        // href="(.*?)">, the result is ["x"]. No match gives an empty list, so callers' get(0)
        // throws.
        Pattern keys = Pattern.compile(patern);
        Matcher mc = keys.matcher(value);
        while (mc.find()) {
            elemen.add(mc.group(1));
        }
        return elemen;
    }

    private void initView(View view) {
        mListMangaTerbaru = view.findViewById(R.id.list_manga_terbaru);
        mListMangaUpdate = view.findViewById(R.id.list_manga_update);
        mListMangaPopuler = view.findViewById(R.id.list_manga_populer);
        mHomeScroll = view.findViewById(R.id.home_scroll);
        mProgressbar = view.findViewById(R.id.progressbar);
        mOverlayNoInternet = view.findViewById(R.id.overlay_no_internet);
        mRefresh = view.findViewById(R.id.swipe_refresh_layout);
        // The refresh listener is registered here, so a swipe calls onRefresh once the views are
        // bound.
        mRefresh.setOnRefreshListener(this);
    }

}
