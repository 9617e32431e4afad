/*
 * Lists the user's saved bookmarks and opens a chapter's pages when a ReadListOnline event
 * arrives. onCreate decodes the "bookmarks" JSON array from the "db_pref" preferences into data,
 * applies the night-mode theme and layout, and hands data to AdapterBookmark. While the activity
 * is resumed it is registered on EventBus. For each event, onEvent takes the bookmark chosen
 * through AdapterBookmark.indexChoosed. In horizontal mode it shows the pages in an in-place image
 * viewer and records reading history when that viewer closes. Otherwise it forwards everything to
 * ComicViewActivity. The history is a JSON array of Recent objects stored under
 * Constant.MANGA_RECENT, and getReaded reloads it into recents and dataReaded.
 */
package id.caltelin.mangatime.Activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.stfalcon.frescoimageviewer.ImageViewer;

import id.caltelin.mangatime.Adapters.AdapterBookmark;
import id.caltelin.mangatime.Models.Bookmark;
import id.caltelin.mangatime.Models.Chapter;
import id.caltelin.mangatime.Models.Manga;
import id.caltelin.mangatime.Models.Recent;
import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;
import id.caltelin.mangatime.Tools.ReadListOnline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BookmarkActvity extends AppCompatActivity implements View.OnClickListener {
    private ImageView mMenu;
    private TextView mTitleBar;
    private RelativeLayout mToolbar;
    private LinearLayout mProgressLoadmore;
    private RecyclerView mListMangaByGenre;
    private ProgressBar mProgressbar;
    private AdapterBookmark mBookmarkAdapter;

    private LinearLayout mOverlayNoInternet;
    /**
     * The manga of the bookmark currently being opened. onEvent sets it, and getReaded and the
     * dismiss handler both read it, so it must be set before either of them runs.
     */
    public Manga mangaDetail;
    private Gson gson;
    private List<Bookmark> data;
    /**
     * Chapters of mangaDetail that already have a history entry. The dismiss handler uses this
     * list to choose between appending a new entry and updating an existing one.
     */
    private List<Chapter> dataReaded;
    private SharedPreferences dbSharedPref;
    private SharedPreferences.Editor dbEdit;
    private LinearLayoutManager LinMan;
    private List<Recent> recents;
    private ImageViewer.Builder viewer;
    private ImageViewer vieerBuilder;
    /**
     * The last page position reported by the viewer, in the viewer's own order, which is reversed
     * when Constant.isKidal is on. The dismiss handler turns it into the saved last page.
     */
    private int indexpos;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        gson = new GsonBuilder()
                .disableHtmlEscaping()
                .create();
        dbSharedPref = getSharedPreferences("db_pref", MODE_PRIVATE);
        dbEdit = dbSharedPref.edit();
        data = new ArrayList<>();
        recents = new ArrayList<>();
        dataReaded = new ArrayList<>();
        String bookmark = dbSharedPref.getString("bookmarks", null);

        // When nothing is stored yet, data stays an empty list, so the adapter starts empty.
        if (bookmark != null) {
            Bookmark[] mangas = gson.fromJson(bookmark, Bookmark[].class);
            for (Bookmark manga : mangas) {
                data.add(manga);
            }
        }
        Constant.isNightMode = dbSharedPref.getBoolean("night_pref", false);

        if (Constant.isNightMode) {
            setTheme(R.style.AppTheme_Night);
        } else {
            setTheme(R.style.AppTheme_Day);
        }

        // The bookmarks and the theme are both prepared before super.onCreate, because the theme
        // must be set before the views are created.
        super.onCreate(savedInstanceState);
        if (Constant.isNightMode) {
            setContentView(R.layout.genre_activity_night);
        } else {
            setContentView(R.layout.genre_activity);
        }
        initView();
        if (!Constant.isNetworkConnected(this)) {
            mOverlayNoInternet.setVisibility(View.VISIBLE);
        }
        mTitleBar.setText("Bookmark");
        mBookmarkAdapter = new AdapterBookmark(BookmarkActvity.this, data);
        mListMangaByGenre.setLayoutManager(LinMan = new LinearLayoutManager(this));
        mListMangaByGenre.setAdapter(mBookmarkAdapter);
        mListMangaByGenre.setVisibility(View.VISIBLE);
        mProgressbar.setVisibility(View.GONE);

    }

    /**
     * Matches by chapter title (getJudul) only, so two chapters with equal titles count as the
     * same. The loop runs over a copy of the list, and the passed list is left as it was.
     */
    public boolean containObjectChapter(List<Chapter> mangas, Chapter chapter) {
        ArrayList<Chapter> checkers = new ArrayList<>();
        checkers.addAll(mangas);
        for (Chapter manga : checkers) {
            if (manga.getJudul().equals(chapter.getJudul())) {
                checkers.remove(manga);
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds both lists from the stored history. recents receives every stored entry, and
     * dataReaded receives only the chapters whose manga title equals mangaDetail's. When no
     * history is stored, both lists keep their earlier contents.
     */
    public void getReaded() {
        if ((dbSharedPref.getString(Constant.MANGA_RECENT, null) != null)) {
            recents.clear();
            dataReaded.clear();
            String recent = dbSharedPref.getString(Constant.MANGA_RECENT, null);
            Recent[] mangas = gson.fromJson(recent, Recent[].class);
            for (Recent manga : mangas) {
                recents.add(manga);
                // The title comparison happens only while data holds at least one bookmark.
                if (data.size() > 0) {
                    if (manga.getJudul().equals(mangaDetail.getJudul())) {
                        dataReaded.add(manga.getChapter());
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts from onResume to onPause, so events are delivered only while this
        // activity is in the foreground.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onEvent(final ReadListOnline event) {
        // The index is taken from AdapterBookmark's static indexChoosed field, so it must point at
        // a valid position in data when the event arrives.
        mangaDetail = data.get(AdapterBookmark.indexChoosed).getManga();
        getReaded();
        final List dat = event.getMessage();
        // An empty page list shows the "Tidak tersedia" toast, but the method carries on, so the
        // viewer or the next activity still opens, with no pages.
        if (dat.size() == 0) {
            Toast.makeText(this, "Tidak tersedia", Toast.LENGTH_LONG).show();
        }
        // The stored preference defaults to "Vertikal", so only an explicit "Horizontal" value
        // opens the in-place viewer. Every other value starts ComicViewActivity.
        if (dbSharedPref.getString("orientation", "Vertikal").equals("Horizontal")) {
            View overlayView = LayoutInflater.from(this).inflate(R.layout.comic_view_overlay, null);
            final TextView indexText = overlayView.findViewById(R.id.index_viewer);
            View prev = overlayView.findViewById(R.id.prev_viewer);
            View next = overlayView.findViewById(R.id.next_viewer);
            View back = overlayView.findViewById(R.id.back_viewer);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vieerBuilder.onDismiss();
                }
            });

            TextView titleChapter = overlayView.findViewById(R.id.nama_chapter);
            titleChapter.setText(event.getChapter().getJudul());

            Log.d("idx", "" + data.indexOf(event.getChapter()));
            GenericDraweeHierarchyBuilder builder = GenericDraweeHierarchyBuilder.newInstance(getResources())
                    .setFailureImage(getResources().getDrawable(R.drawable.not_found))
                    .setProgressBarImage(new ProgressBarDrawable());
            // In this mode the list is reversed in place, so the viewer's position 0 is the last
            // page. Every position shown or saved later is mapped back through dat.size() - 1 -
            // position.
            if (Constant.isKidal) {
                Collections.reverse(dat);
            }

            viewer = new ImageViewer.Builder<>(this, dat);
            viewer.allowSwipeToDismiss(Constant.isSwipe);

            viewer.setImageChangeListener(new ImageViewer.OnImageChangeListener() {
                @Override
                public void onImageChange(int position) {
                    indexpos = position;
                    if (Constant.isKidal) {
                        // Shows the page number in the original order. For example, with 10 pages,
                        // position 0 is shown as 10/10 and position 9 as 1/10.
                        indexText.setText((dat.size() - 1 - position + 1) + "/" + dat.size());
                    } else {
                        indexText.setText((position + 1) + "/" + dat.size());
                    }
                }
            });
            viewer.setOverlayView(overlayView);
            viewer.setCustomDraweeHierarchyBuilder(builder);
            viewer.setOnDismissListener(new ImageViewer.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Ask for a rating once, the first time a chapter viewer is closed
                    if (!dbSharedPref.getBoolean("rated", false)) {
                        View rateView = LayoutInflater.from(BookmarkActvity.this).inflate(R.layout.dialog_rate, null);
                        View mTombolRate = rateView.findViewById(R.id.tombol_rate);
                        AlertDialog.Builder ratedialog = new AlertDialog.Builder(BookmarkActvity.this);
                        ratedialog.setView(rateView);

                        final AlertDialog alertCreate = ratedialog.create();
                        alertCreate.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        alertCreate.show();
                        mTombolRate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=in")));
                                alertCreate.dismiss();
                            }
                        });

                        // The flag is saved as soon as the dialog is shown, whether or not the
                        // rate button is tapped, so the prompt appears only once.
                        dbEdit.putBoolean("rated", true);
                        dbEdit.apply();
                    }
                    if (Constant.isSaveHistory) {
                        Recent recent = new Recent();
                        recent.setOffline(false);
                        if (Constant.isSavePage) {
                            if (Constant.isKidal) {
                                // Converts the reversed position back to the original page index.
                                // For example, with 10 pages and indexpos 2, the saved page is 10
                                // - 1 - 2 = 7.
                                recent.setLastpage(dat.size() - 1 - indexpos);
                            } else {
                                recent.setLastpage(indexpos);
                            }
                        }
                        recent.setJudul(mangaDetail.getJudul());
                        recent.setCover(mangaDetail.getCover());
                        recent.setChapter(event.getChapter());
                        // A chapter not yet read for this manga gets a new history entry.
                        // Otherwise the existing entry that matches on both manga title and
                        // chapter title has its last page updated, and no duplicate is added.
                        if (!containObjectChapter(dataReaded, event.getChapter())) {
                            recents.add(recent);
                        } else {
                            for (Recent recent1 : recents) {
                                if (recent1.getChapter().getJudul().equals(recent.getChapter().getJudul()) && recent1.getJudul().equals(recent.getJudul())) {
                                    if (Constant.isSavePage) {
                                        if (Constant.isKidal) {
                                            recent1.setLastpage(dat.size() - 1 - indexpos);
                                        } else {
                                            recent1.setLastpage(indexpos);
                                        }
                                    }
                                }
                            }
                        }

                        // The whole recents list is written back as a JSON array, replacing what
                        // was stored under this key.
                        dbEdit.putString(Constant.MANGA_RECENT, gson.toJson(recents));
                        dbEdit.apply();
                        // Recording the chapter here makes a second close of the same chapter in
                        // this session update the entry it just added instead of appending another
                        // one.
                        dataReaded.add(recent.getChapter());
                    }
                }
            });


            vieerBuilder = viewer.show();
        } else {
            Intent comic = new Intent(BookmarkActvity.this, ComicViewActivity.class);
            // The event and the chosen manga are passed as JSON strings, together with the chosen
            // index. Request code 8989 identifies this launch when a result comes back.
            comic.putExtra("comic", gson.toJson(event));
            comic.putExtra("detailmanga", gson.toJson(data.get(AdapterBookmark.indexChoosed).getManga()));
            comic.putExtra("indexchap", AdapterBookmark.indexChoosed);
            startActivityForResult(comic, 8989);
        }
    }


    private void initView() {
        mMenu = findViewById(R.id.menu);
        mMenu.setOnClickListener(this);
        mTitleBar = findViewById(R.id.title_bar);
        mToolbar = findViewById(R.id.toolbar);
        mProgressLoadmore = findViewById(R.id.progress_loadmore);
        mListMangaByGenre = findViewById(R.id.list_manga_by_genre);
        mProgressbar = findViewById(R.id.progressbar);
        mOverlayNoInternet = findViewById(R.id.overlay_no_internet);
        mOverlayNoInternet.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Here the menu view acts as the back control and closes the screen. The no-internet
            // overlay is also registered with this listener but has no case, so a tap on it does
            // nothing.
            case R.id.menu:
                finish();
                break;
        }
    }
}
