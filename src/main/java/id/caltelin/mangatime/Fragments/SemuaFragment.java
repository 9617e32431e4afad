/*
 * Lists manga scraped page by page from one site's index into a three-column grid, with loading on
 * scroll and pull-to-refresh. Each load runs MyTask, which fetches the current page off the main
 * thread with Jsoup. It then parses the page on the main thread through getMangaList, which
 * appends entries and advances page. The scroll listener, the refresh, the task and the EventBus
 * handlers share page, isLoading and isEnd: isLoading lets one scroll-triggered load run at a
 * time, and isEnd stops loading after a fetch fails. The fragment stays on the default EventBus
 * from view creation until the view is destroyed, so a DocumentSemua event can hand it a page
 * fetched elsewhere.
 */
package id.caltelin.mangatime.Fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import id.caltelin.mangatime.Adapters.SemuaMangaAdapter;
import id.caltelin.mangatime.Models.Genre;
import id.caltelin.mangatime.Models.Manga;
import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;
import id.caltelin.mangatime.Tools.DocumentSemua;
import id.caltelin.mangatime.Tools.ForbiddenEvent;
import id.caltelin.mangatime.Tools.TopEdgeDecorator;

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

public class SemuaFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private View view;
    private ProgressBar mProgressbar;
    private RecyclerView mSemuaManga;
    private SemuaMangaAdapter mSemuaMangaAdapter;
    private GridLayoutManager linMan;
    private LinearLayout mProgressLoadmore;
    private LinearLayout mOverlayNoInternet;
    private SwipeRefreshLayout mRefresh;
    /**
     * The number of the next page to fetch, starting at 1; getMangaList moves it on once a page is
     * parsed.
     */
    private int page = 1;
    private List<Manga> data;
    private boolean isLoading = false;
    private boolean isEnd = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Registering here and unregistering in onDestroyView keeps events arriving while the
        // fragment is paused.
        EventBus.getDefault().register(this);
        view = new View(getActivity());
        if (Constant.isNightMode) {
            view = inflater.inflate(R.layout.semua_fragment_night, container, false);
        } else {
            view = inflater.inflate(R.layout.semua_fragment, container, false);
        }
        data = new ArrayList<>();
        initView(view);
        // Without a connection the overlay shows; it is hidden again only once a page is received
        // and parsed.
        if (!Constant.isNetworkConnected(getActivity())) {
            mOverlayNoInternet.setVisibility(View.VISIBLE);
        }
        mSemuaMangaAdapter = new SemuaMangaAdapter(getActivity(), data);

        mSemuaManga.setLayoutManager(linMan = new GridLayoutManager(getActivity(), 3));
        mSemuaManga.addItemDecoration(new TopEdgeDecorator(30));
        mSemuaManga.setAdapter(mSemuaMangaAdapter);
        mSemuaManga.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // A load starts once the last visible item is within 3 of the end. For example, with
            // 30 items, a last visible position of 27 triggers it, since 30 <= 27 + 3.
            private int visibleThreshold = 3;
            private int lastVisibleItem = 6, totalItemCount = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linMan.getItemCount();
                lastVisibleItem = linMan.findLastVisibleItemPosition();
                if (!(isLoading) && totalItemCount <= (lastVisibleItem + visibleThreshold) && isEnd == false) {
                    new MyTask().execute();
                    // isLoading is set on the main thread right after execute, before
                    // onPostExecute can run, so later scroll events do not start a second task.
                    isLoading = true;
                    mProgressLoadmore.setVisibility(View.VISIBLE);
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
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

    /**
     * An answer for a page asked before a refresh reset the counter is dropped.
     */
    class MyTask extends AsyncTask<Void, Void, Document> {
        private int asked;

        @Override
        protected Document doInBackground(Void... voids) {
            // page is read when the fetch starts. If a refresh resets it to 1 meanwhile, asked no
            // longer matches; for example, asked 4 against page 1 drops the answer.
            asked = page;
            return getDocument();
        }

        @Override
        protected void onPostExecute(Document d) {
            mProgressLoadmore.setVisibility(View.GONE);
            if (asked != page) {
                return;
            }
            if (d != null) {
                // getMangaList advances page before the adapter is told to redraw.
                getMangaList(d);
                mSemuaMangaAdapter.notifyDataSetChanged();
                mOverlayNoInternet.setVisibility(View.GONE);
            }
            // A null document means getDocument hit an IOException and set isEnd, so this load
            // ends too and scrolling asks for no more until a refresh starts over.
            isLoading = false;
            mSemuaManga.setVisibility(View.VISIBLE);
            mProgressbar.setVisibility(View.GONE);
            mRefresh.setRefreshing(false);
        }
    }

    @Subscribe
    public void onEvent(DocumentSemua document) {
        Document doc = document.getMessage();
        mProgressLoadmore.setVisibility(View.GONE);
        if (doc != null) {
            getMangaList(doc);
            mSemuaMangaAdapter.notifyDataSetChanged();
            isLoading = false;
            mSemuaManga.setVisibility(View.VISIBLE);
            mOverlayNoInternet.setVisibility(View.GONE);
            mProgressbar.setVisibility(View.GONE);
            mRefresh.setRefreshing(false);
        } else {
            new MyTask().execute();
        }
    }

    /**
     * Collects capture group 1 of every match of pola in st, in order. The pattern needs at least
     * one group, and no match gives an empty list.
     */
    public ArrayList<String> getElement(String st, String pola) {
        Pattern pattern = Pattern.compile(pola);
        Matcher matcher = pattern.matcher(st);
        ArrayList<String> list = new ArrayList<>();
        while (matcher.find()) {
            list.add(matcher.group(1));
        }
        return list;
    }

    public void getMangaList(Document element) {
        List<Manga> kdata = new ArrayList<>();
        try {
            // page is advanced before parsing and stepped back only when the page cannot be read
            // at all, so the same page is fetched next.
            page++;
            // Entries are the li items under an element with both classes allgreen and genrelst. A
            // page without them adds nothing but still counts as read, since page has already
            // advanced.
            Elements data = element.select(".allgreen.genrelst").select("li");
            for (Element el :
                    data) {
                try {
                    Manga man = new Manga();
                    List<Genre> gen = new ArrayList<>();
                    Elements genre = el.select(".info").select(".g").select("a");
                    for (Element g :
                            genre) {
                        String url = g.absUrl("href");
                        String judul = g.text();
                        gen.add(new Genre(url, judul));
                    }
                    Elements info = el.select(".left");
                    Elements cover = el.select(".anipost").select(".thumb");
                    String status = el.select(".info").html();

                    // get(0) throws when a pattern finds no match, and the catch below then skips
                    // this entry only.
                    man.setUrl(getElement(info.html(), "<a href=\"(.*?)\" title").get(0));
                    man.setJudul(info.select("h2").text());
                    man.setStatus(getElement(status, "<b>Status</b>: (.*?)</span>").get(0));
                    man.setGenres(gen);
                    man.setCover(getElement(cover.html(), "<img src=\"(.*?)\">").get(0));
                    // Titles listed in Constant.dataForbidden are dropped after parsing.
                    if (!(Constant.dataForbidden.contains(man.getJudul())))
                        kdata.add(man);
                } catch (Exception e) {
                    // An entry that does not parse is left out; the rest of the page is kept.
                }
            }
            // The page's entries are added in one batch after the whole page is parsed. this.data
            // is the field, while the local data holds the elements.
            this.data.addAll(kdata);

        } catch (Exception e) {
            page--;
        }

    }

    public Document getDocument() {
        Document document = null;
        try {
            Connection con = Jsoup.connect("https://mangaindo.net/manga/page/" + page);
            con.userAgent("Mozilla/5.0");
            // A stalled answer fails after 20 s. Any IOException, including an HTTP error status
            // past the last page, sets isEnd and stops loading on scroll.
            document = con.timeout(20000).get();
        } catch (IOException e) {
            isEnd = true;
            e.printStackTrace();
        }
        return document;
    }

    @Override
    public void onRefresh() {
        // Refresh restarts from page 1 with an empty list, and pages on again past an earlier end.
        // isLoading blocks scroll-triggered loads until the result arrives.
        page = 1;
        isEnd = false;
        data.clear();
        isLoading = true;
        mSemuaManga.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.VISIBLE);
        new MyTask().execute();
    }

    /**
     * The event's content is not used; it only triggers a fetch of the current page, and isLoading
     * holds off loads from scrolling until that fetch returns.
     */
    @Subscribe
    public void onEvent(ForbiddenEvent event) {
        event.getMessage();
        new MyTask().execute();
        isLoading = true;
    }

    private void initView(View view) {
        mSemuaManga = view.findViewById(R.id.semua_manga);
        mProgressbar = view.findViewById(R.id.progressbar);
        mProgressLoadmore = view.findViewById(R.id.progress_loadmore);
        mOverlayNoInternet = view.findViewById(R.id.overlay_no_internet);
        mRefresh = view.findViewById(R.id.swipe_refresh_layout);
        // The fragment itself handles pull-to-refresh.
        mRefresh.setOnRefreshListener(this);
    }
}
