/*
 * Shows the reading history, kept as a JSON array of Recent entries in the "db_pref" preferences,
 * and opens chapters from it. onCreateView loads the stored array into the static data list, which
 * a reverse-ordered RecyclerView shows. deleteRecent and the RecentEvent handler change that list
 * and the empty overlay, and the static fields let deleteRecent run without an instance. While
 * resumed, the fragment is registered on the default EventBus. ReadListOffline and ReadListOnline
 * events then open either a horizontal image viewer in place, which writes the page reached back
 * to history on dismiss, or a separate vertical reader activity.
 */
package id.caltelin.mangatime.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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
import android.widget.TextView;

import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.stfalcon.frescoimageviewer.ImageViewer;

import id.caltelin.mangatime.Activities.ComicViewActivity;
import id.caltelin.mangatime.Activities.ComicViewActivityOffline;
import id.caltelin.mangatime.Adapters.AdapterChapter;
import id.caltelin.mangatime.Adapters.RecentAdapter;
import id.caltelin.mangatime.Models.Manga;
import id.caltelin.mangatime.Models.Recent;
import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;
import id.caltelin.mangatime.Tools.ReadListOffline;
import id.caltelin.mangatime.Tools.ReadListOfflineVert;
import id.caltelin.mangatime.Tools.ReadListOnline;
import id.caltelin.mangatime.Tools.RecentEvent;
import id.caltelin.mangatime.Tools.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RecentFragment extends Fragment {
    private View view;
    private SharedPreferences dbSharedPref;
    private SharedPreferences.Editor dbEdit;
    private Gson gson;
    /**
     * Static so deleteRecent can show it; it points at the overlay of the view created most
     * recently.
     */
    public static LinearLayout mOverlayNoData;
    private ProgressBar mProgressbar;
    private RecyclerView mSemuaManga;
    /**
     * The list and adapter are static and shared with deleteRecent; each onCreateView replaces
     * both with a fresh list read from preferences and a new adapter over it.
     */
    private static RecentAdapter mRecentAdpter;
    public static ArrayList<Recent> data;
    private LinearLayoutManager linMan;
    private ImageViewer.Builder viewer;
    /**
     * The last page index reported by the open horizontal viewer, in viewer order, which is
     * reversed when Constant.isKidal. The dismiss listener reads it to save the page.
     */
    private int indexpos = 0;
    /**
     * Reset to an empty Manga on each onCreateView. Its title is dereferenced with equals in the
     * read handlers and copied with the cover into history entries, so it must hold a title before
     * a read event arrives.
     */
    public static Manga mangaDetail;
    /**
     * The viewer currently shown; the overlay's back button dismisses through it.
     */
    private ImageViewer vieerBuilder;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // This is the same preferences file that deleteRecent opens by name, so both read and
        // write the one history key.
        dbSharedPref = getActivity().getSharedPreferences("db_pref", Context.MODE_PRIVATE);
        dbEdit = dbSharedPref.edit();

        // With HTML escaping off, characters such as < and & in titles and URLs are stored as they
        // are in the JSON.
        gson = new GsonBuilder()
                .disableHtmlEscaping()
                .create();

        mangaDetail = new Manga();
        view = new View(getActivity());
        if (Constant.isNightMode) {
            view = inflater.inflate(R.layout.bottom_view_night, container, false);
        } else {
            view = inflater.inflate(R.layout.bottom_view, container, false);
        }
        // initView needs dbSharedPref and gson from above, and it fills data before the adapter is
        // built on it.
        initView(view);
        mRecentAdpter = new RecentAdapter(getActivity(), data);

        mSemuaManga.setLayoutManager(linMan = new LinearLayoutManager(getActivity()));
        // A reverse layout plus a scroll to the last index puts the newest entry, the one appended
        // last, at the top. For example, with 5 entries the view scrolls to index 4, which is
        // drawn first.
        linMan.setReverseLayout(true);
        linMan.scrollToPosition(data.size() - 1);
        mSemuaManga.addItemDecoration(new Tools.EqualSpaceItemDecoration(2));
        mSemuaManga.setAdapter(mRecentAdpter);
        mSemuaManga.setVisibility(View.VISIBLE);
        mProgressbar.setVisibility(View.GONE);
        return view;
    }

    private void initView(View view) {
        mSemuaManga = view.findViewById(R.id.semua_manga);
        mProgressbar = view.findViewById(R.id.progressbar);
        data = new ArrayList<>();
        // Without a stored key the list stays empty. Otherwise the JSON array is parsed and copied
        // entry by entry, in stored order.
        if (dbSharedPref.getString(Constant.MANGA_RECENT, null) != null) {
            String s = dbSharedPref.getString(Constant.MANGA_RECENT, null);
            Recent[] q = gson.fromJson(s, Recent[].class);
            for (Recent st : q) {
                data.add(st);
            }
        }
        mOverlayNoData = view.findViewById(R.id.overlay_no_data);
    }

    /**
     * Removes the entry, tells the adapter the index it had, then rewrites the whole stored array
     * from the list that remains. The index is taken before removal because notifyItemRemoved
     * needs the old position. This relies on onCreateView having set the static list and adapter.
     * Only the empty case changes the overlay.
     */
    public static void deleteRecent(final Context context, Recent objek) {
        int q = data.indexOf(objek);
        data.remove(objek);
        mRecentAdpter.notifyItemRemoved(q);

        SharedPreferences dbr = context.getSharedPreferences("db_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = dbr.edit();

        Gson gs = new GsonBuilder()
                .disableHtmlEscaping()
                .create();

        ed.putString(Constant.MANGA_RECENT, gs.toJson(data));
        ed.apply();

        if (data.size() == 0) {
            mOverlayNoData.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts only from onResume to onPause, so read and history events posted
        // while the fragment is paused do not reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onEvent(RecentEvent r) {
        List<Recent> dat = r.getMessage();
        data.clear();
        data.addAll(dat);
        mRecentAdpter.notifyDataSetChanged();
        if (data.size() == 0) {
            mOverlayNoData.setVisibility(View.VISIBLE);
        } else {
            mOverlayNoData.setVisibility(View.GONE);
        }
    }

    /**
     * True when any entry has the same manga title and chapter title; d itself is never modified.
     */
    public boolean containObjectChapter(List<Recent> d, Recent chapter) {
        // Scanning a copy keeps the removal below from touching d. The method returns right after
        // that removal, so the copy's iterator is never advanced again.
        ArrayList<Recent> smt = new ArrayList<>();
        smt.addAll(d);

        for (Recent ck : smt) {
            // Matches on manga title and chapter title only; the offline flag and saved page are
            // not compared.
            if (ck.getJudul().equals(chapter.getJudul()) && ck.getChapter().getJudul().equals(chapter.getChapter().getJudul())) {
                smt.remove(ck);
                return true;
            }
        }
        return false;
    }

    @Subscribe
    public void onEvent(final ReadListOffline event) {
        final List<Uri> dat = event.getMessage();

        // The "orientation" preference picks the reader. "Horizontal" opens the paged image viewer
        // here; any other value, or "Vertikal" when the preference is unset, starts the vertical
        // reader activity.
        if (dbSharedPref.getString("orientation", "Vertikal").equals("Horizontal")) {
            final View ke = LayoutInflater.from(getActivity()).inflate(R.layout.comic_view_overlay, null);
            final TextView indexViewer = ke.findViewById(R.id.index_viewer);
            final TextView namaChapter = ke.findViewById(R.id.nama_chapter);
            final View backViewer = ke.findViewById(R.id.back_viewer);
            final View prevViewer = ke.findViewById(R.id.prev_viewer);
            final View nextViewer = ke.findViewById(R.id.next_viewer);

            // Moving between chapters is not offered from history, so the previous and next
            // controls are hidden.
            prevViewer.setVisibility(View.GONE);
            nextViewer.setVisibility(View.GONE);

            backViewer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    vieerBuilder.onDismiss();
                }
            });

            GenericDraweeHierarchyBuilder hierarchyBuilder = GenericDraweeHierarchyBuilder.newInstance(getActivity().getResources())
                    .setFailureImage(getActivity().getResources().getDrawable(R.drawable.not_found))
                    .setProgressBarImage(new ProgressBarDrawable());
            // With Constant.isKidal the page list is reversed in place, so viewer index i maps to
            // chapter page dat.size() - 1 - i. Every page saved or restored below converts through
            // this mapping.
            if (Constant.isKidal)
                Collections.reverse(dat);
            viewer = new ImageViewer.Builder<>(getActivity(), dat);
            // Pages render progressively and are requested resized to 1800 by 1800 pixels.
            viewer.setCustomImageRequestBuilder(ImageViewer.createImageRequestBuilder().setProgressiveRenderingEnabled(true).setResizeOptions(new ResizeOptions(1800, 1800)));

            namaChapter.setText(event.getChapter().getJudul());
            // Resume from the saved page of this chapter, if any
            for (Recent rec :
                    data) {
                // A non-matching entry sets the start to the chapter's first page, and a later
                // match overrides it before the break. With an empty history no start position is
                // set here at all.
                if (mangaDetail.getJudul().equals(rec.getJudul())) {
                    // With isKidal and 20 pages, a saved lastpage of 3 starts the viewer at index
                    // 20 - 1 - 3 = 16, which is page 3 after the reversal.
                    if (rec.getChapter().getJudul().equals(event.getChapter().getJudul())) {
                        if (Constant.isKidal)
                            viewer.setStartPosition(dat.size() - 1 - rec.getLastpage());
                        else
                            viewer.setStartPosition(rec.getLastpage());
                        break;
                    } else {
                        viewer.setStartPosition(Constant.isKidal ? dat.size() - 1 : 0);
                    }
                } else {
                    viewer.setStartPosition(Constant.isKidal ? dat.size() - 1 : 0);
                }
            }

            viewer.allowSwipeToDismiss(Constant.isSwipe);
            viewer.setImageChangeListener(new ImageViewer.OnImageChangeListener() {


                @Override
                public void onImageChange(int index) {
                    // The index is kept in viewer order while the counter shows the chapter page
                    // number. For example, with isKidal and 20 pages, index 16 shows 20 - 1 - 16 +
                    // 1 = 4/20.
                    indexpos = index;
                    if (Constant.isKidal) {
                        indexViewer.setText((dat.size() - 1 - index + 1) + "/" + dat.size());
                    } else {
                        indexViewer.setText((index + 1) + "/" + dat.size());
                    }
                }
            });
            viewer.setOverlayView(ke);
            viewer.setCustomDraweeHierarchyBuilder(hierarchyBuilder);
            viewer.setOnDismissListener(new ImageViewer.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Nothing is written unless history saving is on. With page saving off, a new
                    // entry keeps Recent's default lastpage and an existing entry keeps its page.
                    if (Constant.isSaveHistory) {
                        Recent temp = new Recent();
                        temp.setOffline(true);
                        if (Constant.isSavePage) {
                            // Converts the viewer index back to the chapter page, the inverse of
                            // the start-position mapping above.
                            if (Constant.isKidal)
                                temp.setLastpage(dat.size() - 1 - indexpos);
                            else
                                temp.setLastpage(indexpos);
                        }
                        temp.setJudul(mangaDetail.getJudul());
                        temp.setCover(mangaDetail.getCover());
                        temp.setChapter(event.getChapter());

                        // A chapter not yet in history is appended, and the reversed layout shows
                        // appended entries at the top. Otherwise only entries matching both manga
                        // and chapter title get their page updated.
                        if (!containObjectChapter(data, temp)) {
                            data.add(temp);
                        } else {
                            for (Recent re : data) {
                                if (re.getChapter().getJudul().equals(temp.getChapter().getJudul()) && re.getJudul().equals(temp.getJudul())) {
                                    if (Constant.isSavePage)
                                        if (Constant.isKidal)
                                            re.setLastpage(dat.size() - 1 - indexpos);
                                        else
                                            re.setLastpage(indexpos);
                                }
                            }
                        }
                        // The whole list is rewritten under the one key, and apply commits the
                        // edit asynchronously.
                        dbEdit.putString(Constant.MANGA_RECENT, gson.toJson(data));
                        dbEdit.apply();
                    }
                }
            });
            vieerBuilder = viewer.show();
        } else {
            // The vertical reader gets plain file paths taken from the Uris, wrapped with the
            // chapter in a ReadListOfflineVert and sent as JSON.
            List<String> uris = new ArrayList<>();
            for (Uri imgs :
                    event.getMessage()) {
                uris.add(imgs.getPath());
            }

            ReadListOfflineVert data1 = new ReadListOfflineVert(uris, event.getChapter());

            Intent in = new Intent(getActivity(), ComicViewActivityOffline.class);
            in.putExtra("comic", gson.toJson(data1));
            in.putExtra("detailmanga", gson.toJson(mangaDetail));
            // AdapterChapter.indexChoosed goes along as the chapter index; request code 8989 is
            // the same one the online handler uses.
            in.putExtra("indexchap", AdapterChapter.indexChoosed);
            startActivityForResult(in, 8989);
        }

    }

    @Subscribe
    public void onEvent(final ReadListOnline event) {
        // Works like the offline handler but with URL strings instead of Uris. Saved entries are
        // marked not offline, no custom image request or resize is set, and the vertical branch
        // sends the whole event as JSON.
        final List<String> dat = event.getMessage();
        if (dbSharedPref.getString("orientation", "Vertikal").equals("Horizontal")) {
            final View ke = LayoutInflater.from(getActivity()).inflate(R.layout.comic_view_overlay, null);
            final TextView indexViewer = ke.findViewById(R.id.index_viewer);
            final View backViewer = ke.findViewById(R.id.back_viewer);
            final View prevViewer = ke.findViewById(R.id.prev_viewer);
            final View nextViewer = ke.findViewById(R.id.next_viewer);

            prevViewer.setVisibility(View.GONE);
            nextViewer.setVisibility(View.GONE);

            backViewer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    vieerBuilder.onDismiss();
                }
            });
            TextView namaChapter = ke.findViewById(R.id.nama_chapter);

            namaChapter.setText(event.getChapter().getJudul());

            GenericDraweeHierarchyBuilder hierarchyBuilder = GenericDraweeHierarchyBuilder.newInstance(getActivity().getResources())
                    .setFailureImage(getActivity().getResources().getDrawable(R.drawable.not_found))
                    .setProgressBarImage(new ProgressBarDrawable());
            if (Constant.isKidal)
                Collections.reverse(dat);
            viewer = new ImageViewer.Builder<>(getActivity(), dat);
            // Resume from the saved page of this chapter, if any
            for (Recent rec :
                    data) {
                if (mangaDetail.getJudul().equals(rec.getJudul())) {
                    if (rec.getChapter().getJudul().equals(event.getChapter().getJudul())) {
                        if (Constant.isKidal)
                            viewer.setStartPosition(dat.size() - 1 - rec.getLastpage());
                        else
                            viewer.setStartPosition(rec.getLastpage());
                        break;
                    } else {
                        viewer.setStartPosition(Constant.isKidal ? dat.size() - 1 : 0);
                    }
                } else {
                    viewer.setStartPosition(Constant.isKidal ? dat.size() - 1 : 0);
                }
            }

            viewer.allowSwipeToDismiss(Constant.isSwipe);
            viewer.setImageChangeListener(new ImageViewer.OnImageChangeListener() {


                @Override
                public void onImageChange(int index) {
                    indexpos = index;
                    if (Constant.isKidal) {
                        indexViewer.setText((dat.size() - 1 - index + 1) + "/" + dat.size());
                    } else {
                        indexViewer.setText((index + 1) + "/" + dat.size());
                    }
                }
            });
            viewer.setOverlayView(ke);
            viewer.setCustomDraweeHierarchyBuilder(hierarchyBuilder);
            viewer.setOnDismissListener(new ImageViewer.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (Constant.isSaveHistory) {
                        Recent temp = new Recent();
                        temp.setOffline(false);
                        if (Constant.isSavePage) {
                            if (Constant.isKidal)
                                temp.setLastpage(dat.size() - 1 - indexpos);
                            else
                                temp.setLastpage(indexpos);
                        }
                        temp.setJudul(mangaDetail.getJudul());
                        temp.setCover(mangaDetail.getCover());
                        temp.setChapter(event.getChapter());

                        // The lookup ignores the offline flag, so reading online a chapter first
                        // saved offline only updates the page of the existing entry, which stays
                        // marked offline.
                        if (!containObjectChapter(data, temp)) {
                            data.add(temp);
                        } else {
                            for (Recent re : data) {
                                if (re.getChapter().getJudul().equals(temp.getChapter().getJudul()) && re.getJudul().equals(temp.getJudul())) {
                                    if (Constant.isSavePage)
                                        if (Constant.isKidal)
                                            re.setLastpage(dat.size() - 1 - indexpos);
                                        else
                                            re.setLastpage(indexpos);
                                }
                            }
                        }
                        dbEdit.putString(Constant.MANGA_RECENT, gson.toJson(data));
                        dbEdit.apply();
                    }
                }
            });
            vieerBuilder = viewer.show();
        } else {
            Intent in = new Intent(getActivity(), ComicViewActivity.class);
            in.putExtra("comic", gson.toJson(event));
            in.putExtra("detailmanga", gson.toJson(mangaDetail));
            startActivityForResult(in, 8989);
        }
    }
}
