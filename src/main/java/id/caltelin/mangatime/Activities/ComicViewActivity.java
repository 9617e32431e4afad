/*
 * Shows one manga chapter as a vertical, zoomable list of page images and moves between chapters
 * while keeping a reading history. onCreate reads the chapter, its manga and the full chapter list
 * as JSON strings from the intent extras, fills the shared page list `data`, and restores the
 * saved page through getReaded. The next and previous arrows call getNextMangaOnline, which
 * fetches the chosen chapter's post, pulls image URLs out of its rendered HTML and swaps them into
 * `data`. When Constant.isSaveHistory is set, leaving by the back arrow, by system back, or by
 * switching chapter first rewrites the whole history list as JSON in shared preferences under
 * Constant.MANGA_RECENT.
 */
package id.caltelin.mangatime.Activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import id.caltelin.mangatime.Adapters.ComicAdapter;
import id.caltelin.mangatime.Models.Chapter;
import id.caltelin.mangatime.Models.Manga;
import id.caltelin.mangatime.Models.Post.Content;
import id.caltelin.mangatime.Models.Recent;
import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;
import id.caltelin.mangatime.Tools.ReadListOnline;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import pl.polidea.view.ZoomView;

public class ComicViewActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * mOverlay is the control layer whose alpha the zoom and tap listeners switch between 0 and 1;
     * mNextProgressComic is shown while a chapter loads.
     */
    private RelativeLayout mParent, mOverlay, mContainerNextChapter;
    private LinearLayout mChild;
    private ZoomView zoomView;
    private ReadListOnline dataChapter;

    private RecyclerView mComiclist;
    private LinearLayoutManager LinMan;
    /**
     * Page image URLs. The same list instance is handed to ComicAdapter, so it is cleared and
     * refilled in place and never replaced.
     */
    private ArrayList<String> data;
    private Gson gson;
    private ImageView mBackViewer,mNextViewer,mPrevViewer;
    private TextView mNamaChapter, mIndexViewer;
    private AsyncHttpClient klien;

    private Manga mangaDetail;
    private Handler handler;
    private RelativeLayout mNextProgressComic;
    private ArrayList<Chapter> allChapter;
    /**
     * Position of the shown chapter in allChapter; getInt yields 0 when the extra is absent.
     */
    private int indexChap;
    /**
     * Chapters of this manga that appear in the saved history. containObjectChapter checks it to
     * decide whether a save appends a new entry or updates an existing one.
     */
    public List<Chapter> dataTerbaca;
    private ComicAdapter mComicAdapter;

    private SharedPreferences dbSharedPref;
    private SharedPreferences.Editor dbEdit;
    /**
     * The entire saved history across all manga, which is rewritten as a whole on each save.
     */
    private ArrayList<Recent> recents;

    public ComicViewActivity() {
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comicview_activity);
        initView();
        recents = new ArrayList<>();

        // Private preferences file "db_pref" holds the history JSON; dbEdit is reused for every
        // write.
        dbSharedPref = this.getSharedPreferences("db_pref", this.MODE_PRIVATE);
        dbEdit = dbSharedPref.edit();

        Bundle bundle = getIntent().getExtras();

        allChapter = new ArrayList<>();
        dataTerbaca = new ArrayList<>();

        SSLSocketFactory clientFactory = SSLSocketFactory.getSocketFactory();
        klien = new AsyncHttpClient();
        klien.setSSLSocketFactory(clientFactory);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the match-parent layout params are set by hand on the next
        // line before the view goes into the ZoomView.
        View child = inflater.inflate(R.layout.comicview, null, false);
        child.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));

        data = new ArrayList<>();

        mComiclist = child.findViewById(R.id.comiclist);
        mComicAdapter = new ComicAdapter(this, data);
        LinMan = new LinearLayoutManager(this);
        mComiclist.setLayoutManager(LinMan);mComiclist.setAdapter(mComicAdapter);
        mComiclist.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Page counter shown 1-based over the total: first visible position 4 of 20 pages
                // reads "5/20".
                mIndexViewer.setText(LinMan.findFirstVisibleItemPosition()+1+"/"+data.size());
            }
        });

        // Wrapping the list in a ZoomView makes a pinch scale the whole page column; both zoom
        // start and zoom end fade the overlay out.
        zoomView = new ZoomView(this);
        zoomView.setListner(new ZoomView.ZoomViewListener() {
            @Override
            public void onZoomStarted(float zoom, float pivotX, float pivotY) {
                mOverlay.animate().alpha(0.0f).start();
            }

            @Override
            public void onZoomEnded(float zoom, float pivotX, float pivotY) {
                mOverlay.animate().alpha(0.0f).start();
            }

            @Override
            public void onZooming(float zoom, float pivotX, float pivotY) {}
        });
        zoomView.addView(child);
        zoomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle acts only at exactly 0 or 1, so a tap while a fade is mid-way leaves
                // the overlay alone.
                if (mOverlay.getAlpha() == 0.0f){
                    mOverlay.animate().alpha(1.0f).start();
                } else if (mOverlay.getAlpha() == 1.0f){
                    mOverlay.animate().alpha(0.0f).start();
                }
            }
        });

        mChild.addView(zoomView);

        gson = new GsonBuilder().disableHtmlEscaping().create();
        // Expected extras are "comic", "allchap", "detailmanga" and "indexchap"; each JSON value
        // is parsed only when present.
        String dataComic = bundle.getString("comic");
        String dataAllm = bundle.getString("allchap");//get all data list chapter manga
        String mangaDetails = bundle.getString("detailmanga");
        indexChap = bundle.getInt("indexchap");
        if (mangaDetails != null){
            mangaDetail = gson.fromJson(mangaDetails, Manga.class);
        }
        if (dataAllm != null) {
            Chapter[] mChap = gson.fromJson(dataAllm, Chapter[].class);
            for (int d = 0; d < mChap.length; d++) {
                allChapter.add(mChap[d]);
            }
        } else{
            // Without a chapter list there is nothing to step to, so both arrows are hidden; their
            // listeners from initView stay attached.
            mNextViewer.setVisibility(View.GONE);
            mPrevViewer.setVisibility(View.GONE);
        }
        if (dataComic != null) {
            dataChapter = gson.fromJson(dataComic, ReadListOnline.class);
            mNamaChapter.setText(dataChapter.getChapter().getJudul());
            data.addAll(dataChapter.getMessage());
        }

        // getReaded dereferences mangaDetail and dataChapter, so it runs only after both extras
        // have been parsed.
        getReaded();

        // The arrows follow the list ends: with 5 chapters, index 4 hides "previous" and index 0
        // hides "next"; any middle index shows both.
        if (dataAllm != null){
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
     * Reloads the full history from preferences into recents and gathers into dataTerbaca the
     * chapters whose manga title matches, only when pages are loaded. It then scrolls to the saved
     * last page of the entry matching both manga and chapter titles, or to the top when none
     * matches.
     */
    public void getReaded(){
        if (dbSharedPref.getString(Constant.MANGA_RECENT,null) != null) {
            recents.clear();dataTerbaca.clear();
            String stringM = dbSharedPref.getString(Constant.MANGA_RECENT, null);
            Recent[] datas = gson.fromJson(stringM, Recent[].class);
            for (Recent rr:datas){
                recents.add(rr);
                if (data.size() > 0 && rr.getJudul().equals(mangaDetail.getJudul()))
                    dataTerbaca.add(rr.getChapter());
            }
        }
        // stt records whether a saved position was found, so the top is used only as a fallback.
        boolean stt = false;
        for (Recent rr:recents){
            if (mangaDetail.getJudul().equals(rr.getJudul()) && rr.getChapter().getJudul().equals(dataChapter.getChapter().getJudul())){
                LinMan.scrollToPosition(rr.getLastpage());
                stt = true;break;
            }
        }
        if (!stt)
            LinMan.scrollToPosition(0);
    }

    /**
     * Despite its name, tagName is a regular expression and must contain at least one capturing
     * group; group 1 of every match is returned in order. With the pattern used below, `<img
     * src="a.jpg">` yields "a.jpg".
     */
    public ArrayList<String> getElement(String pageSource, String tagName) {
        ArrayList<String> tagval = new ArrayList<>();
        String regexp= tagName;
        Pattern p = Pattern.compile(regexp);
        Matcher m = p.matcher(pageSource);
        while(m.find()){
            tagval.add(m.group(1));
        }
        return tagval;
    }

    /**
     * Returns the last path segment, dropping any query. For "a/b/chap-12/?p=1" the final slash is
     * followed by "?", so matching backtracks to "b/" and the result is "chap-12". A string with
     * no match comes back unchanged.
     */
    public static String getLastBitFromUrl(final String url){
        return url.replaceFirst(".*/([^/?]+).*", "$1");
    }

    /**
     * Loads any chapter given to it, for both directions. It shows the progress layer and hides
     * the overlay, then requests posts by a slug taken from the chapter URL.
     */
    public void getNextMangaOnline(final Chapter myChapter){
        mNextProgressComic.setVisibility(View.VISIBLE);
        mOverlay.setAlpha(0.0f);
        String mUnik = getLastBitFromUrl(myChapter.getUrl());
        Log.d("unik",mUnik);
        klien.setTimeout(0);
        klien.get("https://mangaindo.net/wp-json/wp/v2/posts?slug="+mUnik, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                try{
                    // Any exception raised while showing the toast is swallowed so the progress
                    // layer is still hidden after it.
                    Toast.makeText(ComicViewActivity.this, throwable.getMessage(), Toast.LENGTH_SHORT).show();
                } catch (Exception e){
                }
                mNextProgressComic.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                ArrayList<String> arrayImage = new ArrayList<>();
                try {
                    Log.d("unik",responseString);
                    // The response is a JSON array of posts and the first one is used. An empty
                    // array makes getJSONObject(0) throw, which the catch below handles, leaving
                    // the current chapter on screen.
                    JSONArray ja = new JSONArray(responseString);
                    JSONObject joA = ja.getJSONObject(0);
                    JSONObject jb = joA.getJSONObject("content");
                    Content mContent = gson.fromJson(jb.toString(),Content.class);
                    Document doc = Jsoup.parse(mContent.getRendered());;
                    // Captures the quoted value of every src attribute in the rendered content in
                    // document order, and each one becomes a page.
                    ArrayList<String> datas = getElement(doc.html(), "src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
                    for (String str:datas) {
                        // Turns the entity "&amp;" back into "&". For example, "p.jpg?w=1&amp;h=2"
                        // becomes "p.jpg?w=1&h=2".
                        arrayImage.add(str.replace("amp;",""));
                    }
                    Log.d("unik",gson.toJson(arrayImage));
                    // Clearing and refilling `data` in place keeps the adapter's list reference
                    // valid before notifyDataSetChanged.
                    data.clear();
                    dataChapter = new ReadListOnline(arrayImage, myChapter);
                    mNamaChapter.setText(dataChapter.getChapter().getJudul());
                    data.addAll(dataChapter.getMessage());
                    mComicAdapter.notifyDataSetChanged();

                    mNextProgressComic.setVisibility(View.GONE);
                    // The index moves only once the chapter has loaded, so a failure leaves it on
                    // the chapter still shown.
                    indexChap = allChapter.indexOf(myChapter);
                    // getReaded reloads history for the new chapter and scrolls. The loop below
                    // then applies the page of every matching entry, so the last match wins.
                    getReaded();
                    for (Recent rs:recents){
                        if (mangaDetail.getJudul().equals(rs.getJudul()) && rs.getChapter().getJudul().equals(dataChapter.getChapter().getJudul())){
                            LinMan.scrollToPosition(rs.getLastpage());
                        }
                    }
                    // Same arrow rules as in onCreate, recomputed from the new indexChap.
                    if (!allChapter.isEmpty()){
                        if (indexChap == allChapter.size() - 1) {
                            mPrevViewer.setOnClickListener(null);
                            mPrevViewer.setVisibility(View.GONE);
                        } else {
                            mPrevViewer.setOnClickListener(ComicViewActivity.this);
                            mPrevViewer.setVisibility(View.VISIBLE);
                        }
                        if (indexChap == 0) {
                            mNextViewer.setOnClickListener(null);
                            mNextViewer.setVisibility(View.GONE);
                        } else {
                            mNextViewer.setOnClickListener(ComicViewActivity.this);
                            mNextViewer.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    mNextProgressComic.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Binds the views, so it must run after setContentView. The arrow listeners set here are later
     * switched on or off by the boundary checks.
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
        // No case in onClick matches this id, so a tap on the progress layer is taken up without
        // any action.
        mNextProgressComic.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.next_viewer:{
                if (indexChap > 0) {
                    // Saves the current chapter at its first visible page. It appends a new Recent
                    // when the chapter title is not in dataTerbaca, and otherwise updates lastpage
                    // on every entry with the same manga and chapter titles. The whole list is
                    // then stored with apply(), an asynchronous write. Adding the chapter to
                    // dataTerbaca makes a later save in the same session update instead of append.
                    if (Constant.isSaveHistory) {
                        Recent mRecent = new Recent();
                        mRecent.setOffline(false);
                        mRecent.setLastpage(LinMan.findFirstVisibleItemPosition());
                        mRecent.setJudul(mangaDetail.getJudul());
                        mRecent.setCover(mangaDetail.getCover());
                        mRecent.setChapter(dataChapter.getChapter());
                        if (!containObjectChapter(dataTerbaca, dataChapter.getChapter())){
                            recents.add(mRecent);
                        } else {
                            for (Recent mR:recents){
                                if (mR.getChapter().getJudul().equals(mRecent.getChapter().getJudul()) && mR.getJudul().equals(mRecent.getJudul())) {
                                    mR.setLastpage(LinMan.findFirstVisibleItemPosition());
                                }
                            }
                        }
                        dbEdit.putString(Constant.MANGA_RECENT,gson.toJson(recents));
                        dbEdit.apply();
                        dataTerbaca.add(mRecent.getChapter());
                        // Gives the calling activity result code 8989 once history has been
                        // written.
                        setResult(8989);
                    }
                    // The chapter list runs from the newest chapter at index 0, so "next" steps to
                    // index - 1. onSuccess moves indexChap there and sets the arrows from it.
                    getNextMangaOnline(allChapter.get(indexChap - 1));
                } else {
                    // Already at index 0, the newest chapter, so "next" is hidden and its listener
                    // removed.
                    if (indexChap == 0){
                        mNextViewer.setOnClickListener(null);
                        mNextViewer.setVisibility(View.GONE);
                    }
                }
            }break;
            case R.id.prev_viewer:{
                // "Previous" steps to the older chapter at index + 1: with 5 chapters, index 3
                // loads index 4, and at index 4 the arrow is hidden.
                if (indexChap < allChapter.size() - 1){
                    if (Constant.isSaveHistory) {
                        Recent mRecent = new Recent();
                        mRecent.setOffline(false);
                        mRecent.setLastpage(LinMan.findFirstVisibleItemPosition());
                        mRecent.setJudul(mangaDetail.getJudul());
                        mRecent.setCover(mangaDetail.getCover());
                        mRecent.setChapter(dataChapter.getChapter());
                        if (!containObjectChapter(dataTerbaca, dataChapter.getChapter())){
                            recents.add(mRecent);
                        } else {
                            for (Recent mR:recents){
                                if (mR.getChapter().getJudul().equals(mRecent.getChapter().getJudul()) && mR.getJudul().equals(mRecent.getJudul())) {
                                    mR.setLastpage(LinMan.findFirstVisibleItemPosition());
                                }
                            }
                        }
                        dbEdit.putString(Constant.MANGA_RECENT,gson.toJson(recents));
                        dbEdit.apply();
                        dataTerbaca.add(mRecent.getChapter());
                        setResult(8989);
                    }
                    getNextMangaOnline(allChapter.get(indexChap + 1));
                } else {
                    if (indexChap == allChapter.size() - 1) {
                        mPrevViewer.setOnClickListener(null);
                        mPrevViewer.setVisibility(View.GONE);
                    }
                }
            }break;
            case R.id.back_viewer:{
                // Same history save as the arrows, followed by closing the viewer whether or not
                // history is enabled.
                if (Constant.isSaveHistory) {
                    Recent mRecent = new Recent();
                    mRecent.setOffline(false);
                    mRecent.setLastpage(LinMan.findFirstVisibleItemPosition());
                    mRecent.setJudul(mangaDetail.getJudul());
                    mRecent.setCover(mangaDetail.getCover());
                    mRecent.setChapter(dataChapter.getChapter());
                    if (!containObjectChapter(dataTerbaca, dataChapter.getChapter())){
                        recents.add(mRecent);
                    } else {
                        for (Recent mR:recents){
                            if (mR.getChapter().getJudul().equals(mRecent.getChapter().getJudul()) && mR.getJudul().equals(mRecent.getJudul())) {
                                mR.setLastpage(LinMan.findFirstVisibleItemPosition());
                            }
                        }
                    }

                    dbEdit.putString(Constant.MANGA_RECENT,gson.toJson(recents));
                    dbEdit.apply();
                    dataTerbaca.add(mRecent.getChapter());
                    setResult(8989);
                }
                finish();
            }break;
        }
    }

    /**
     * Returns true when any chapter in datas has the same title as the given one. The match is by
     * title only, which works because dataTerbaca holds chapters of the current manga alone.
     */
    public boolean containObjectChapter(List<Chapter> datas, Chapter mRecent){
        ArrayList<Chapter> recents = new ArrayList<>();
        recents.addAll(datas);
        boolean stts = false;
        for (Chapter mR:recents){
            if (mR.getJudul().equals(mRecent.getJudul())) {
                stts = true;
                recents.remove(mR);
                break;
            }
        }
        return stts;
    }

    /**
     * Performs the same save as the back arrow, then calls finish() directly instead of the
     * superclass handler.
     */
    @Override
    public void onBackPressed() {
        if (Constant.isSaveHistory) {
            Recent mRecent = new Recent();
            mRecent.setOffline(false);
            mRecent.setLastpage(LinMan.findFirstVisibleItemPosition());
            mRecent.setJudul(mangaDetail.getJudul());
            mRecent.setCover(mangaDetail.getCover());
            mRecent.setChapter(dataChapter.getChapter());
            if (!containObjectChapter(dataTerbaca, dataChapter.getChapter())){
                recents.add(mRecent);
            } else {
                for (Recent mR:recents){
                    if (mR.getChapter().getJudul().equals(mRecent.getChapter().getJudul()) && mR.getJudul().equals(mRecent.getJudul())) {
                        mR.setLastpage(LinMan.findFirstVisibleItemPosition());
                    }
                }
            }
            dbEdit.putString(Constant.MANGA_RECENT,gson.toJson(recents));
            dbEdit.apply();
            dataTerbaca.add(mRecent.getChapter());
            setResult(8989);
        }
        finish();
    }
}
