/*
 * Shows one manga in two tabs, detail and chapter list, starting either from a Manga parcel or
 * from a page URL. With a parcel, the manga is posted at once as a sticky MangaEvent. With a URL,
 * MyTask downloads the page with Jsoup on a worker thread, and getMangaDetail parses it on the
 * main thread into a Manga with its chapters before posting the event. Theme and layout follow the
 * night mode flag stored in shared preferences, which is read before super.onCreate. The chapters
 * field stays null until parsing starts, and the download button checks it.
 */
package id.caltelin.mangatime.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import id.caltelin.mangatime.Fragments.ChapterFragment;
import id.caltelin.mangatime.Fragments.DetailFragment;
import id.caltelin.mangatime.Models.Chapter;
import id.caltelin.mangatime.Models.Genre;
import id.caltelin.mangatime.Models.Manga;
import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;
import id.caltelin.mangatime.Tools.MangaEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.greenrobot.eventbus.EventBus;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DetailMangaActivity extends AppCompatActivity {
    /**
     * A static client, replaced on every onCreate and shared across instances of this screen.
     */
    public static AsyncHttpClient klien;
    /**
     * Read from the JUMLAH_UPDATE extra; being static, it is overwritten by each new launch of
     * this screen.
     */
    public static String jumlahUpdate;
    private static final String DB_PREF = "db_pref";
    private static final String NIGHT_PREF = "night_pref";
    private Manga manga;
    private String urlManga;
    private ArrayList<Chapter> chapters;
    private TabLayout mTabDetailManga;
    private ViewPager mContainerFragmentDetail;
    private DetailTab mDetailTab;
    private Gson gson;
    private View mDownloadChapter;
    private ImageView mBannerDetailManga;
    private SharedPreferences dbSharedPref;
    private SharedPreferences.Editor dbEdit;
    private View mOptionMenu;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // These steps run before super.onCreate because the theme has to be set before the
        // activity creates its views.
        gson = new GsonBuilder().disableHtmlEscaping().create();
        dbSharedPref = getSharedPreferences(DB_PREF, MODE_PRIVATE);
        dbEdit = dbSharedPref.edit();
        Constant.isNightMode = dbSharedPref.getBoolean(NIGHT_PREF, false);
        if (Constant.isNightMode) {
            setTheme(R.style.AppTheme_Night);
        } else {
            setTheme(R.style.AppTheme_Day);
        }

        super.onCreate(savedInstanceState);

        if (Constant.isNightMode) {
            setContentView(R.layout.detail_manga_activity_night);
        } else {
            setContentView(R.layout.detail_manga_activity);

        }
        initView();
        Bundle extras = getIntent().getExtras();


        manga = new Manga();
        // getParcelable gives null when no Manga parcel is stored under this key, which selects
        // the URL path below; the empty Manga made just before is always replaced.
        manga = extras.getParcelable(Constant.MANGA_DETAIL);
        jumlahUpdate = extras.getString(Constant.JUMLAH_UPDATE);


        mDetailTab = new DetailTab(getSupportFragmentManager());
        mContainerFragmentDetail.setAdapter(mDetailTab);

        mContainerFragmentDetail.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabDetailManga));
        mTabDetailManga.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mContainerFragmentDetail));
        // With two pages, a limit of 2 keeps both fragments alive instead of destroying the hidden
        // one on a swipe.
        mContainerFragmentDetail.setOffscreenPageLimit(2);

        if (manga == null) {
            // In this case the same key carries the page URL as a string.
            urlManga = extras.getString(Constant.MANGA_DETAIL);

        } else {
            // A parcel arrives with its data already, so the download button is hidden. postSticky
            // keeps the event, so subscribers that register later still receive it.
            mDownloadChapter.setVisibility(View.GONE);
            EventBus.getDefault().postSticky(new MangaEvent(manga));
            Glide
                    .with(DetailMangaActivity.this)
                    .load(manga.getCover())
                    .apply(RequestOptions.bitmapTransform(new BlurTransformation(10)))
                    .into(mBannerDetailManga);
            Log.d("unuk", gson.toJson(manga));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = getWindow().getDecorView();
            if (!Constant.isNightMode) {
                // Dark status bar icons suit the light theme, and 0 clears that flag for night
                // mode. The flag exists only from API 23, hence the version check.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                decorView.setSystemUiVisibility(0);
            }

        }

        if (manga == null) {
            // Only the URL path fetches the page; the parcel path does no network work here.
            new MyTask().execute();
        }
        SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();

        klien = new AsyncHttpClient();
        klien.setSSLSocketFactory(factory);
    }

    /**
     * A stalled answer fails after 20 s. A null return is treated by MyTask as a network failure.
     */
    public Document getDocument(String urlManga) {
        Document doc = null;

        try {
            Connection ambilData = Jsoup.connect(urlManga);
            ambilData.userAgent("Mozilla/5.0");
            doc = ambilData.timeout(20000).get();

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return doc;
    }

    /**
     * Runs on the main thread from onPostExecute. A missing cover, chapter link or Author,
     * Published or Status label throws. The whole parse then stops before the banner and event,
     * and the caller tells the user and closes the screen.
     */
    public void getMangaDetail(Document mangaDocument) {
        // Builds a fresh Manga and chapter list on each call, so a retry never appends to an
        // earlier parse.
        manga = new Manga();
        ArrayList<Genre> gen = new ArrayList<>();
        // From here chapters is non-null, which is the condition the download button checks before
        // opening PilihChapterActivity.
        chapters = new ArrayList<>();
        // All lookups are scoped to .animeinfo: the left column .lm holds the cover and the info
        // list, and the right column .rm holds the title, chapter list and description.
        Elements mangaDetail = mangaDocument.select(".animeinfo");
        Elements cover = mangaDetail.select(".lm").select(".imgdesc").select("img");
        Elements arry = mangaDetail.select(".lm").select(".imgdesc").select(".listinfo").select("ul");
        Elements title = mangaDetail.select(".rm").select("h1");
        Elements cha = mangaDetail.select(".rm").select(".cl").select("ul").select("li");
        Elements desk = mangaDetail.select(".rm").select(".desc").select("p");

        for (Element elem : cha) {


            // absUrl resolves the href against the document's base URI, so relative chapter links
            // become full ones. Chapters are added in page order, marked online and unchecked.
            String url = elem.select(".leftoff").select("a").first().absUrl("href");
            String judul = elem.select(".leftoff").select("a").first().text();
            Chapter chapter = new Chapter();
            chapter.setOffline(false);
            chapter.setUrl(url);
            chapter.setJudul(judul);
            chapter.setChecked(false);
            chapters.add(chapter);
        }


        // Every link in the info list counts as a genre, whatever line it sits on.
        Elements genre = arry.select("a");
        for (Element f : genre) {
            String genrurl = f.absUrl("href");
            String genreName = f.text();
            gen.add(new Genre(genrurl, genreName));

        }
        manga.setUrl(urlManga);
        manga.setChapters(chapters);
        manga.setJudul(title.text());
        manga.setGenres(gen);
        manga.setCover(cover.first().absUrl("src"));
        // Each regex takes the text after a bold label up to the end of its list item in the info
        // HTML, so <li><b>Author</b>: Some Name</li> yields Some Name; get(0) keeps the first
        // match.
        manga.setAuthor(getElement(arry.html(), "Author</b>: (.*?)</li>").get(0));
        manga.setYear(getElement(arry.html(), "Published</b>: (.*?)</li>").get(0));
        manga.setStatus(getElement(arry.html(), "Status</b>: (.*?)</li>").get(0));
        // These fields are optional. A missing one stays unset and the others are still read.
        try {
            manga.setSerialization(getElement(arry.html(), "Serialization</b>: (.*?)</li>").get(0));
        } catch (Exception e) {

        }
        try {
            manga.setScore(getElement(arry.html(), "Score</b>: (.*?)</li>").get(0));
        } catch (Exception e) {

        }
        try {
            manga.setAlternative(getElement(arry.html(), "Alternative</b>: (.*?)</li>").get(0));
        } catch (Exception e) {

        }
        // Jsoup joins the text of every paragraph in .desc into one description.
        manga.setDeskripsi(desk.text());

        Glide
                .with(DetailMangaActivity.this)
                .load(manga.getCover())
                .apply(RequestOptions.bitmapTransform(new BlurTransformation(10)))
                .into(mBannerDetailManga);

        // A plain post, unlike the sticky one in onCreate: only subscribers registered at this
        // moment receive it.
        EventBus.getDefault().post(new MangaEvent(manga));

    }

    /**
     * Collects group 1 of each match in order, so the regex must define a capturing group or
     * group(1) throws. The lazy (.*?) stops at the first following </li>, giving one value per
     * occurrence of the label.
     */
    public ArrayList<String> getElement(String streamm, String regex) {
        ArrayList<String> list = new ArrayList<String>();
        Matcher matcher = Pattern.compile(regex).matcher(streamm);
        while (matcher.find()) {
            list.add(matcher.group(1));
        }
        return list;
    }

    private void initView() {
        mDownloadChapter = findViewById(R.id.download_chapter_detail);
        mBannerDetailManga = findViewById(R.id.banner_detail_manga);
        mTabDetailManga = findViewById(R.id.tab_detail_manga);
        mContainerFragmentDetail = findViewById(R.id.container_fragment_detail);
        mOptionMenu = findViewById(R.id.option_chapter_detail);

        mOptionMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                PopupMenu popup = new PopupMenu(DetailMangaActivity.this, view);
                popup.getMenuInflater().inflate(R.menu.option_detail, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        if (id == R.id.report_opt) {


                            Intent intent = new Intent(DetailMangaActivity.this, ReportActivity.class);
                            intent.putExtra("url", "https://report.example/form");
                            startActivity(intent);
                        }
                        return true;
                    }
                });

                popup.show();
            }
        });


        mDownloadChapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before a page has been parsed, chapters is null and the tap does nothing.
                if (chapters != null) {
                    Intent pilihChapter = new Intent(DetailMangaActivity.this, PilihChapterActivity.class);
                    pilihChapter.putExtra(Constant.MANGA_DETAIL, manga);
                    startActivity(pilihChapter);
                }
            }
        });

    }


    /**
     * Position 0 is the detail tab and position 1 the chapter tab. FragmentPagerAdapter calls
     * getItem only when it holds no fragment for a position, so each call builds a new one.
     */
    public class DetailTab extends FragmentPagerAdapter {
        private Fragment choosed;

        public DetailTab(FragmentManager fm) {
            super(fm);

        }

        @Override
        public Fragment getItem(int position) {
            // DetailFragment is the default for any position other than 1, though getCount limits
            // positions to 0 and 1.
            choosed = new DetailFragment();

            if (position == 0) {
                choosed = new DetailFragment();
            } else if (position == 1) {
                choosed = new ChapterFragment();

            }
            return choosed;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }


    /**
     * doInBackground runs getDocument off the main thread, and onPostExecute then parses on the
     * main thread, where the views and Glide may be touched.
     */
    class MyTask extends AsyncTask<Void, Void, Document> {

        @Override
        protected Document doInBackground(Void... voids) {
            return getDocument(urlManga);


        }

        @Override
        protected void onPostExecute(Document document) {
            if (document != null) {
                try {
                    getMangaDetail(document);
                } catch (Exception ex) {
                    Toast.makeText(DetailMangaActivity.this, "Konten tidak tersedia", Toast.LENGTH_SHORT).show();
                    // Any exception from the parse ends the screen after a short message.
                    finish();
                }

            } else {


                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DetailMangaActivity.this);
                alertDialogBuilder.setTitle("Masalah jaringan");
                alertDialogBuilder
                        .setMessage("Ulangi koneksi?")
                        .setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // An AsyncTask instance runs only once, so a retry needs a new
                                // task; it reads the same urlManga.
                                new DetailMangaActivity.MyTask().execute();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
                alertDialogBuilder.show();

            }

        }
    }


}
