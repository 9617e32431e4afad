/*
 * Lists a manga's chapters in a RecyclerView, marks each row as bookmarked, read or new, and turns
 * a row tap into an EventBus reading event. For an online chapter, the slug is sent to the
 * WordPress posts endpoint through DetailMangaActivity.klien. The src attribute values are pulled
 * out of the rendered HTML with a regex and posted in a ReadListOnline event with the tapped
 * chapter; a downloaded chapter becomes file Uris in a ReadListOffline event. Bookmarks are read
 * from the "bookmarks" JSON in the "db_pref" preferences when the adapter is built, edited in
 * memory on each icon tap and written back whole. Binding and tapping read
 * ChapterFragment.mangaDetail, dataReaded and mProgressbar, so those must be set first.
 */
package id.caltelin.mangatime.Adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import id.caltelin.mangatime.Activities.DetailMangaActivity;
import id.caltelin.mangatime.Fragments.ChapterFragment;
import id.caltelin.mangatime.Models.Bookmark;
import id.caltelin.mangatime.Models.Chapter;
import id.caltelin.mangatime.Models.Post.Content;
import id.caltelin.mangatime.Models.Recent;
import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;
import id.caltelin.mangatime.Tools.ReadListOffline;
import id.caltelin.mangatime.Tools.ReadListOnline;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class AdapterChapter extends RecyclerView.Adapter<AdapterChapter.holder> {

    Context konteks;
    /**
     * Static, so each new AdapterChapter replaces the chapter list that every instance and every
     * holder reads; click handlers look rows up here by adapter position.
     */
    static List<Chapter> data;
    /**
     * Adapter position of the last tapped row, set before the online or offline branch runs, so it
     * is set even when the online request later fails.
     */
    public static int   indexChoosed;
    private static SharedPreferences dbSharedPref;
    /**
     * Editor of the "db_pref" file; each bookmark toggle puts the full list and commits it
     * synchronously.
     */
    private final SharedPreferences.Editor dbEdit;
    /**
     * HTML escaping is off, so characters such as < and & stay literal in the stored bookmark JSON
     * rather than being written as unicode escapes.
     */
    private static Gson gson;
    /**
     * In-memory copy of every saved bookmark, across all manga; this whole list is what gets
     * serialised back on each toggle.
     */
    private List<Bookmark> bookmarks;

    public AdapterChapter(Context konteks, List<Chapter> data) {
        this.konteks = konteks;
        this.data = data;
        dbSharedPref = konteks.getSharedPreferences("db_pref", Context.MODE_PRIVATE);
        dbEdit = dbSharedPref.edit();

        gson    = new GsonBuilder().disableHtmlEscaping().create();
        bookmarks   = new ArrayList<>();
        // With no saved key the list stays empty; otherwise each Bookmark in the stored JSON array
        // is copied in, in stored order.
        String json_chapter = dbSharedPref.getString("bookmarks", null);
        if(json_chapter != null){
            Bookmark[] bk = gson.fromJson(json_chapter, Bookmark[].class);
            for(Bookmark book : bk){
                bookmarks.add(book);
            }
        }
    }

    @NonNull
    @Override
    public holder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View v = new View(konteks);
        // The layout is picked from Constant.isNightMode when a holder is created, so holders
        // already built keep the layout they were given.
        if(Constant.isNightMode){
            v = LayoutInflater.from(konteks).inflate(R.layout.item_chapter_night, viewGroup, false);
        }else {
            v = LayoutInflater.from(konteks).inflate(R.layout.item_chapter, viewGroup, false);
        }
        return new holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull holder holder, final int position) {
        holder.mChapterText.setText(data.get(position).getJudul());
        // Downloaded chapters get no bookmark toggle; visibility is set both ways because recycled
        // holders keep the state of their previous row.
        if(data.get(position).isOffline()){
            holder.mBookmarkChap.setVisibility(View.GONE);
        }else {
            holder.mBookmarkChap.setVisibility(View.VISIBLE);
        }

        // A row counts as bookmarked when a saved bookmark has the current manga's title and this
        // chapter's title, as isBookmarked checks.
        if(isBookmarked(bookmarks, data.get(position))){
            holder.mBookmarkChap.setImageResource(R.drawable.ic_bookmark_black_24dp);
        }else{
            holder.mBookmarkChap.setImageResource(R.drawable.ic_bookmark_border_black_24dp);
        }

        // Chapters whose title appears in ChapterFragment.dataReaded are drawn at half opacity to
        // mark them as read.
        if(containObjectChapter(ChapterFragment.dataReaded, data.get(position))){
            holder.mChapterText.setAlpha(0.5f);
        }else {
            holder.mChapterText.setAlpha(1.0f);
        }

        // pos holds 0 to jumlahUpdate minus 1, so the top rows get the new-chapter marker: with
        // jumlahUpdate "3", rows 0, 1 and 2 show it.
        if(holder.pos.contains(position)){
            holder.mNewChapter.setVisibility(View.VISIBLE);
        }else {
            holder.mNewChapter.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class holder extends RecyclerView.ViewHolder{

        TextView mChapterText;
        ImageView mBookmarkChap;
        View    mNewChapter;
        /**
         * Positions that show the new-chapter marker, filled once per holder in its constructor
         * from DetailMangaActivity.jumlahUpdate.
         */
        List<Integer> pos = new ArrayList<>();

        public holder(View v){
            super(v);
            mChapterText    = v.findViewById(R.id.chapter_text);
            mNewChapter     = v.findViewById(R.id.new_chapter);
            mBookmarkChap   = v.findViewById(R.id.bookmark_chap);
            mBookmarkChap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles the tapped chapter: a matching bookmark is removed, otherwise a new
                    // Bookmark is built from the current manga's title, the chapter and the manga
                    // itself.
                    if(isBookmarked(bookmarks, data.get(getAdapterPosition()))){
                        DeleteBookmarked(bookmarks, data.get(getAdapterPosition()));
                    }else{

                        Bookmark bookmark = new Bookmark(ChapterFragment.mangaDetail.getJudul(), data.get(getAdapterPosition()), ChapterFragment.mangaDetail);
                        bookmarks.add(bookmark);
                    }
                    // The whole list is serialised and committed, then every row is rebound so all
                    // bookmark icons match the saved state.
                    dbEdit.putString("bookmarks", gson.toJson(bookmarks));
                    dbEdit.commit();
                    notifyDataSetChanged();

                }
            });

            if(DetailMangaActivity.jumlahUpdate != null){
                // jumlahUpdate must hold a decimal integer; anything else makes parseInt throw
                // NumberFormatException while the holder is being built.
                int jml =Integer.parseInt(DetailMangaActivity.jumlahUpdate);
                for(int i=0;i<jml;i++){
                    pos.add(i);
                }
            }
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Positions are read at click time, so the chapter used is the one bound to
                    // this holder when it is tapped.
                    indexChoosed    = getAdapterPosition();
                    if (!data.get(getAdapterPosition()).isOffline()) { // ONLINE
                        // The chapter tapped, kept for the answer whatever the row shows by then.
                        final Chapter chosen = data.get(getAdapterPosition());
                        // The shared progress bar shows while the request runs and is hidden again
                        // on failure, on success and on a JSON error.
                        ChapterFragment.mProgressbar.setVisibility(View.VISIBLE);
                        // The slug is the last path segment of the chapter URL, which is what the
                        // posts endpoint filters on.
                        String slug     = getLastBitFromUrl(data.get(getAdapterPosition()).getUrl());

                        DetailMangaActivity.klien.get("https://mangaindo.net/wp-json/wp/v2/posts?slug=" + slug, new TextHttpResponseHandler() {
                            @Override
                            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                                try {
                                    // Any exception from the toast is swallowed, so the progress
                                    // bar below is still hidden.
                                    Toast.makeText(konteks, throwable.getMessage(), Toast.LENGTH_SHORT).show();
                                }catch (Exception e){

                                }

                                ChapterFragment.mProgressbar.setVisibility(View.GONE);

                            }

                            @Override
                            public void onSuccess(int i, Header[] headers, String s) {
                                ArrayList<String> chapters  = new ArrayList<>();
                                try {
                                    Log.d("unik", s);
                                    JSONArray json  = new JSONArray(s);
                                    // Only the first post in the answer is used; an empty array
                                    // makes getJSONObject(0) throw JSONException, which is caught
                                    // below, and no event is posted.
                                    JSONObject object   = json.getJSONObject(0);
                                    JSONObject content  = object.getJSONObject("content");
                                    // The content object is mapped through Gson and its rendered
                                    // HTML parsed by Jsoup, so html() below is Jsoup's normalised
                                    // copy of that markup.
                                    Document html   = Jsoup.parse(gson.fromJson(content.toString(), Content.class).getRendered());
                                    // html.html() re-serialises "&" as "&amp;", and removing
                                    // "amp;" restores it. For example, "p.jpg?w=1&amp;h=2" becomes
                                    // "p.jpg?w=1&h=2". Every "amp;" in a URL is removed.
                                    for(String srcAttribute : getElement(html.html(), "src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>")){
                                        chapters.add(srcAttribute.replace("amp;", ""));
                                    }

                                    Log.d("unik", gson.toJson(chapters));

                                    // The event carries the page URLs in document order, together
                                    // with the chapter captured at tap time.
                                    EventBus.getDefault().post(new ReadListOnline(chapters, chosen));

                                    ChapterFragment.mProgressbar.setVisibility(View.GONE);


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    ChapterFragment.mProgressbar.setVisibility(View.GONE);

                                }
                            }
                        });
                    }else { //OFFLINE

                        // Each stored path becomes a file Uri, kept in stored order, and the event
                        // is posted at once with no network step and no progress bar.
                        List<Uri> uris  = new ArrayList<>();
                        for (String url : data.get(getAdapterPosition()).getDataOfline()) {
                            uris.add(Uri.fromFile(new File(url)));
                        }

                        EventBus.getDefault().post(new ReadListOffline(uris, data.get(getAdapterPosition())));
                    }
                }
            });
        }

    }

    public static String getLastBitFromUrl(final String url){
        return url.replaceFirst(".*/([^/?]+).*", "$1");
    }

    /**
     * Collects capture group 1 of every match, in order of appearance, so the regex must have at
     * least one group; the local list shadows the static data field.
     */
    public ArrayList<String>  getElement(String line, String regex) {

        ArrayList<String> data  = new ArrayList<>();
        String src = line;
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(src);
        while (m.find()) {
            data.add(m.group(1));
        }

        return data;
    }

    /**
     * True when a Recent with the same manga title and the same chapter title is in the list; the
     * first match ends the search.
     */
    public boolean containObject(List<Recent> data, Recent s) {
        for (Recent object : data) {
            if (object.getJudul().equals(s.getJudul()) && object.getChapter().getJudul().equals(s.getChapter().getJudul())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The manga title compared is always ChapterFragment.mangaDetail's, so only bookmarks of the
     * manga being viewed can match. If two manga share a chapter title, only the current manga's
     * bookmark counts.
     */
    public boolean isBookmarked(List<Bookmark> bookmarks, Chapter chapter){
        boolean isBookmarked  = false;
        for(Bookmark object : bookmarks){
            if(object.getJudul().equals(ChapterFragment.mangaDetail.getJudul()) && object.getChapter().getJudul().equals(chapter.getJudul())){
                isBookmarked = true;
                break;
            }
        }

        return isBookmarked;
    }


    /**
     * The first match is removed from the bookmarks field, whatever list was passed in. The break
     * right after remove stops the for-each from going on over a list it has just changed, which
     * risks ConcurrentModificationException when both are the same list.
     */
    public void DeleteBookmarked(List<Bookmark> bookmarks, Chapter chapter){
        for(Bookmark object : bookmarks){
            if(object.getJudul().equals(ChapterFragment.mangaDetail.getJudul()) && object.getChapter().getJudul().equals(chapter.getJudul())){
                this.bookmarks.remove(object);
                break;
            }
        }
    }

    /**
     * Matches on chapter title only and searches a copy, so removing the match from newData never
     * touches the caller's list; an empty list gives false.
     */
    public boolean containObjectChapter(List<Chapter> data, Chapter s) {
        boolean isBookmarked  = false;
        ArrayList<Chapter> newData  = new ArrayList<>();
        newData.addAll(data);

        for (Chapter object : newData) {
            if (object.getJudul().equals(s.getJudul())) {
                newData.remove(object);
                isBookmarked    = true;
                break;
            }
        }
        return isBookmarked;
    }

}
