/*
 * Shows the favorite manga, kept as one JSON array under Constant.MANGA_FAVORITE in the "db_pref"
 * preferences, and lets entries be removed. initView reads and parses that array into data before
 * onCreateView gives data to the adapter. deleteFavorite and the FavoriteListEvent handler both
 * change that same list in place, and a delete writes the whole list back. data and the adapter
 * are public static, so deleteFavorite depends on a view having been created first.
 */
package id.caltelin.mangatime.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import id.caltelin.mangatime.Adapters.FavoriteAdapter;
import id.caltelin.mangatime.Adapters.SemuaMangaAdapter;
import id.caltelin.mangatime.Models.Manga;
import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;
import id.caltelin.mangatime.Tools.FavoriteListEvent;
import id.caltelin.mangatime.Tools.Tools;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FavoriteFragment extends Fragment {
    private View view;
    private RecyclerView mSemuaManga;
    public static FavoriteAdapter mFavoriteAdapter;
    private static LinearLayout mOverlayNoData;
    private LinearLayoutManager linMan;
    private SharedPreferences dbSharedPref;

    private SharedPreferences.Editor dbEdit;
    public static List<Manga> data;
    private ProgressBar mProgressbar;
    private SemuaMangaAdapter mSemuaMangaAdapter;

    public FavoriteFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = new View(getActivity());
        if (Constant.isNightMode){
            view = inflater.inflate(R.layout.bottom_view_night, container, false);
        }else {view = inflater.inflate(R.layout.bottom_view, container, false);}
        // initView assigns a new list that it fills, and that list is the one the adapter below
        // receives.
        data = new ArrayList<Manga>();
        initView(view);
        mFavoriteAdapter = new FavoriteAdapter(getActivity(),data);
        mSemuaManga.setLayoutManager(linMan = new LinearLayoutManager(getActivity()));
        // With reverse layout the last favorite in data is drawn at the top, where scrolling to
        // data.size()-1 starts the view.
        linMan.setReverseLayout(true);
        linMan.scrollToPosition(data.size()-1);
        mSemuaManga.addItemDecoration(new Tools.EqualSpaceItemDecoration(2));
        mSemuaManga.setAdapter(mFavoriteAdapter);
        mSemuaManga.setVisibility(View.VISIBLE);
        mProgressbar.setVisibility(View.GONE);
        return view;
    }
    private void initView(View view) {
        mSemuaManga = view.findViewById(R.id.semua_manga);
        mProgressbar = view.findViewById(R.id.progressbar);
        // Preferences are read inside initView, so data is already filled when onCreateView builds
        // the adapter.
        dbSharedPref = getActivity().getSharedPreferences("db_pref", Context.MODE_PRIVATE);
        dbEdit = dbSharedPref.edit();

        Gson gson = new GsonBuilder()
                .disableHtmlEscaping()
                .create();
        data =new ArrayList<>();
        if (dbSharedPref.getString(Constant.MANGA_FAVORITE,null)!=null){
            Manga[] favoriteManga;
            // The stored string is read twice, once for the null check and once to parse; an array
            // of two Manga objects gives two entries.
            favoriteManga = gson.fromJson(dbSharedPref.getString(Constant.MANGA_FAVORITE,null),Manga[].class);
            for (Manga manga : favoriteManga){
                data.add(manga);
            }
        }

        mOverlayNoData = view.findViewById(R.id.overlay_no_data);

    }

    public static void deleteFavorite(Context context, Manga manga){
        // The position is taken before removal so the adapter removes the right row; with no match
        // under Manga.equals it is -1.
        int a = data.indexOf(manga);
        data.remove(manga);
        mFavoriteAdapter.notifyItemRemoved(a);
        SharedPreferences dbPref = context.getSharedPreferences("db_pref",Context.MODE_PRIVATE);
        SharedPreferences.Editor dbEdit = dbPref.edit();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        // The whole remaining list is written back, so the stored array matches data after this
        // call.
        dbEdit.putString(Constant.MANGA_FAVORITE,gson.toJson(data));
        dbEdit.apply();
        // Only the empty case is handled here; the FavoriteListEvent handler also hides the
        // overlay.
        if (data.size()==0)mOverlayNoData.setVisibility(View.VISIBLE);;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so FavoriteListEvent posts made while paused do not reach
        // this fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }
    @Subscribe
    public void onEvent(FavoriteListEvent event) {
        List<Manga> message = event.getMessage();
        // The incoming list replaces the contents of data in place, keeping the same list object
        // the adapter holds.
        data.clear();
        data.addAll(message);
        mFavoriteAdapter.notifyDataSetChanged();
        if (data.size() == 0){
            mOverlayNoData.setVisibility(View.VISIBLE);
        }else{ mOverlayNoData.setVisibility(View.GONE);}
    }
}
