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

import id.caltelin.mangatime.Adapters.TerbaruAdapter;
import id.caltelin.mangatime.Models.UpdateManga;
import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;
import id.caltelin.mangatime.Tools.DocumentHomeEvent;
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

/**
 * Lists the newest manga updates in a three-column grid. It loads one site page at a time as the
 * user scrolls near the end, and pull-to-refresh starts over from page 1.
 */
public class TerbaruFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
private RecyclerView mSemuaManga;
    private ProgressBar mProgressbar;
    private LinearLayout mProgressLoadmore;
    private LinearLayout mOverlayNoInternet;
    private SwipeRefreshLayout mRefresh;
    /**
     * Next site page to fetch. getUpdateManga advances it once a page has been read.
     */
    private int page = 1;
    private TerbaruAdapter mTerbaruAdapter;
    private List<UpdateManga> data;
    private GridLayoutManager linMan;
    private View view;
    /**
     * isLoading blocks a second fetch while one is running. isEnd stops further paging after a
     * fetch fails with an IOException.
     */
    private boolean isLoading = false;
    private boolean isEnd = false;

    public TerbaruFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Subscribes this fragment to DocumentHomeEvent and ForbiddenEvent posts on the default
        // bus.
        EventBus.getDefault().register(TerbaruFragment.this);

        view = new View(getActivity());
        if (Constant.isNightMode) {
            view = inflater.inflate(R.layout.semua_fragment_night, container, false);
        } else {
            view = inflater.inflate(R.layout.semua_fragment, container, false);
        }
        data = new ArrayList<>();
        initView(view);
        if (!Constant.isNetworkConnected(getActivity())) {
            mOverlayNoInternet.setVisibility(View.VISIBLE);
        }

        mTerbaruAdapter = new TerbaruAdapter(getActivity(), data);
        linMan = new GridLayoutManager(getActivity(),3);
        mSemuaManga.setLayoutManager(linMan);
        mSemuaManga.addItemDecoration(new TopEdgeDecorator(30));
        mSemuaManga.setAdapter(mTerbaruAdapter);
        mSemuaManga.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int totalItemCount = linMan.getItemCount();
                int lastVisibleItem = linMan.findLastVisibleItemPosition();
                // Append more items to the list
                int visibleThreshold = 3;
                // Example: with 30 items loaded, showing position 27 meets 30 <= 27 + 3, so the
                // next page is requested. With 31 items, nothing happens until position 28 shows.
                if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold) && !isEnd) {
                    new MyTask().execute();
                    // Set as soon as the task starts, so later scroll callbacks before it finishes
                    // do not start another fetch.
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

    @Subscribe
    public void onEvent(DocumentHomeEvent event) {
        Document message = event.getMessage();
        mProgressLoadmore.setVisibility(View.GONE);
        // A null document starts a direct fetch of the current page instead.
        if (message != null) {
            getUpdateManga(message);
            mTerbaruAdapter.notifyDataSetChanged();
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
     * Returns capture group 1 of every match of reg in html, in order, or an empty list when
     * nothing matches. reg must contain at least one group.
     */
    public ArrayList<String> getElement(String html, String reg) {
        ArrayList<String> dataDoc = new ArrayList<String>();
        Pattern pattern = Pattern.compile(reg);
        Matcher m = pattern.matcher(html);
        while (m.find()) {
            dataDoc.add(m.group(1));
        }
        return dataDoc;
    }

    /**
     * Parses one listing page and appends titles not found in Constant.dataForbidden. The page
     * counter goes up first and back down only if the page cannot be read at all; an entry that
     * fails is left out and the rest of the page kept.
     */
    public void getUpdateManga(Document getData) {
        List<UpdateManga> datas = new ArrayList<>();
        try {
            page++;
            Elements mangas = getData.select(".ltsc").select(".mng");
            for (Element manga : mangas) {
                try {
                    UpdateManga updateManga = new UpdateManga();
                    Elements div = manga.select(".thumb").select("a");
                    Elements div2 = manga.select(".title");
                    // Counted as the number of li entries under this item.
                    updateManga.setUpddates(manga.select("ul").select("li").size());
                    updateManga.setCover(div.select("img").first().absUrl("src"));
                    // Each get(0) throws when its pattern finds nothing, which sends this entry to
                    // the catch below.
                    updateManga.setJudul(getElement(div2.html(), "\">(.*?)</a>").get(0));
                    updateManga.setUrl(getElement(div2.html(), "href=\"(.*?)\">").get(0));
                    updateManga.setTime(getElement(div2.html(), "\"post-date\">(.*?)</span>").get(0));
                    if (!Constant.dataForbidden.contains(updateManga.getJudul()))
                        datas.add(updateManga);
                } catch (Exception e) {
                    // The entry is left out.
                }
            }
            data.addAll(datas);
        } catch (Exception e) {
            page--;
        }
    }

    /**
     * Runs on the AsyncTask worker thread. Returns null after an IOException and marks the listing
     * as ended.
     */
    public Document getDocument() {
        Document doc = null;
        try {
            Connection connection = Jsoup.connect("https://mangaindo.net/page/" + page);
            connection.userAgent("Mozilla/5.0");
            // A stalled answer fails after 20 s.
            doc = connection.timeout(20000).get();
        } catch (IOException e) {
            isEnd = true;
            e.printStackTrace();
        }
        return doc;
    }

    @Override
    public void onRefresh() {
        // Page and list are reset before the task runs, so it fetches page 1 into an empty list,
        // and paging goes on again past an earlier end. isLoading keeps the scroll listener from
        // starting a parallel fetch.
        page = 1;
        isEnd = false;
        data.clear();
        isLoading = true;
        mSemuaManga.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.VISIBLE);
        new MyTask().execute();
    }

    @Subscribe
    public void onEvent(ForbiddenEvent event) {
        event.getMessage();
        new MyTask().execute();
        isLoading = true;
    }

    /**
     * Fetches the current page off the main thread and applies the result on the main thread. An
     * answer for a page asked before a refresh reset the counter is dropped.
     */
    class MyTask extends AsyncTask<Void, Void, Document> {
        private int asked;

        @Override
        protected Document doInBackground(Void... voids) {
            asked = page;
            return getDocument();
        }

        @Override
        protected void onPostExecute(Document document) {
            mProgressLoadmore.setVisibility(View.GONE);
            if (asked != page) {
                return;
            }
            if (document != null) {
                getUpdateManga(document);
                mTerbaruAdapter.notifyDataSetChanged();
                mOverlayNoInternet.setVisibility(View.GONE);
            }
            // After a null document getDocument has set isEnd, so this load ends too and
            // scrolling asks for no more until a refresh starts over.
            isLoading = false;
            mSemuaManga.setVisibility(View.VISIBLE);
            mProgressbar.setVisibility(View.GONE);
            mRefresh.setRefreshing(false);
        }
    }

    /**
     * Must run before any view field is used. It also registers this fragment as the refresh
     * listener.
     */
    private void initView(View v) {
        mSemuaManga =  v.findViewById(R.id.semua_manga);
        mProgressbar = v.findViewById(R.id.progressbar);
        mProgressLoadmore = v.findViewById(R.id.progress_loadmore);
        mOverlayNoInternet =  v.findViewById(R.id.overlay_no_internet);
        mRefresh = v.findViewById(R.id.swipe_refresh_layout);
        mRefresh.setOnRefreshListener(this);
    }
}
