/*
 * Lists saved bookmarks and lets the user read or delete one. The list is stored as JSON under
 * "bookmarks" in the private "db_pref" preferences. Reading takes the slug, which is the last path
 * segment of the chapter URL, and queries the site's WordPress posts endpoint with it. It then
 * parses the rendered post HTML with Jsoup, pulls every quoted src value, and posts a
 * ReadListOnline event on the default EventBus for whoever is subscribed. A row tap and the
 * popup's "baca" item run the same request, while "hapus" confirms, removes the row and rewrites
 * the stored list. The static indexChoosed carries the tapped position from the click to the
 * asynchronous response.
 */
package id.caltelin.mangatime.Adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import id.caltelin.mangatime.Models.Bookmark;
import id.caltelin.mangatime.Models.Post.Content;
import id.caltelin.mangatime.Models.Recent;
import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;
import id.caltelin.mangatime.Tools.ReadListOnline;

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

public class AdapterBookmark extends RecyclerView.Adapter<AdapterBookmark.holder> {
    Context konteks;
    List<Bookmark> data;

    /**
     * The preferences and their editor are opened once per adapter. The delete path writes through
     * the editor, replacing the whole "bookmarks" value each time.
     */
    private final SharedPreferences dbSharedPref;
    private final SharedPreferences.Editor dbEdit;
    private final Gson gson;
    /**
     * One client is shared by every row's read request.
     */
    private final AsyncHttpClient klien;

    /**
     * Static, so it is shared by every adapter instance. It is written on each read tap and read
     * back inside the response callback to pick which bookmark's chapter goes into the event.
     */
    public static int indexChoosed = 0;

    public AdapterBookmark(Context konteks, List<Bookmark> data) {
        this.konteks = konteks;
        this.data = data;
        // MODE_PRIVATE keeps the file readable only by this app.
        dbSharedPref = konteks.getSharedPreferences("db_pref", Context.MODE_PRIVATE);
        dbEdit = dbSharedPref.edit();
        gson = new GsonBuilder().disableHtmlEscaping().create();
        SSLSocketFactory sslSocketFactory = SSLSocketFactory
                .getSocketFactory();
        klien = new AsyncHttpClient();
        klien.setSSLSocketFactory(sslSocketFactory);
    }

    @NonNull
    @Override
    public holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View item = new View(konteks);
        if (Constant.isNightMode){
            item = LayoutInflater.from(konteks)
                    .inflate(R.layout.item_bookmark_night,parent,false);
        }else {
            item = LayoutInflater.from(konteks)
                    .inflate(R.layout.item_bookmark,parent,false);
        }
        return new holder(item);
    }

    // collects the first capture group of every match of regex in c
    public ArrayList<String> getElement(String c, String regex){
        // The regex must contain at least one capture group, because group(1) is read for every
        // match. If nothing matches, the result is an empty list.
        ArrayList<String> lista = new ArrayList<>();
        // Example: for c = <img src="a.jpg"><img src='b.jpg'> and the src pattern used below, the
        // result is ["a.jpg", "b.jpg"].
        Matcher matStr=Pattern.compile(regex).matcher(c);
        while(matStr.find()){
            lista.add(matStr.group(1));
        }
        return lista;
    }

    // last path segment of the url, without the query string
    public static String getLastBitFromUrl(final String url){
        return url.replaceFirst(".*/([^/?]+).*", "$1");
    }

    @Override
    public void onBindViewHolder(@NonNull holder holder, int position) {
        // Example row text: "Naruto : Chapter 5", built from the manga title, then " : ", then the
        // chapter title.
        holder.mChapterText.setText(data.get(position).getJudul()+" : "+ data.get(position).getChapter().getJudul());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Two Recents count as equal when both the manga title and the chapter title match; URLs are
     * ignored. The method returns true at the first match and false for an empty list.
     */
    public boolean containObject(List<Recent> recent, Recent sesuatu){
        boolean found = false;
        for (Recent item : recent){
            if (item.getJudul().equals(sesuatu.getJudul()) && item.getChapter().getJudul().equals(sesuatu.getChapter().getJudul())){
                return found = true;
            }
        }
        return found;
    }

    public class holder extends RecyclerView.ViewHolder {
        TextView mChapterText;
        ImageView mBookmarkOpt;
        public holder(View itemView) {
            super(itemView);
            mChapterText = itemView.findViewById(R.id.chapter_text);
            mBookmarkOpt = itemView.findViewById(R.id.bookmark_opt);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog cannot be cancelled by the user, so it stays until one of the
                    // response callbacks dismisses it.
                    final ProgressDialog progress = new ProgressDialog(konteks);
                    progress.setMessage("Memuat...");
                    progress.setCancelable(false);
                    progress.show();

                    // The position is stored before the request starts, because the response
                    // arrives later on a callback where this holder may have been rebound.
                    indexChoosed = getAdapterPosition();

                    final String lastBitFromUrl = getLastBitFromUrl(data.get(getAdapterPosition()).getChapter().getUrl());

                    // The slug query returns a JSON array of matching posts. If the array is
                    // empty, getJSONObject(0) below throws JSONException and the user sees "Tidak
                    // tersedia".
                    klien.get("https://mangaindo.net/wp-json/wp/v2/posts?slug="+lastBitFromUrl, new TextHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                            // Any exception while building the toast is swallowed, so the dismiss
                            // below still runs.
                            try {
                                Toast.makeText(konteks, t.getMessage(), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                            }
                            progress.dismiss();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String response) {
                            ArrayList<String> listRead = new ArrayList<>();

                            JSONArray reposnseCasted;
                            try {
                                Log.d("unik", response);
                                reposnseCasted = new JSONArray(response);
                                // Only the first matching post is used, even when several share
                                // the slug.
                                JSONObject casted = reposnseCasted.getJSONObject(0);
                                JSONObject contentcasted = casted.getJSONObject("content");

                                // The "content" object is mapped to Content, whose rendered field
                                // holds the post body as HTML.
                                Content kontent = gson
                                        .fromJson(contentcasted.toString(),
                                                Content.class);
                                Document document = Jsoup.parse(kontent.getRendered());
                                // Jsoup re-serializes the post body, and in doing so writes &
                                // inside attribute values as &amp;.
                                ArrayList<String> amp=getElement(document.html(), "src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");

                                for(String src:amp) {
                                    // This undoes that escaping, so "p.jpg?w=1&amp;h=2" becomes
                                    // "p.jpg?w=1&h=2". Any other literal "amp;" in the url is
                                    // removed as well.
                                    listRead.add(src.replace("amp;",""));
                                }

                                // The cleaned list is logged as JSON under the same "unik" tag as
                                // the raw response.
                                Log.d("unik", gson.toJson(listRead));

                                // The bookmark is the one tapped, whatever the row shows now.
                                EventBus.getDefault().post(new ReadListOnline(listRead, data.get(indexChoosed).getChapter()));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // This covers both malformed JSON and a missing post or content
                                // object.
                                Toast.makeText(konteks, "Tidak tersedia", Toast.LENGTH_SHORT).show();
                            }
                            // Reached after both success and JSONException, so the dialog closes
                            // either way.
                            progress.dismiss();
                        }
                    });
                }
            });

            mBookmarkOpt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The popup is anchored to the option icon that was tapped. The option_list
                    // menu supplies the "baca" and "hapus" items handled below.
                    PopupMenu popup = new PopupMenu(konteks, view);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.option_list, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()){
                                case R.id.baca:
                                    // The "baca" path repeats the row-tap flow step for step:
                                    // dialog, stored index, slug lookup, image extraction and
                                    // event post.
                                    final ProgressDialog progress = new ProgressDialog(konteks);
                                    progress.setMessage("Memuat...");
                                    progress.setCancelable(false);
                                    progress.show();

                                    indexChoosed = getAdapterPosition();

                                    final String lastBitFromUrl = getLastBitFromUrl(data.get(getAdapterPosition()).getChapter().getUrl());

                                    // Same endpoint and slug as the row tap. An empty result array
                                    // again ends in the "Tidak tersedia" toast.
                                    klien.get("https://mangaindo.net/wp-json/wp/v2/posts?slug="+lastBitFromUrl, new TextHttpResponseHandler() {
                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                                            try {
                                                Toast.makeText(konteks, t.getMessage(), Toast.LENGTH_SHORT).show();
                                            } catch (Exception e) {
                                            }
                                            progress.dismiss();
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, String response) {
                                            ArrayList<String> listRead = new ArrayList<>();

                                            JSONArray reposnseCasted;
                                            try {
                                                Log.d("unik", response);
                                                reposnseCasted = new JSONArray(response);
                                                JSONObject casted = reposnseCasted.getJSONObject(0);
                                                JSONObject contentcasted = casted.getJSONObject("content");

                                                Content kontent = gson
                                                        .fromJson(contentcasted.toString(),
                                                                Content.class);
                                                Document document = Jsoup.parse(kontent.getRendered());
                                                ArrayList<String> amp=getElement(document.html(), "src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");

                                                for(String src:amp) {
                                                    // Same "amp;" stripping as the row tap, so both
                                                    // paths post identical URL lists.
                                                    listRead.add(src.replace("amp;",""));
                                                }

                                                Log.d("unik", gson.toJson(listRead));

                                                // The chapter is read through indexChoosed, the
                                                // position saved when the request started.
                                                EventBus.getDefault().post(new ReadListOnline(listRead, data.get(indexChoosed).getChapter()));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                Toast.makeText(konteks, "Tidak tersedia", Toast.LENGTH_SHORT).show();
                                            }
                                            progress.dismiss();
                                        }
                                    });
                                    break;
                                case R.id.hapus:
                                    // Deletion waits for confirmation. Nothing changes in the list
                                    // or the preferences unless "Ok" is pressed.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(konteks);
                                    builder.setTitle("Hapus Bookmark");
                                    builder.setMessage("Kamu yakin ingin hapus?");
                                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // The item is removed from the list first.
                                            // getAdapterPosition still reports the old index
                                            // because the adapter has not been notified yet, so
                                            // that same index is passed to notifyItemRemoved.
                                            data.remove(getAdapterPosition());
                                            notifyItemRemoved(getAdapterPosition());
                                            dialogInterface.dismiss();

                                            // The whole remaining list is serialized and
                                            // overwrites "bookmarks". commit writes synchronously
                                            // before returning, so a later read of the preferences
                                            // sees the deletion.
                                            dbEdit.putString("bookmarks", gson.toJson(data));
                                            dbEdit.commit();
                                        }
                                    });
                                    builder.setNegativeButton("Batal", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Cancelling only closes the dialog, and the bookmark
                                            // stays.
                                            dialogInterface.dismiss();
                                        }
                                    });
                                    builder.create().show();
                                    break;
                            }

                            // Returning true marks the click as handled for every menu item,
                            // including any that have no case above.
                            return true;
                        }
                    });
                    popup.show();
                }
            });
        }
    }
}
