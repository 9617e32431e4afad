/*
 * Downloads the manga list page with jsoup off the main thread, turns its entries into Manga
 * objects and shows them in a RecyclerView that filters as the user types. MyTask fetches the page
 * through getDocument, then on the main thread getAllManga fills mangas, the full list, and copies
 * it into data, the list the adapter shows. The text watcher rebuilds data from mangas on every
 * edit, so mangas must stay the unfiltered source.
 */
package id.caltelin.mangatime.Activities;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import id.caltelin.mangatime.Adapters.AdapterAllManga;
import id.caltelin.mangatime.Models.Manga;
import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchActivity extends AppCompatActivity implements View.OnClickListener {
  private RelativeLayout mToolbar;
  private ImageView mMenu;
  private EditText mSearchEdittext;
  private LinearLayout mOverlayNoInternet, mOverlayNoData;
  private RecyclerView mListMangaSearch;
  private ProgressBar mProgressbar;
  private LinearLayout mOverlayProgress;
  private List<Manga> data;
  private List<Manga> mangas;
  private AdapterAllManga mAllMangaAdapter;
  private Gson gson;
  private SharedPreferences dbSharedPref;
  private SharedPreferences.Editor dbEdit;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    // Init gson
    gson = new GsonBuilder().disableHtmlEscaping().create();

    // Get shared pref
    dbSharedPref = getSharedPreferences("db_pref", MODE_PRIVATE);
    dbEdit = dbSharedPref.edit();
    Constant.isNightMode = dbSharedPref.getBoolean("night_pref", false);

    // Change theme
    if (Constant.isNightMode) setTheme(R.style.AppTheme_Night);
    else setTheme(R.style.AppTheme_Day);
    super.onCreate(savedInstanceState);

    // Layout activity
    if (Constant.isNightMode) {
      setContentView(R.layout.search_activity_night);
    } else {
      setContentView(R.layout.search_activity);
    }

    // Init view
    initView();

    // Check internet connection
    if (!Constant.isNetworkConnected(this)) {
      mOverlayNoInternet.setVisibility(View.VISIBLE);
    }

    // Dark status bar icons in day mode
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      View decor = getWindow().getDecorView();
      if (!Constant.isNightMode) {
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
      } else {
        decor.setSystemUiVisibility(0);
      }
    }

    // Load manga list page
    new MyTask().execute();
    data = new ArrayList<>();
    mangas = new ArrayList<>();

    // Show manga list
    mAllMangaAdapter = new AdapterAllManga(this, data);
    mListMangaSearch.setLayoutManager(new LinearLayoutManager(this));
    mListMangaSearch.setAdapter(mAllMangaAdapter);

    // Search edittext listener
    mSearchEdittext.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        // Case-insensitive substring match on each title: typing "one" keeps "One Piece" because
        // both lowercase to contain "one", and an empty box keeps every title. Until the fetch has
        // filled mangas, data is only cleared and the views are left as they are.
        data.clear();
        if (mangas.size() > 0) {
          for (Manga manga : mangas) {
            if (manga.getJudul().toLowerCase().contains(s.toString().toLowerCase())){
              data.add(manga);
            }
          }
          mAllMangaAdapter.notifyDataSetChanged();
          if (data.size() > 0) {
            mListMangaSearch.setVisibility(View.VISIBLE);
            mOverlayNoData.setVisibility(View.GONE);
          } else {
            mListMangaSearch.setVisibility(View.GONE);
            mOverlayNoData.setVisibility(View.VISIBLE);
          }
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }
    });
  }

  // Get document using jsoup
  public Document getDocument(){
    Document doc = null;
    // Runs on MyTask's background thread, since the blocking network call must not run on the main
    // thread.
    try {
      Connection connection = Jsoup.connect("https://mangaindo.net/manga-lists/");
      connection.userAgent("Mozilla/5.0");
      // A stalled answer fails after 20 s. An IOException returns null, and MyTask answers that
      // with the no-internet overlay.
      doc = connection.timeout(20000).get();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return doc;
  }

  // Get all manga from document
  public void getAllManga(Document doc){
    // A fresh list replaces mangas; the filter reads the field on every edit, so it sees this one.
    mangas = new ArrayList<>();
    Elements element = doc.select(".soralist");
    // Each li under the soralist element is expected to hold an anchor, whose text becomes the
    // title and whose absolute href becomes the url.
    Elements listElement = element.select("li");
    for(Element el : listElement){
      Elements elements = el.select("a");
      String mUrl = elements.first().absUrl("href");
      String mJudul = elements.first().text();
      Manga manga = new Manga();
      manga.setJudul(mJudul);
      manga.setUrl(mUrl);
      if (!Constant.dataForbidden.contains(manga.getJudul())){
        mangas.add(manga);
      }
    }
    // Appends rather than replaces, since data is still empty here on the first load.
    data.addAll(mangas);
  }

  // Init view
  private void initView() {
    mMenu = findViewById(R.id.menu);
    mSearchEdittext = findViewById(R.id.search_edittext);
    mToolbar = findViewById(R.id.toolbar);
    mListMangaSearch = findViewById(R.id.list_manga_search);
    mOverlayNoInternet = findViewById(R.id.overlay_no_internet);
    // A click listener makes each overlay clickable, so taps on it are absorbed instead of
    // reaching the list underneath; onClick does nothing for their ids.
    mOverlayNoInternet.setOnClickListener(this);
    mOverlayNoData = findViewById(R.id.overlay_no_data);
    mOverlayNoData.setOnClickListener(this);
    mProgressbar = findViewById(R.id.progressbar);
    mOverlayProgress = findViewById(R.id.overlay_progress);
    mOverlayProgress.setOnClickListener(this);
    mMenu.setOnClickListener(this);
  }

  // Handle click
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.menu:
        finish();
        break;
    }
  }

  // Fetches the manga list page
  class MyTask extends AsyncTask<Void, Void, Document> {
    @Override
    protected Document doInBackground(Void... voids) {
      return getDocument();
    }
    @Override
    protected void onPostExecute(Document document) {
      // Hiding both overlays here also clears the no-internet overlay that onCreate showed when
      // the connection check failed but the fetch still succeeded.
      if (document != null) {
        getAllManga(document);
        mAllMangaAdapter.notifyDataSetChanged();
        mOverlayProgress.setVisibility(View.GONE);
        mOverlayNoInternet.setVisibility(View.GONE);
      } else {
        // A failed fetch ends the loading and shows the no-internet overlay.
        mOverlayProgress.setVisibility(View.GONE);
        mOverlayNoInternet.setVisibility(View.VISIBLE);
      }
    }
  }
}
