/*
 * Shows the chapter list for one manga and opens chapters in a reader, either online or from local
 * files. A sticky MangaEvent fills and sorts the list, and getReaded loads the reading history
 * from SharedPreferences into the static recents and dataReaded lists. Opening a chapter posts a
 * ReadListOnline event (after fetching the post by slug and pulling image sources from its HTML)
 * or a ReadListOffline event (after turning file paths into Uris). The handlers for those events
 * either start a reader activity, whose return reloads the history, or show a horizontal
 * ImageViewer whose overlay buttons and dismiss callback save history. The fragment listens on
 * EventBus only between onResume and onPause.
 */
package id.caltelin.mangatime.Fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.TextHttpResponseHandler;
import com.stfalcon.frescoimageviewer.ImageViewer;

import cz.msebera.android.httpclient.Header;

import id.caltelin.mangatime.Activities.ComicViewActivity;
import id.caltelin.mangatime.Activities.ComicViewActivityOffline;
import id.caltelin.mangatime.Activities.DetailMangaActivity;
import id.caltelin.mangatime.Adapters.AdapterChapter;
import id.caltelin.mangatime.Models.Chapter;
import id.caltelin.mangatime.Models.Manga;
import id.caltelin.mangatime.Models.Post.Content;
import id.caltelin.mangatime.Models.Recent;
import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;
import id.caltelin.mangatime.Tools.MangaEvent;
import id.caltelin.mangatime.Tools.ReadListOffline;
import id.caltelin.mangatime.Tools.ReadListOfflineVert;
import id.caltelin.mangatime.Tools.ReadListOnline;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Subscribers here are delivered only while the fragment is registered in onResume, apart from the
 * sticky MangaEvent, which arrives when registration happens.
 */
public class ChapterFragment extends Fragment {

    /**
     * Set on each MangaEvent before getReaded runs. Its title and cover fill every history entry,
     * and it is sent as JSON to both reader activities.
     */
    public static Manga mangaDetail;
    private View view;
    private RecyclerView mListChapters;
    private AdapterChapter mChapterAdapter;
    /**
     * The same list object is held by mChapterAdapter, so changes here only show after
     * notifyDataSetChanged. It is sorted by descending chapter number, so a lower index is a later
     * chapter.
     */
    private ArrayList<Chapter> data;
    private ImageViewer.Builder viewer;
    private Gson gson;
    /**
     * The viewer that is on screen. The back button and both getNextManga methods call onDismiss
     * on it, so they rely on a viewer having been shown first.
     */
    private ImageViewer vieerBuilder;
    /**
     * Last page position reported by the image change listener, in viewer order. That order is
     * reversed when Constant.isKidal is set, so the dismiss handlers convert it back before
     * storing it.
     */
    private int indexpos;
    private SharedPreferences dbSharedPref;
    private SharedPreferences.Editor dbEdit;
    /**
     * History for every manga, not just this one. Each save writes the whole list back under
     * Constant.MANGA_RECENT as JSON.
     */
    private static ArrayList<Recent> recents;
    /**
     * Chapters of mangaDetail that already have a history entry. containObjectChapter checks it to
     * decide between appending a new Recent and updating an existing one.
     */
    public static List<Chapter> dataReaded;

    public static View mProgressbar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // This placeholder is always replaced by one of the two inflated layouts below.
        View view = new View(getActivity());

        if (Constant.isNightMode)
            view = inflater.inflate(R.layout.chapters_fragment_night, container, false);
        else
            view = inflater.inflate(R.layout.chapters_fragment, container, false);

        // Must run before the adapter setup below, which uses mListChapters.
        initView(view);

        dbSharedPref = getActivity().getSharedPreferences("db_pref", Context.MODE_PRIVATE);
        dbEdit = dbSharedPref.edit();

        // HTML escaping is turned off so characters such as & and < in titles and URLs are stored
        // and passed in intents as they are.
        gson = new GsonBuilder()
                .disableHtmlEscaping()
                .create();

        data = new ArrayList<>();
        // These static lists are recreated on every view creation, which drops any history held by
        // an earlier instance until getReaded reloads it.
        recents = new ArrayList<>();
        dataReaded = new ArrayList<>();
        mChapterAdapter = new AdapterChapter(getActivity(), data);
        mListChapters.setLayoutManager(new LinearLayoutManager(getActivity()));
        mListChapters.setAdapter(mChapterAdapter);


        return view;
    }

    public static String getLastBitFromUrl(final String url) {
        return url.replaceFirst(".*/([^/?]+).*", "$1");
    }

    /*
     * Collects the first capture group of every match of regex in text
     */
    public ArrayList<String> getElement(String text, String regex) {
        ArrayList<String> links = new ArrayList<String>();

        // group(1) needs the regex to have a capture group, or it throws. Empty text gives an
        // empty list.
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find())
            links.add(m.group(1));

        return links;
    }

    /**
     * Closes the current viewer and posts the next chapter's file Uris. onEvent(ReadListOffline)
     * below receives it and builds a fresh viewer or starts the vertical reader.
     */
    public void getNextMangaOffline(Chapter chapter) {

        vieerBuilder.onDismiss();
        List<Uri> imgs = new ArrayList<>();
        for (String letter : chapter.getDataOfline())
            imgs.add(Uri.fromFile(new File(letter)));

        EventBus.getDefault().post(new ReadListOffline(imgs, chapter));
    }

    public void getNextMangaOnline(Chapter chapter) {
        vieerBuilder.onDismiss();

        mProgressbar.setVisibility(View.VISIBLE);
        String url = getLastBitFromUrl(chapter.getUrl());
        // DetailMangaActivity.klien is a shared HTTP client, so this timeout setting also applies
        // to its other requests.
        DetailMangaActivity.klien.setTimeout(0);
        // Asks the WordPress REST posts endpoint for posts whose slug is the last URL segment of
        // the chapter. The reply is a JSON array of posts.
        DetailMangaActivity.klien.get("https://mangaindo.net/wp-json/wp/v2/posts?slug=" + url,
                new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                        // getActivity() can be null if the fragment was detached before the reply
                        // arrived. The empty catch keeps the Toast call from breaking the
                        // callback, so the progress bar is still hidden.
                        try {
                            Toast.makeText(getActivity(), throwable.getMessage(), Toast.LENGTH_SHORT)
                                    .show();
                        } catch (Exception e) {
                        }
                        mProgressbar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSuccess(int i, Header[] headers, String s) {


                        ArrayList<String> imagesUrl = new ArrayList<>();
                        try {
                            Log.d("unik", s);
                            JSONArray data = new JSONArray(s);
                            // An empty array means no post has that slug. This throws
                            // JSONException, and the catch hides the progress bar and says so.
                            JSONObject obj = data.getJSONObject(0);
                            JSONObject ObjContent = obj.getJSONObject("content");

                            // Only the "rendered" HTML of the post content is used.
                            Content content = gson.fromJson(ObjContent.toString(), Content.class);
                            Document doc = Jsoup.parse(content.getRendered());
                            // doc.html() re-serializes attributes with "&" written as "&amp;", so
                            // the next loop strips "amp;". Example: "p.jpg?w=1&amp;h=2" becomes
                            // "p.jpg?w=1&h=2". Every "amp;" in the URL is removed, not only the
                            // one after "&".
                            ArrayList<String> l = getElement(doc.html(), "src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
                            for (String src : l)
                                imagesUrl.add(src.replace("amp;", ""));
                            Log.d("unik", gson.toJson(imagesUrl));
                            // onEvent(ReadListOnline) takes the image URLs from here, in page
                            // order as they appear in the HTML.
                            EventBus.getDefault().post(new ReadListOnline(imagesUrl, chapter));
                            mProgressbar.setVisibility(View.GONE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mProgressbar.setVisibility(View.GONE);
                            try {
                                Toast.makeText(getActivity(), "Tidak tersedia", Toast.LENGTH_LONG).show();
                            } catch (Exception ignored) {
                            }
                        }

                    }
                });
    }

    /**
     * Rebuilds recents from the stored JSON and fills dataReaded with the entries whose manga
     * title matches mangaDetail. If nothing is stored, both lists keep their current contents. The
     * progress bar is shown and hidden within this one synchronous call.
     */
    public void getReaded() {
        mProgressbar.setVisibility(View.VISIBLE);

        if (dbSharedPref.getString(Constant.MANGA_RECENT, null) != null) {
            recents.clear();
            dataReaded.clear();
            String json = dbSharedPref.getString(Constant.MANGA_RECENT, null);
            Recent[] datas = gson.fromJson(json, Recent[].class);
            for (Recent mrecent : datas) {
                recents.add(mrecent);

                // With an empty chapter list, recents is still filled but dataReaded stays empty
                // and mangaDetail is never read. onEvent(MangaEvent) fills data and sets
                // mangaDetail before calling this method.
                if (data.size() > 0) {

                    if (mrecent.getJudul().equals(mangaDetail.getJudul())) {
                        dataReaded.add(mrecent.getChapter());
                    }
                }
            }
        }

        mProgressbar.setVisibility(View.GONE);
    }

    private void initView(View view) {
        mListChapters = view.findViewById(R.id.list_chapters);
        mProgressbar = view.findViewById(R.id.progressbar);
    }

    /**
     * Matches only by chapter title, so a chapter with the same title in another manga would
     * count. In this class the list passed in is dataReaded, which holds only the current manga's
     * chapters. The removal happens on a copy and is followed straight away by return, so neither
     * the caller's list nor the loop is disturbed.
     */
    public boolean containObjectChapter(List<Chapter> list, Chapter obj) {
        ArrayList<Chapter> _newList = new ArrayList<>();
        _newList.addAll(list);

        for (Chapter cp : _newList) {
            if (cp.getJudul().equals(obj.getJudul())) {
                _newList.remove(cp);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering again without unregistering makes EventBus throw. Pairing this call with
        // onPause keeps a single registration.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * Keeps only digits and the dots between digits, then parses. Example: "Chapter 12.5" and
     * "Ch. 12.5" give 12.5. An empty title, or one with no digits, gives 0.
     */
    public float extractNumber(final String str) {

        // The three alternatives remove any character other than a digit or a dot, a dot with no
        // digit before it, and a dot with no digit after it. The lookarounds test the original
        // text. Example: "Vol 2 Ch 12" leaves "212", so it parses as 212.
        String filtered = str.length() > 0 ? str.replaceAll("[^\\d.]|(?<!\\d)\\.|\\.(?!\\d)", "") : "";

        float result = 0f;

        if (!filtered.isEmpty()) {
            result = Float.parseFloat(filtered);
        }

        return result;

    }

    /**
     * Runs on the main thread because it updates views. It is sticky, so a MangaEvent posted
     * before this fragment registered is still delivered on the first onResume.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(MangaEvent event) {
        Manga clickedManga = event.getMessage();
        // Appends to any chapters already in the list. Removing the sticky event at the end stops
        // it from coming again on a later onResume and adding the chapters twice.
        data.addAll(clickedManga.getChapters());

        // Arguments are compared in reverse order, so the highest number comes first. Example: "Ch
        // 1", "Ch 10", "Ch 2" sort to 10, 2, 1. The sort is stable, so titles with equal numbers
        // keep their incoming order.
        Collections.sort(data, new Comparator<Chapter>() {
            @Override
            public int compare(Chapter chapter, Chapter t1) {
                float _t1 = extractNumber(t1.getJudul());
               float _chapter = extractNumber(chapter.getJudul());

                Log.d("sort",_t1+"");
                Log.d("sort",_chapter+"");
                return Float.compare(_t1,_chapter);
            }
        });
        mChapterAdapter.notifyDataSetChanged();
        mListChapters.setVisibility(View.VISIBLE);
        mProgressbar.setVisibility(View.GONE);

        // Must be set before getReaded, which compares history titles with it.
        mangaDetail = clickedManga;
        getReaded();
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Subscribe
    public void onEvent(final ReadListOffline event) {

        // Plain path strings for the vertical reader. They are taken before the possible reverse
        // below, because images is the event's own list and reversing it changes the event.
        List<String> ofline = new ArrayList<>();

        for (Uri path : event.getMessage())
            ofline.add(path.getPath());
        final List<Uri> images = event.getMessage();

        // An empty list only shows a message. The reader still opens with no pages.
        if (images.size() == 0)
            Toast.makeText(getActivity(), "Tidak tersedia", Toast.LENGTH_LONG).show();

        // Any stored orientation other than "Horizontal", including none, opens the reader
        // activity. Request code 8989 makes onActivityResult reload the history on return.
        if (!dbSharedPref.getString("orientation", "Vertikal").equals("Horizontal")) {
            ReadListOfflineVert data = new ReadListOfflineVert(ofline, event.getChapter());
            Intent intent = new Intent(getActivity(), ComicViewActivityOffline.class);
            intent.putExtra("comic", gson.toJson(data));
            intent.putExtra("detailmanga", gson.toJson(mangaDetail));
            intent.putExtra("indexchap", AdapterChapter.indexChoosed);
            startActivityForResult(intent,8989);

            return;
        }

        View viewer_overlay = LayoutInflater.from(getActivity()).inflate(R.layout.comic_view_overlay, null);
        final TextView indexText = viewer_overlay.findViewById(R.id.index_viewer);
        TextView namaChapter = viewer_overlay.findViewById(R.id.nama_chapter);
        View next = viewer_overlay.findViewById(R.id.next_viewer);
        View prev = viewer_overlay.findViewById(R.id.prev_viewer);
        View back = viewer_overlay.findViewById(R.id.back_viewer);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vieerBuilder.onDismiss();
            }
        });

        // indexOf finds the event's chapter with Chapter.equals. Because data is in descending
        // order, "next" goes to index - 1, the later chapter, and it is hidden on index 0.
        if (data.indexOf(event.getChapter()) > 0) {
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Before moving on, records the current chapter with page 0. An entry not yet
                    // in dataReaded is appended, and an existing entry for the same manga and
                    // chapter titles gets its page reset.
                    if (Constant.isSaveHistory) {
                        Recent recent = new Recent();
                        recent.setOffline(true);

                        if (Constant.isSavePage)
                            recent.setLastpage(0);

                        recent.setJudul(mangaDetail.getJudul());
                        recent.setCover(mangaDetail.getCover());
                        recent.setChapter(event.getChapter());
                        if (!containObjectChapter(dataReaded, event.getChapter()))
                            recents.add(recent);
                        else
                            for (Recent mrecent : recents) {
                                if (mrecent.getChapter().getJudul().equals(recent.getChapter().getJudul()) &&
                                        mrecent.getJudul().equals(recent.getJudul())) {
                                    if (Constant.isSavePage)
                                        mrecent.setLastpage(0);
                                }
                            }

                        // apply writes asynchronously. The in-memory recents list is the copy that
                        // later reads in this fragment use.
                        dbEdit.putString(Constant.MANGA_RECENT, gson.toJson(recents));
                        dbEdit.apply();
                        // Added even when already present, so dataReaded can hold duplicates.
                        // containObjectChapter only needs one match.
                        dataReaded.add(recent.getChapter());
                        mChapterAdapter.notifyDataSetChanged();
                    }

                    // The posted event comes back into this same handler, which builds the viewer
                    // for the neighbouring chapter.
                    getNextMangaOffline(data.get(data.indexOf(event.getChapter()) - 1));
                }
            });
        } else if (data.indexOf(event.getChapter()) == 0) {
            next.setOnClickListener(null);
            next.setVisibility(View.GONE);
        }
        // "prev" goes to index + 1, the earlier chapter, and it is hidden on the last index.
        if (data.indexOf(event.getChapter()) < data.size() - 1) {
            prev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Constant.isSaveHistory) {
                        Recent recent = new Recent();
                        recent.setOffline(true);

                        if (Constant.isSavePage)
                            recent.setLastpage(0);

                        recent.setJudul(mangaDetail.getJudul());
                        recent.setCover(mangaDetail.getCover());
                        recent.setChapter(event.getChapter());
                        if (!containObjectChapter(dataReaded, event.getChapter()))
                            recents.add(recent);
                        else
                            for (Recent mrecent : recents) {
                                if (mrecent.getChapter().getJudul().equals(recent.getChapter().getJudul()) &&
                                        mrecent.getJudul().equals(recent.getJudul())) {
                                    if (Constant.isSavePage)
                                        mrecent.setLastpage(0);
                                }
                            }

                        dbEdit.putString(Constant.MANGA_RECENT, gson.toJson(recents));
                        dbEdit.apply();
                        dataReaded.add(recent.getChapter());
                        mChapterAdapter.notifyDataSetChanged();
                    }

                    getNextMangaOffline(data.get(data.indexOf(event.getChapter()) + 1));
                }
            });
        } else if (data.indexOf(event.getChapter()) == data.size() - 1) {
            prev.setOnClickListener(null);
            prev.setVisibility(View.GONE);
        }

        GenericDraweeHierarchyBuilder hierarchy = GenericDraweeHierarchyBuilder.newInstance(getActivity().getResources())
                .setFailureImage(getActivity().getResources().getDrawable(R.drawable.not_found))
                .setProgressBarImage(new ProgressBarDrawable());

        // Reverses the page order in place for a mirrored reading direction. Start position, page
        // label and saved page below all convert between the two orders.
        if (Constant.isKidal)
            Collections.reverse(images);

        viewer = new ImageViewer.Builder<>(getActivity(), images);

        // Each image is decoded at no more than 1800 by 1800, and progressive rendering shows
        // partial images while they load.
        viewer.setCustomImageRequestBuilder(ImageViewer.createImageRequestBuilder()
                .setProgressiveRenderingEnabled(true)
                .setResizeOptions(new ResizeOptions(1800, 1800)));

        namaChapter.setText(event.getChapter().getJudul());
        // Stored lastpage uses unreversed page numbers, so it is mirrored for isKidal. Example: 20
        // pages and lastpage 3 give start position 16. If recents is empty, a reversed chapter
        // still starts at its first page.
        if (Constant.isKidal)
            viewer.setStartPosition(images.size() - 1);
        // Entries that do not match reset the start to the first page in reading order, and the
        // first entry matching both manga and chapter titles sets the saved page and stops the
        // loop.
        for (Recent mRecent : recents) {
            if (mangaDetail.getJudul().equals(mRecent.getJudul())
                    && mRecent.getChapter().getJudul().equals(event.getChapter().getJudul())) {

                if (Constant.isKidal) {
                    viewer.setStartPosition((images.size() - 1) - (mRecent.getLastpage()));

                } else {
                    viewer.setStartPosition(mRecent.getLastpage());
                }
                // resume from the saved page of this chapter
                break;
            } else {
                if (Constant.isKidal)
                    viewer.setStartPosition(images.size() - 1);

                else
                    viewer.setStartPosition(0);
            }
        }

        // In reversed order the label shows size - i. Example: 20 pages at viewer position 19 show
        // "1/20".
        viewer.setImageChangeListener(new ImageViewer.OnImageChangeListener() {
            @Override
            public void onImageChange(int i) {
                indexpos = i;
                if (Constant.isKidal)
                    indexText.setText(images.size() - 1 - i + 1 + "/" + images.size());

                else
                    indexText.setText(i + 1 + "/" + images.size());
            }
        });
        // Whether a swipe closes the viewer follows the Constant.isSwipe setting.
        viewer.allowSwipeToDismiss(Constant.isSwipe);
        viewer.setOverlayView(viewer_overlay);
        viewer.setCustomDraweeHierarchyBuilder(hierarchy);
        // Runs when the viewer closes, and also when the back button or a chapter switch calls
        // onDismiss directly.
        viewer.setOnDismissListener(new ImageViewer.OnDismissListener() {
            @Override
            public void onDismiss() {

                // The rate prompt appears at most once. "rated" is stored as soon as the dialog is
                // shown, whether or not the button is tapped.
                if (!dbSharedPref.getBoolean("rated", false)) {
                    View dialogRateView = LayoutInflater.from(getActivity())
                            .inflate(R.layout.dialog_rate, null);

                    View tombol_Rate = dialogRateView.findViewById(R.id.tombol_rate);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setView(dialogRateView);

                    final AlertDialog alertCreate = builder.create();
                    alertCreate.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    alertCreate.show();

                    tombol_Rate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the store listing for this app's own package name.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName() + "&hl=in")));
                            alertCreate.dismiss();
                        }
                    });
                    dbEdit.putBoolean("rated", true);
                    dbEdit.apply();
                }

                if (Constant.isSaveHistory) {
                    Recent recent = new Recent();
                    recent.setOffline(true);

                    // Stores the page in unreversed order. Example: 20 pages, reversed, and viewer
                    // position 19 store lastpage 0, the first page.
                    if (Constant.isSavePage) {
                        if (Constant.isKidal) {
                            recent.setLastpage((images.size() - 1) - indexpos);
                        } else {
                            recent.setLastpage(indexpos);
                        }
                    }

                    recent.setJudul(mangaDetail.getJudul());
                    recent.setCover(mangaDetail.getCover());
                    recent.setChapter(event.getChapter());
                    // Same add-or-update rule as the navigation buttons, but here the page is the
                    // one reached, not 0.
                    if (!containObjectChapter(dataReaded, event.getChapter()))
                        recents.add(recent);
                    else
                        for (Recent mrecent : recents) {
                            if (mrecent.getChapter().getJudul().equals(recent.getChapter().getJudul()) &&
                                    mrecent.getJudul().equals(recent.getJudul())) {
                                if (Constant.isSavePage) {

                                    if (Constant.isKidal) {
                                        mrecent.setLastpage((images.size() - 1) - indexpos);
                                    } else {
                                        mrecent.setLastpage(indexpos);
                                    }
                                }
                            }
                        }

                    dbEdit.putString(Constant.MANGA_RECENT, gson.toJson(recents));
                    dbEdit.apply();
                    dataReaded.add(recent.getChapter());
                    mChapterAdapter.notifyDataSetChanged();
                }
            }
        });
        // show returns the on-screen viewer, which the back button and the next or previous
        // handlers use.
        vieerBuilder = viewer.show();
    }

    @Subscribe
    public void onEvent(final ReadListOnline event) {

        // The same list as the event's, so the reverse below also changes the event's list.
        final List<String> images = event.getMessage();

        if (images.size() == 0)
            Toast.makeText(getActivity(), "Tidak tersedia", Toast.LENGTH_LONG).show();

        // Unlike the offline path, the reader activity gets the whole event plus the full sorted
        // chapter list as JSON.
        if (!dbSharedPref.getString("orientation", "Vertikal").equals("Horizontal")) {
            Intent intent = new Intent(getActivity(), ComicViewActivity.class);
            intent.putExtra("comic", gson.toJson(event));
            intent.putExtra("allchap", gson.toJson(data));
            intent.putExtra("detailmanga", gson.toJson(mangaDetail));
            intent.putExtra("indexchap", AdapterChapter.indexChoosed);
            startActivityForResult(intent,8989);

            return;
        }

        View viewer_overlay = LayoutInflater.from(getActivity()).inflate(R.layout.comic_view_overlay, null);
        final TextView indexText = viewer_overlay.findViewById(R.id.index_viewer);
        View next = viewer_overlay.findViewById(R.id.next_viewer);
        View prev = viewer_overlay.findViewById(R.id.prev_viewer);
        View back = viewer_overlay.findViewById(R.id.back_viewer);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vieerBuilder.onDismiss();
            }
        });

        TextView namaChapter = viewer_overlay.findViewById(R.id.nama_chapter);
        namaChapter.setText(event.getChapter().getJudul());
        // Logs the index used by the next and previous buttons. A result of -1 means equals found
        // no match in data.
        Log.d("idx",data.indexOf(event.getChapter())+"");
        if (data.indexOf(event.getChapter()) > 0) {
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Constant.isSaveHistory) {
                        Recent recent = new Recent();
                        recent.setOffline(false);
                        // In this online handler a new entry always gets page 0, but an existing
                        // entry is reset to 0 only when isSavePage is set.
                        recent.setLastpage(0);
                        recent.setJudul(mangaDetail.getJudul());
                        recent.setCover(mangaDetail.getCover());
                        recent.setChapter(event.getChapter());
                        if (!containObjectChapter(dataReaded, event.getChapter()))
                            recents.add(recent);
                        else
                            for (Recent mrecent : recents) {
                                if (mrecent.getChapter().getJudul().equals(recent.getChapter().getJudul()) &&
                                        mrecent.getJudul().equals(recent.getJudul())) {
                                    if (Constant.isSavePage)
                                        mrecent.setLastpage(0);
                                }
                            }

                        dbEdit.putString(Constant.MANGA_RECENT, gson.toJson(recents));
                        dbEdit.apply();
                        dataReaded.add(recent.getChapter());
                        mChapterAdapter.notifyDataSetChanged();
                    }

                    // Fetches the later chapter. Its reply posts a new ReadListOnline event that
                    // comes back into this handler.
                    getNextMangaOnline(data.get(data.indexOf(event.getChapter()) - 1));
                }
            });
        } else if (data.indexOf(event.getChapter()) == 0) {
            next.setOnClickListener(null);
            next.setVisibility(View.GONE);
        }
        if (data.indexOf(event.getChapter()) < data.size() - 1) {
            prev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Constant.isSaveHistory) {
                        Recent recent = new Recent();
                        recent.setOffline(false);
                        recent.setLastpage(0);
                        recent.setJudul(mangaDetail.getJudul());
                        recent.setCover(mangaDetail.getCover());
                        recent.setChapter(event.getChapter());
                        if (!containObjectChapter(dataReaded, event.getChapter()))
                            recents.add(recent);
                        else
                            for (Recent mrecent : recents) {
                                if (mrecent.getChapter().getJudul().equals(recent.getChapter().getJudul()) &&
                                        mrecent.getJudul().equals(recent.getJudul())) {
                                    // Unlike the next button, this reset does not check
                                    // isSavePage.
                                    mrecent.setLastpage(0);
                                }
                            }

                        dbEdit.putString(Constant.MANGA_RECENT, gson.toJson(recents));
                        dbEdit.apply();
                        dataReaded.add(recent.getChapter());
                        mChapterAdapter.notifyDataSetChanged();
                    }

                    getNextMangaOnline(data.get(data.indexOf(event.getChapter()) + 1));
                }
            });
        } else if (data.indexOf(event.getChapter()) == data.size() - 1) {
            prev.setOnClickListener(null);
            prev.setVisibility(View.GONE);
        }

        GenericDraweeHierarchyBuilder hierarchy = GenericDraweeHierarchyBuilder.newInstance(getActivity().getResources())
                .setFailureImage(getActivity().getResources().getDrawable(R.drawable.not_found))
                .setProgressBarImage(new ProgressBarDrawable());

        if (Constant.isKidal)
            Collections.reverse(images);

        viewer = new ImageViewer.Builder<>(getActivity(), images);

        // Same start-position rule as the offline viewer. A saved lastpage is mirrored for
        // reversed pages, and with no match the start is the first page in reading order.
        if (Constant.isKidal)
            viewer.setStartPosition(images.size() - 1);
        for (Recent mRecent : recents) {
            if (mangaDetail.getJudul().equals(mRecent.getJudul())
                    && mRecent.getChapter().getJudul().equals(event.getChapter().getJudul())) {

                if (Constant.isKidal) {
                    viewer.setStartPosition((images.size() - 1) - (mRecent.getLastpage()));
                } else {
                    viewer.setStartPosition(mRecent.getLastpage());
                }
                // resume from the saved page of this chapter
                break;
            } else {
                if (Constant.isKidal)
                    viewer.setStartPosition(images.size() - 1);

                else
                    viewer.setStartPosition(0);
            }
        }

        viewer.allowSwipeToDismiss(Constant.isSwipe);

        viewer.setImageChangeListener(new ImageViewer.OnImageChangeListener() {
            @Override
            public void onImageChange(int i) {
                indexpos = i;
                if (Constant.isKidal)
                    indexText.setText(images.size() - 1 - i + 1 + "/" + images.size());

                else
                    indexText.setText(i + 1 + "/" + images.size());
            }
        });
        viewer.setOverlayView(viewer_overlay);
        viewer.setCustomDraweeHierarchyBuilder(hierarchy);
        viewer.setOnDismissListener(new ImageViewer.OnDismissListener() {
            @Override
            public void onDismiss() {

                if (!dbSharedPref.getBoolean("rated", false)) {
                    View dialogRateView = LayoutInflater.from(getActivity())
                            .inflate(R.layout.dialog_rate, null);

                    View tombol_Rate = dialogRateView.findViewById(R.id.tombol_rate);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setView(dialogRateView);

                    final AlertDialog alertCreate = builder.create();
                    alertCreate.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    alertCreate.show();

                    tombol_Rate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName() + "&hl=in")));
                            alertCreate.dismiss();
                        }
                    });
                    dbEdit.putBoolean("rated", true);
                    dbEdit.apply();
                }

                // Saves history with offline set to false, so stored entries record which reader
                // opened them.
                if (Constant.isSaveHistory) {
                    Recent recent = new Recent();
                    recent.setOffline(false);

                    if (Constant.isSavePage) {
                        if (Constant.isKidal) {
                            recent.setLastpage((images.size() - 1) - indexpos);
                        } else {
                            recent.setLastpage(indexpos);
                        }
                    }

                    recent.setJudul(mangaDetail.getJudul());
                    recent.setCover(mangaDetail.getCover());
                    recent.setChapter(event.getChapter());
                    if (!containObjectChapter(dataReaded, event.getChapter()))
                        recents.add(recent);
                    else
                        for (Recent mrecent : recents) {
                            if (mrecent.getChapter().getJudul().equals(recent.getChapter().getJudul()) &&
                                    mrecent.getJudul().equals(recent.getJudul())) {
                                if (Constant.isSavePage) {

                                    if (Constant.isKidal) {
                                        mrecent.setLastpage((images.size() - 1) - indexpos);
                                    } else {
                                        mrecent.setLastpage(indexpos);
                                    }
                                }
                            }
                        }

                    dbEdit.putString(Constant.MANGA_RECENT, gson.toJson(recents));
                    dbEdit.apply();
                    dataReaded.add(recent.getChapter());
                    // Refreshes the list so its read marks take in the chapter just recorded.
                    mChapterAdapter.notifyDataSetChanged();
                }
            }
        });
        vieerBuilder = viewer.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            // Both reader activities are started with 8989. On return the history is reloaded
            // whatever the resultCode, so read marks reflect what the activity saved.
            case 8989:
                getReaded();
                mChapterAdapter.notifyDataSetChanged();
                break;
        }
    }
}
