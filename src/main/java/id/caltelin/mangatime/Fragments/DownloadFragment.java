/*
 * Lists the downloaded manga saved in the "db_pref" SharedPreferences and deletes a download's
 * files and records. onCreateView reads a JSON array of titles stored under
 * Constant.LIST_DOWNLOAD, then loads each title's Manga JSON, which is stored under the title
 * itself, and shows them in a reversed RecyclerView. The static deleteDonwload and the MangaList
 * event handler both change the same static data list the adapter displays, so both depend on
 * onCreateView having already set the static views, adapter and Gson. Events reach this fragment
 * only between onResume and onPause.
 */
package id.caltelin.mangatime.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import id.caltelin.mangatime.Adapters.DownloadMangaAdapter;
import id.caltelin.mangatime.Models.Chapter;
import id.caltelin.mangatime.Models.Manga;
import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;
import id.caltelin.mangatime.Tools.MangaList;
import id.caltelin.mangatime.Tools.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DownloadFragment extends Fragment {
    private View view;
    private RecyclerView mSemuaManga;
    /**
     * These are static so deleteDonwload can reach the adapter, views, preferences and Gson
     * without an instance; each onCreateView replaces them.
     */
    private static DownloadMangaAdapter mDowloadAdapter;
    private static LinearLayout mOverlayNoData;
    private LinearLayoutManager linMan;
    private static SharedPreferences dbSharedPref;
    private static Gson gson;

    private SharedPreferences.Editor dbEdit;
    static List<Manga> data;
    private static ProgressBar mProgressbar;
    private static ArrayList<String> listDownload;

    public DownloadFragment() {
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = new View(getActivity());
        if (Constant.isNightMode){
            view = inflater.inflate(R.layout.bottom_view_night, container, false);
        }else {view = inflater.inflate(R.layout.bottom_view, container, false);}
        initView(view);
        // The list starts empty each time the view is built and is filled from preferences below.
        data = new ArrayList<Manga>();


        gson = new GsonBuilder().disableHtmlEscaping().create();
        dbSharedPref = getActivity().getSharedPreferences("db_pref", Context.MODE_PRIVATE);
        dbEdit = dbSharedPref.edit();
        String listDownloadJson = dbSharedPref.getString(Constant.LIST_DOWNLOAD, null);
        listDownload = new ArrayList<>();
        if (listDownloadJson != null){
            // The stored value is a JSON array of titles, for example ["A","B"], which gives two
            // entries.
            for (String judul : gson.fromJson(listDownloadJson,String[].class)){
                listDownload.add(judul);
            }
            for (String judul : listDownload){
                String mangaJson = dbSharedPref.getString(judul,null);
                // A title with no Manga entry of its own is skipped, so data can be shorter than
                // listDownload.
                if (mangaJson != null){
                    Manga manga = gson.fromJson(mangaJson,Manga.class);
                    data.add(manga);
                }
            }
        }
        mDowloadAdapter = new DownloadMangaAdapter(getActivity(),data);
        mSemuaManga.setLayoutManager(linMan = new LinearLayoutManager(getActivity()));
        // With reverse layout the last element of data is drawn at the top, and scrolling to
        // data.size()-1 starts the view on it.
        linMan.setReverseLayout(true);
        linMan.scrollToPosition(data.size()-1);
        mSemuaManga.addItemDecoration(new Tools.EqualSpaceItemDecoration(2));
        mSemuaManga.setAdapter(mDowloadAdapter);
        mSemuaManga.setVisibility(View.VISIBLE);
        mProgressbar.setVisibility(View.GONE);
        return view;
    }
    public static void deleteDonwload(Context context, Manga manga){
        mProgressbar.setVisibility(View.VISIBLE);
        // Page files are deleted before their folders because File.delete removes a directory only
        // when it is empty.
        for (Chapter mChapter : manga.getChapters()){
            for (String path : mChapter.getDataOfline()){
                File deleted = new File(path);
                deleted.delete();
            }
            // Each chapter's folder is <external storage>/.Mangatime/<manga title>/<chapter
            // title>/, and the manga folder is its parent.
            File deletedChapter = new File(Environment.getExternalStorageDirectory()+ File.separator+".Mangatime"+File.separator+manga.getJudul()+File.separator+mChapter.getJudul()+File.separator);
            deletedChapter.delete();
        }
        File deletedManga = new File(Environment.getExternalStorageDirectory()+ File.separator+".Mangatime"+File.separator+manga.getJudul()+File.separator);
        // This is false when the folder still holds files; the stored records below are removed
        // either way.
        boolean deleted = deletedManga.delete();
        Log.d("hapus",""+deleted);
        // The index is taken from data before removal so the adapter gets the old position. The
        // title list is read again, since downloads made after this screen was built are in it.
        int a = data.indexOf(manga);
        listDownload = new ArrayList<>(Arrays.asList(gson.fromJson(dbSharedPref.getString(Constant.LIST_DOWNLOAD, "[]"), String[].class)));
        listDownload.remove(manga.getJudul());
        // indexOf and remove both go by Manga.equals, so a is -1 when no element of data matches.
        data.remove(manga);
        SharedPreferences dbPref = context.getSharedPreferences("db_pref",Context.MODE_PRIVATE);
        SharedPreferences.Editor dbEdit = dbPref.edit();
        // The title's own entry and the shortened title list are written in a single apply, so
        // both change together.
        dbEdit.remove(manga.getJudul());
        dbEdit.putString(Constant.LIST_DOWNLOAD, gson.toJson(listDownload));
        dbEdit.apply();
        mDowloadAdapter.notifyItemRemoved(a);

        mProgressbar.setVisibility(View.GONE);
        // Only the empty case is handled here; the MangaList handler is what hides the overlay
        // again.
        if (data.size()==0){
            mOverlayNoData.setVisibility(View.VISIBLE);
        }
    }
    private void initView(View view) {
        mSemuaManga = view.findViewById(R.id.semua_manga);
        mProgressbar = view.findViewById(R.id.progressbar);
        mOverlayNoData = view.findViewById(R.id.overlay_no_data);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so MangaList events posted while the fragment is paused
        // do not reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }
    @Subscribe
    public void onEvent(MangaList event) {
        List<Manga> message = event.getMessage();
        // The incoming list replaces the contents of data in place, keeping the same list object
        // the adapter holds.
        data.clear();
        data.addAll(message);
        mDowloadAdapter.notifyDataSetChanged();
        if (data.size() == 0){
            mOverlayNoData.setVisibility(View.VISIBLE);
        }else{ mOverlayNoData.setVisibility(View.GONE);}
    }
}
