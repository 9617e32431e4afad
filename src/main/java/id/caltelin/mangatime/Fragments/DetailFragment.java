/*
 * Shows one manga's details, a horizontal genre list and a horizontal list of other manga, and
 * lets the user toggle it as a favorite. onCreateView builds the views, reads the
 * SharedPreferences file "db_pref" and fills the second list from the JSON in
 * Constant.randomManga. The detail itself comes from a sticky MangaEvent: the fragment registers
 * with EventBus in onResume, so onEvent runs on the main thread, fills the fields and reloads the
 * stored favorites into dataFav. The favorite button then edits dataFav, writes the whole list
 * back as JSON under Constant.MANGA_FAVORITE, and copies it into FavoriteFragment's static list
 * when that list exists.
 */
package id.caltelin.mangatime.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import id.caltelin.mangatime.Adapters.AdapterGenre;
import id.caltelin.mangatime.Adapters.TerpopulerMangaAdapter;
import id.caltelin.mangatime.Models.Chapter;
import id.caltelin.mangatime.Models.Genre;
import id.caltelin.mangatime.Models.Manga;
import id.caltelin.mangatime.Models.PopularManga;
import id.caltelin.mangatime.Models.Recent;
import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;
import id.caltelin.mangatime.Tools.EdgeDecorator;
import id.caltelin.mangatime.Tools.MangaEvent;
import id.caltelin.mangatime.Tools.Tools;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DetailFragment extends Fragment {
    private View view;

    private ImageView mCoverMangaDetail;
    private TextView mJudulDetailManga;
    private TextView mAuthorDetailManga;
    private TextView mStatusDetailManga;
    private TextView mTotalChapterDetail;
    private ImageView mFavoritDeatilManga;
    private RecyclerView mListGenreDetail;
    public View mProgressbar;
    private NestedScrollView mPageDetail;
    private TextView mDeskripsiManga;
    private TextView mTahunManga;
    private TextView mSerialisasiManga;
    private TextView mAliasManga;
    private TextView mNilaiManga;
    private RecyclerView mListRandomManga;

    private AdapterGenre mGenreAdapter;
    private TerpopulerMangaAdapter mTerpopulerMangaAdapter;

    /**
     * Set to an empty Manga in onCreateView and replaced by each MangaEvent, so the favorite
     * toggle and onEvent both work on the last delivered manga.
     */
    Manga data;
    private ArrayList<PopularManga> dataPopulerManga;
    List<Genre> dataGenre;

    private ArrayList<Chapter> dataReaded;
    private ArrayList<Recent> recents;

    private boolean isFavorite = false;
    private String urlManga;
    /**
     * In-memory copy of the stored favorites; onEvent refills it from preferences and the toggle
     * edits it before writing it back.
     */
    private ArrayList<Manga> dataFav;
    private SharedPreferences.Editor dbEdit;
    private SharedPreferences dbSharedPref;
    private Gson gson;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        gson = new GsonBuilder().disableHtmlEscaping().create();
        dbSharedPref = getActivity().getSharedPreferences("db_pref", Context.MODE_PRIVATE);
        dbEdit = dbSharedPref.edit();

        View view = new View(getActivity());
        // The night or day layout is chosen once per view creation from Constant.isNightMode.
        if (Constant.isNightMode) {
            view = inflater.inflate(R.layout.detail_fragment_night, container, false);
        } else {
            view = inflater.inflate(R.layout.detail_fragment, container, false);
        }
        initView(view);

        data = new Manga();

        dataGenre = new ArrayList<>();
        dataPopulerManga = new ArrayList<>();

        mGenreAdapter = new AdapterGenre(getActivity(), dataGenre);
        mListGenreDetail.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        mListGenreDetail.addItemDecoration(new EdgeDecorator(15));
        mListGenreDetail.addItemDecoration(new Tools.EqualSpaceItemDecorationWidth(5));
        mListGenreDetail.setAdapter(mGenreAdapter);

        // Constant.randomManga holds a JSON array of PopularManga; when it is null the list stays
        // empty.
        if (Constant.randomManga != null) {
            PopularManga[] terpopularManga = gson.fromJson(Constant.randomManga, PopularManga[].class);
            for (PopularManga item : terpopularManga) {
                dataPopulerManga.add(item);
            }
        }
        // The list is filled before the adapter is created, so no change notification is needed
        // here.
        mTerpopulerMangaAdapter = new TerpopulerMangaAdapter(getActivity(), dataPopulerManga);
        mListRandomManga.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        mListRandomManga.addItemDecoration(new EdgeDecorator(15));
        mListRandomManga.setAdapter(mTerpopulerMangaAdapter);

        // Starts empty; it gains the stored favorites only when onEvent finds a saved
        // MANGA_FAVORITE string.
        dataFav = new ArrayList<>();

        return view;
    }

    /**
     * Matches by title alone and returns true at the first favorite whose title equals data's; an
     * empty list gives false.
     */
    public boolean containFavorite(List<Manga> favorite, Manga data) {
        for (Manga favo : favorite) {
            if (favo.getJudul().equals(data.getJudul())) {
                return true;
            }
        }
        return false;
    }

    private void initView(View view) {
        mCoverMangaDetail = view.findViewById(R.id.cover_manga_detail);
        mJudulDetailManga = view.findViewById(R.id.judul_detail_manga);
        mAuthorDetailManga = view.findViewById(R.id.author_detail_manga);
        mStatusDetailManga = view.findViewById(R.id.status_detail_manga);
        mTotalChapterDetail = view.findViewById(R.id.total_chapter_detail);
        mFavoritDeatilManga = view.findViewById(R.id.favorit_deatil_manga);
        mListGenreDetail = view.findViewById(R.id.list_genre_detail);
        mProgressbar = view.findViewById(R.id.progressbar);
        mPageDetail = view.findViewById(R.id.page_detail);

        mFavoritDeatilManga.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (data != null) {
                    if (isFavorite) {
                        isFavorite = false;
                        if (Constant.isNightMode) {
                            mFavoritDeatilManga.setColorFilter(getActivity().getResources().getColor(R.color.colorPrimaryDarkDay));
                        } else {
                            mFavoritDeatilManga.setColorFilter(Color.LTGRAY);
                        }
                        // Removes only the first entry with the same title; the break stops the
                        // for-each loop right after remove, which would otherwise throw
                        // ConcurrentModificationException on the next step.
                        for (Manga fav : dataFav) {
                            if (fav.getJudul().equals(data.getJudul())) {
                                dataFav.remove(fav);
                                break;
                            }
                        }
                        // The whole list is rewritten as one JSON string, and apply() saves it in
                        // the background without waiting.
                        dbEdit.putString(Constant.MANGA_FAVORITE, gson.toJson(dataFav));
                        dbEdit.apply();
                        Toast.makeText(getActivity(), "Berhasil Hapus", Toast.LENGTH_SHORT).show();
                    } else {
                        isFavorite = true;
                        if (Constant.isNightMode) {
                            mFavoritDeatilManga.setColorFilter(getActivity().getResources().getColor(R.color.colorAccentNight));
                        } else {
                            mFavoritDeatilManga.setColorFilter(getActivity().getResources().getColor(R.color.colorAccentDay));
                        }
                        // Only the title, cover and URL are stored, so saved favorites carry no
                        // chapters, genres or other detail fields.
                        Manga manga = new Manga();
                        manga.setJudul(data.getJudul());
                        manga.setCover(data.getCover());
                        manga.setUrl(data.getUrl());
                        dataFav.add(manga);
                        dbEdit.putString(Constant.MANGA_FAVORITE, gson.toJson(dataFav));
                        dbEdit.apply();
                        Toast.makeText(getActivity(), "Berhasil Favorite", Toast.LENGTH_SHORT).show();
                    }

                    // FavoriteFragment.data is static; when it exists its contents are replaced
                    // with dataFav and its adapter is notified, so the favorites screen matches
                    // without reloading.
                    if (FavoriteFragment.data != null) {
                        FavoriteFragment.data.clear();
                        FavoriteFragment.data.addAll(dataFav);
                        FavoriteFragment.mFavoriteAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getActivity(), "Data belum siap", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        mDeskripsiManga = view.findViewById(R.id.deskripsi_manga);
        mTahunManga = view.findViewById(R.id.tahun_manga);
        mSerialisasiManga = view.findViewById(R.id.serialisasi_manga);
        mAliasManga = view.findViewById(R.id.alias_manga);
        mNilaiManga = view.findViewById(R.id.nilai_manga);

        mListRandomManga = view.findViewById(R.id.list_random_manga);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering here makes EventBus deliver the stored sticky MangaEvent right away, on the
        // main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause stops events from arriving while the fragment is
        // paused.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(MangaEvent e) {
        data = e.getMessage();
        // Glide is tied to the activity, so the cover request follows the activity's lifecycle.
        Glide.with(getActivity()).load(data.getCover()).into(mCoverMangaDetail);
        mJudulDetailManga.setText(data.getJudul());
        mAuthorDetailManga.setText(data.getAuthor());
        mTahunManga.setText(data.getYear());
        mStatusDetailManga.setText(data.getStatus());
        // The count comes from the chapters list size; a manga with 12 chapters shows "12
        // Chapter".
        mTotalChapterDetail.setText(data.getChapters().size() + " Chapter");
        // Each optional field falls back to "N/a" when null, so a view never keeps text from the
        // previous manga.
        if (data.getSerialization() != null) {
            mSerialisasiManga.setText(data.getSerialization());
        } else {
            mSerialisasiManga.setText("N/a");
        }
        if (data.getScore() != null) {
            mNilaiManga.setText(data.getScore());
        } else {
            mNilaiManga.setText("N/a");
        }
        if (data.getAlternative() != null) {
            mAliasManga.setText(data.getAlternative());
        } else {
            mAliasManga.setText("N/a");
        }

        if (data.getDeskripsi() != null) {
            mDeskripsiManga.setText(data.getDeskripsi());
        } else {
            mDeskripsiManga.setText("N/a");
        }
        // The sticky event is delivered again on every resume, so start from empty lists
        dataGenre.clear();
        dataGenre.addAll(data.getGenres());
        mGenreAdapter.notifyDataSetChanged();

        // The page stays hidden behind the progress bar until the first event fills it.
        mPageDetail.setVisibility(View.VISIBLE);
        mProgressbar.setVisibility(View.GONE);

        // Favorite state is reloaded from preferences on every delivery, so dataFav matches what
        // is stored before any toggle edits it, and a title not stored shows as not favorite.
        isFavorite = false;
        mFavoritDeatilManga.clearColorFilter();
        if (dbSharedPref.getString(Constant.MANGA_FAVORITE, null)!=null) {
            String sJmlhFav = dbSharedPref.getString(Constant.MANGA_FAVORITE, null);
            // The stored string is a JSON array of Manga; dataFav is cleared before the refill so
            // that repeated deliveries don't add duplicates.
            Manga[] mangas = gson.fromJson(sJmlhFav, Manga[].class);
            dataFav.clear();
            for (Manga manga : mangas) {
                dataFav.add(manga);
            }
            // The same title rule as containFavorite decides the state; the first match turns on
            // the accent tint for the current mode and ends the search.
            for (Manga fav : dataFav) {
                if (fav.getJudul().equals(data.getJudul())) {
                    isFavorite = true;
                    if (Constant.isNightMode) {
                        mFavoritDeatilManga.setColorFilter(getActivity().getResources().getColor(R.color.colorAccentNight));
                    } else {
                        mFavoritDeatilManga.setColorFilter(getActivity().getResources().getColor(R.color.colorAccentDay));
                    }
                    break;
                }
            }
        }
    }
}
