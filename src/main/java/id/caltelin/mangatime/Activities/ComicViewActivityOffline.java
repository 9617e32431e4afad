/*
 * Shows a chapter whose pages are already stored as local files, reading the chapter, the chapter
 * list and the manga from JSON extras in onCreate. The page files become Uris in one list, which
 * the RecyclerView adapter is built with. That list sits inside a ZoomView that also shows or
 * hides the overlay of controls. getReaded must run after that list and mangaDetail are filled: it
 * loads the saved history from shared preferences and jumps to the last page stored for this
 * chapter. Leaving through the system back or the back control writes the whole history back with
 * the current first visible page.
 */
package id.caltelin.mangatime.Activities;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import id.caltelin.mangatime.Adapters.ComicOfflineAdapter;
import id.caltelin.mangatime.Models.Chapter;
import id.caltelin.mangatime.Models.Manga;
import id.caltelin.mangatime.Models.Recent;
import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;
import id.caltelin.mangatime.Tools.ReadListOfflineVert;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.polidea.view.ZoomView;

/**
 * Implements the click listener itself, so the back control, the arrows and the progress view
 * registered in initView all arrive in onClick.
 */
public class ComicViewActivityOffline extends AppCompatActivity implements View.OnClickListener {
    /**
     * Chapters of this manga found in the saved history; onBackPressed uses it to choose between
     * adding a history entry and updating one.
     */
    public List<Chapter> dataTerbaca;
    private AsyncHttpClient klien;
    private ReadListOfflineVert dataChapter;
    private RecyclerView mComiclist;
    /**
     * Local page Uris in reading order; the page counter and the saved last page both index into
     * this list.
     */
    private ArrayList<Uri> data;
    private ZoomView zoomView;
    private ComicOfflineAdapter mComicAdapter;
    private Handler handler;
    private TextView mNamaChapter;
    private TextView mIndexViewer;
    private ImageView mPrevViewer;
    private ImageView mNextViewer;
    private SharedPreferences dbSharedPref;
    private SharedPreferences.Editor dbEdit;
    private Gson gson;
    private Manga mangaDetail;
    private ImageView mBackViewer;
    private RelativeLayout mOverlay;
    private RelativeLayout mParent;
    private LinearLayout mChild;
    private RelativeLayout mNextProgressComic;
    /**
     * The full saved history for every manga, not only this one; it is rewritten as a whole on
     * exit.
     */
    private ArrayList<Recent> recents;
    private ArrayList<Chapter> allChapter;
    private RelativeLayout mContainerNextChapter;
    /**
     * Position of the open chapter in allChapter, taken from the indexchap extra; getInt gives 0
     * when that extra is absent.
     */
    private int indexChap;
    private LinearLayoutManager LinMan;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.comicview_activity);
        initView();

        recents = new ArrayList<>();

        // History is read and written in this file under Constant.MANGA_RECENT; the editor is kept
        // for the exit path.
        dbSharedPref = getSharedPreferences("db_pref", MODE_PRIVATE);
        dbEdit = dbSharedPref.edit();
        allChapter = new ArrayList<>();
        dataTerbaca = new ArrayList<>();
        SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
        klien = new AsyncHttpClient();
        klien.setSSLSocketFactory(factory);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root drops the layout's own root params, so MATCH_PARENT params
        // are set explicitly before the view goes into the ZoomView.
        View view = inflater.inflate(R.layout.comicview, null, false);
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        data = new ArrayList<>();

        mComiclist = view.findViewById(R.id.comiclist);
        mComicAdapter = new ComicOfflineAdapter(this, data);
        LinMan = new LinearLayoutManager(this);
        mComiclist.setLayoutManager(LinMan);
        mComiclist.setAdapter(mComicAdapter);
        mComiclist.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The counter is 1-based: first visible position 4 in a 20-page list shows 5/20.
                // It is only updated from scroll events.
                mIndexViewer.setText((LinMan.findFirstVisibleItemPosition() + 1) + "/" + data.size());

            }
        });

        zoomView = new ZoomView(this);

        zoomView.setListner(new ZoomView.ZoomViewListener() {

            @Override
            public void onZoomStarted(float zoom, float zoomFocusX, float zoomFocusY) {
                // Any zoom gesture hides the controls, both when it starts and when it ends.
                mOverlay.animate().alpha(0).start();

            }

            @Override
            public void onZooming(float zoom, float zoomFocusX, float zoomFocusY) {

            }

            @Override
            public void onZoomEnded(float zoom, float zoomFocusX, float zoomFocusY) {
                mOverlay.animate().alpha(0).start();

            }
        });
        zoomView.addView(view);

        zoomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an alpha of exactly 0 or 1 toggles, so taps while a fade is still running
                // are ignored.
                if (mOverlay.getAlpha() == 0) {
                    mOverlay.animate().alpha(1).start();
                } else if (mOverlay.getAlpha() == 1) {
                    mOverlay.animate().alpha(0).start();
                }
            }
        });


        // mChild comes from initView, which is why initView runs right after setContentView.
        mChild.addView(zoomView);


        // HTML escaping is off so titles containing characters such as & or < round-trip through
        // the stored JSON unchanged.
        gson = new GsonBuilder().disableHtmlEscaping().create();

        Bundle extras = getIntent().getExtras();
        String comicJson = extras.getString("comic");
        String allChapJson = extras.getString("allchap");
        String detailMangaJson = extras.getString("detailmanga");
        indexChap = extras.getInt("indexchap");
        if (detailMangaJson != null) {
            mangaDetail = gson.fromJson(detailMangaJson, Manga.class);
        }

        if (allChapJson != null) {
            // The array order defines indexChap: index 0 has no next chapter and the last index
            // has no previous one, as checked below.
            Chapter[] chap = gson.fromJson(allChapJson, Chapter[].class);
            for (Chapter chapter : chap) {
                allChapter.add(chapter);
            }
            
        } else {
            // Without a chapter list there is nowhere to move, so both arrows are hidden.
            mNextViewer.setVisibility(View.GONE);
            mPrevViewer.setVisibility(View.GONE);

        }

        if (comicJson != null) {

            dataChapter = gson.fromJson(comicJson, ReadListOfflineVert.class);
            mNamaChapter.setText(dataChapter.getChapter().getJudul());
            // Each stored path becomes a file Uri; a list of 12 paths gives 12 pages and a counter
            // ending in /12.
            for (String uri : dataChapter.getMessage()) {
                data.add(Uri.fromFile(new File(uri)));
            }
        }
        // Must follow the page list: getReaded only collects read chapters when pages exist, and
        // the restoring scroll needs the positions to exist.
        getReaded();

        if (allChapJson != null) {

            // For a list of 10 chapters, indexChap 9 hides prev and indexChap 0 hides next; a list
            // of one chapter hides both.
            if (indexChap == allChapter.size() - 1) {
                mPrevViewer.setOnClickListener(null);
                mPrevViewer.setVisibility(View.GONE);
            } else {
                mPrevViewer.setOnClickListener(this);
                mPrevViewer.setVisibility(View.VISIBLE);
            }


            if (indexChap == 0) {
                mNextViewer.setOnClickListener(null);
                mNextViewer.setVisibility(View.GONE);
            } else {
                mNextViewer.setOnClickListener(this);
                mNextViewer.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Rebuilds recents and dataTerbaca from the stored JSON array, replacing what they held, then
     * scrolls to the saved page. When nothing is stored, both lists keep their contents. Matching
     * is by manga title and chapter title. If several entries match, the last one's page wins,
     * because each scroll replaces the one before.
     */
    public void getReaded() {
        if (dbSharedPref.getString(Constant.MANGA_RECENT, null) != null) {
            recents.clear();
            dataTerbaca.clear();
            String j = dbSharedPref.getString(Constant.MANGA_RECENT, null);
            Recent[] terbaru = gson.fromJson(j, Recent[].class);

            for (Recent db : terbaru) {
                recents.add(db);
                if (data.size() > 0) {
                    if (db.getJudul().equals(mangaDetail.getJudul())) {

                        dataTerbaca.add(db.getChapter());
                    }
                }
            }
        }

        for (Recent recent : recents) {
            if (mangaDetail.getJudul().equals(recent.getJudul()) && recent.getChapter().getJudul().equals(dataChapter.getChapter().getJudul())) {
                LinMan.scrollToPosition(recent.getLastpage());
            }
        }
    }


    public ArrayList<String> getElement(String streamm, String regex) {
        ArrayList<String> list = new ArrayList<>();
        Matcher matcher = Pattern.compile(regex).matcher(streamm);
        while (matcher.find()) {
            list.add(matcher.group(1));
        }
        return list;
    }

    /**
     * Returns the last path segment with any query dropped. The greedy .* runs to the final slash
     * and [^/?]+ stops at a question mark, so dir/sub/p01.jpg?w=2 gives p01.jpg. Without a slash
     * nothing matches and the input comes back unchanged.
     */
    public static String getLastBitFromUrl(final String url) {


        return url.replaceFirst(".*/([^/?]+).*", "$1");


    }

    /**
     * Looks up the reader controls in comicview_activity and registers this activity as their
     * click listener; it must run after setContentView.
     */
    private void initView() {
        mParent = findViewById(R.id.parent);
        mChild = findViewById(R.id.child);
        mBackViewer = findViewById(R.id.back_viewer);
        mBackViewer.setOnClickListener(this);

        mNamaChapter = findViewById(R.id.nama_chapter);
        mIndexViewer = findViewById(R.id.index_viewer);
        mPrevViewer = findViewById(R.id.prev_viewer);
        mPrevViewer.setOnClickListener(this);
        mNextViewer = findViewById(R.id.next_viewer);
        mNextViewer.setOnClickListener(this);
        mContainerNextChapter = findViewById(R.id.container_next_chapter);
        mOverlay = findViewById(R.id.overlay);
        mNextProgressComic = findViewById(R.id.next_progress_comic);
        mNextProgressComic.setOnClickListener(this);

    }

    /**
     * Compares by chapter title only, on a copy of the list, and returns at the first equal title;
     * an empty list gives false.
     */
    public boolean containObjectChapter(List<Chapter> list, Chapter objectToCheck) {
        ArrayList<Chapter> tempList = new ArrayList<>();
        tempList.addAll(list);
        for (Chapter object : tempList) {
            if (object.getJudul().equals(objectToCheck.getJudul())) {
                tempList.remove(object);
                return true;

            }
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // With history saving off, the activity just closes and stores nothing.
        if (Constant.isSaveHistory) {
            Recent recent = new Recent();
            recent.setOffline(true);
            recent.setLastpage(LinMan.findFirstVisibleItemPosition());
            recent.setJudul(mangaDetail.getJudul());
            recent.setCover(mangaDetail.getCover());
            recent.setChapter(dataChapter.getChapter());
            // A chapter not yet in history gets a new entry. Otherwise every entry with the same
            // manga and chapter title has its last page updated in place, instead of a second
            // entry being added.
            if (!containObjectChapter(dataTerbaca, dataChapter.getChapter())) {
                recents.add(recent);
            } else {
                for (Recent recend : recents) {

                    if (recend.getChapter().getJudul().equals(recent.getChapter().getJudul()) && recend.getJudul().equals(recent.getJudul())) {
                        recend.setLastpage(LinMan.findFirstVisibleItemPosition());
                    }
                }
            }

            // The whole history for all manga is serialized again; apply writes in the background,
            // so finish does not wait for the write.
            dbEdit.putString(Constant.MANGA_RECENT, gson.toJson(recents));
            dbEdit.apply();
            dataTerbaca.add(recent.getChapter());

            // Result code 8989 is returned to the caller only when history was written.
            setResult(8989);

        }
        finish();
    }

    @Override
    public void onClick(View view) {
        // Only the back control is acted on here. Its branch repeats the history save of
        // onBackPressed, so a change to one must be made to both.
        switch (view.getId()) {

            case R.id.back_viewer:
                if (Constant.isSaveHistory) {
                    Recent recent = new Recent();
                    recent.setOffline(true);
                    recent.setLastpage(LinMan.findFirstVisibleItemPosition());
                    recent.setJudul(mangaDetail.getJudul());
                    recent.setCover(mangaDetail.getCover());
                    recent.setChapter(dataChapter.getChapter());
                    if (!containObjectChapter(dataTerbaca, dataChapter.getChapter())) {
                        recents.add(recent);
                    } else {
                        for (Recent recend : recents) {

                            if (recend.getChapter().getJudul().equals(recent.getChapter().getJudul()) && recend.getJudul().equals(recent.getJudul())) {
                                recend.setLastpage(LinMan.findFirstVisibleItemPosition());
                            }
                        }
                    }

                    dbEdit.putString(Constant.MANGA_RECENT, gson.toJson(recents));
                    dbEdit.apply();
                    dataTerbaca.add(recent.getChapter());

                    setResult(8989);

                }
                finish();
                break;
            default:
                break;
        }
    }
}
