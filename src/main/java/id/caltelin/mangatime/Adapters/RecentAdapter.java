/*
 * Shows the reading history as a list, one row per Recent entry with its cover, title and chapter,
 * and opens a chapter when the row or the Read item in its menu is chosen. Both paths first store
 * a new Manga with the entry's title and cover in RecentFragment.mangaDetail. They then post a
 * reading event on the default EventBus. Offline entries turn their stored file paths into file
 * Uris for a ReadListOffline event. Online entries fetch the chapter post as JSON by its slug,
 * pull the src values out of its rendered HTML and post them in a ReadListOnline event. The row
 * menu also deletes an entry after a confirmation dialog.
 */
package id.caltelin.mangatime.Adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import id.caltelin.mangatime.Fragments.RecentFragment;
import id.caltelin.mangatime.Models.Manga;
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

public class RecentAdapter extends RecyclerView.Adapter<RecentAdapter.holder> {
    /**
     * The list is held by reference, and getItemCount and every bind read it directly, so whoever
     * changes it must call the adapter's notify methods afterwards.
     */
    Context konteks;
    List<Recent> data;
    /**
     * One HTTP client serves the chapter requests of every row. Its HTTPS connections check
     * hostnames with the browser-compatible verifier set in the constructor.
     */
    private final AsyncHttpClient klien;
    /**
     * Maps the post's content object to Content and logs the image list. With HTML escaping
     * disabled, toJson writes characters such as & and = as they are, not as unicode escapes.
     */
    private final Gson gson;

    public RecentAdapter(Context konteks, List<Recent> data) {
        this.konteks = konteks;
        this.data = data;

        // The library's factory gets the browser-compatible hostname verifier before it is handed
        // to the client, so this client's HTTPS requests check hostnames by that rule.
        SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        klien = new AsyncHttpClient();
        klien.setSSLSocketFactory(sslSocketFactory);

        gson = new GsonBuilder().disableHtmlEscaping().create();
    }

    /**
     * Picks the night or day row layout from Constant.isNightMode when a holder is made, so
     * holders that already exist keep their layout if the flag changes later. attachToRoot is
     * false because RecyclerView attaches rows itself.
     */
    @NonNull
    @Override
    public holder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View layout = new View(konteks);
        if (Constant.isNightMode) {
            layout = LayoutInflater.from(konteks).inflate(R.layout.item_recent_night, viewGroup, false);
        } else {
            layout = LayoutInflater.from(konteks).inflate(R.layout.item_recent, viewGroup, false);

        }
        return new holder(layout);
    }

    /**
     * Fills one row from data at position and installs the row and menu click handlers. These
     * handlers keep the position passed to this bind and call data.get(position) only when
     * clicked.
     */
    @Override
    public void onBindViewHolder(@NonNull final holder holder, final int position) {
        // A recycled holder may still have the spinner hidden from its earlier row, so it is shown
        // again here. Both listener callbacks hide it once the load ends.
        holder.mprogress.setVisibility(View.VISIBLE);
        Glide.with(konteks)
                .load(data.get(position).getCover().toString())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Drawable> target, boolean b) {
                        holder.mprogress.setVisibility(View.GONE);
                        // Returning false from either callback lets Glide go on with its own
                        // handling: it sets the image, or treats the failure as usual.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                        holder.mprogress.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(holder.mCoverRecent);
        holder.mRecentJudul.setText(data.get(position).getJudul());
        // Offline entries get a suffix after the chapter title, e.g. "Chapter 5 (Tersedia
        // offline)". Online entries show the title alone.
        if (data.get(position).isOffline()) {
            holder.mRecentChapter.setText(data.get(position).getChapter().getJudul() + " (Tersedia offline)");
        } else {
            holder.mRecentChapter.setText(data.get(position).getChapter().getJudul());
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user can't cancel this dialog, so every branch below dismisses it itself,
                // including the HTTP failure callback.
                final ProgressDialog progress = new ProgressDialog(konteks);
                progress.setMessage("Memuat...");
                progress.setCancelable(false);
                progress.show();

                // The static mangaDetail is replaced before any event is posted or request sent,
                // so whoever handles the reading event can read this entry's title and cover from
                // it.
                RecentFragment.mangaDetail = new Manga();
                RecentFragment.mangaDetail.setJudul(data.get(position).getJudul());
                RecentFragment.mangaDetail.setCover(data.get(position).getCover());
                if (data.get(position).isOffline()) {
                    List<Uri> uriList = new ArrayList<>();
                    // The loop variable named data shadows the list field only inside the loop
                    // body, so data.get(position) in the loop header and after the loop still
                    // reads the list. Each stored string is taken as a file path and kept in
                    // stored order.
                    for (String data : data.get(position).getChapter().getDataOfline()) {
                        uriList.add(Uri.fromFile(new File(data)));
                    }
                    // No request is made for offline chapters, so the dialog closes as soon as the
                    // event is posted.
                    EventBus.getDefault().post(new ReadListOffline(uriList, data.get(position).getChapter()));
                    progress.dismiss();
                } else {

                    // Without a connection an online entry can't be opened, and the user gets the
                    // "Tidak tersedia offline" toast instead.
                    if (Constant.isNetworkConnected(konteks)) {
                        // The post slug is the last path segment of the chapter URL; see
                        // getLastBitFromUrl.
                        String slug = getLastBitFromUrl(
                                data.get(position).getChapter()
                                        .getUrl());
                        // The WordPress REST posts endpoint, filtered by slug, answers with a JSON
                        // array of matching posts, and only the first one is used.
                        klien.get("https://mangaindo.net/wp-json/wp/v2/posts?slug="
                                + slug, new TextHttpResponseHandler() {
                            @Override
                            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                                // A connection error or error status closes the dialog without any
                                // message.
                                progress.dismiss();
                            }

                            @Override
                            public void onSuccess(int i, Header[] headers, String s) {
                                Log.d("unik", s);

                                ArrayList<String> imageList = new ArrayList<>();
                                try {
                                    JSONArray arr = new JSONArray(s);
                                    // getJSONObject(0) throws JSONException when the array is
                                    // empty, that is, when no post has this slug. The catch below
                                    // then shows "Tidak tersedia".
                                    JSONObject json = arr.getJSONObject(0);
                                    JSONObject rendered_object = json.getJSONObject("content");

                                    // The content object is turned back into JSON text and mapped
                                    // by Gson into Content, whose rendered value is the post body
                                    // HTML.
                                    Content content = gson.fromJson(rendered_object.toString(), Content.class);

                                    // Jsoup re-serializes the post HTML. In that output, & inside
                                    // attribute values is written as "&amp;", which the loop below
                                    // undoes.
                                    Document document = Jsoup.parse(content.getRendered());


                                    Log.d("unik", document.html());
                                    // Group 1 is the quoted value of each src attribute whose tag
                                    // later closes with >. It matches any tag, not only img. For
                                    // example, <img src="p1.jpg" alt="x"> gives p1.jpg. Values
                                    // keep their document order.
                                    ArrayList<String> imgs = getElement(document.html(), "src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");

                                    for (String gambar : imgs) {
                                        // Removing "amp;" turns "p.jpg?w=1&amp;h=2" into
                                        // "p.jpg?w=1&h=2". It removes that text anywhere it occurs
                                        // in the URL.
                                        imageList.add(gambar.replace("amp;", ""));
                                    }


                                    // The list may be empty if the post HTML has no src
                                    // attributes. The event is still posted then.
                                    EventBus.getDefault().post(new ReadListOnline(imageList, data.get(position).getChapter()));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(konteks, "Tidak tersedia", Toast.LENGTH_SHORT).show();
                                }
                                // This line runs after both a success and a caught exception, so
                                // the dialog closes once a response has been handled.
                                progress.dismiss();

                            }
                        });
                    } else {
                        progress.dismiss();
                        Toast.makeText(konteks, "Tidak tersedia offline", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });


        // The overflow icon opens a popup from R.menu.option_list. Its Read item repeats the
        // row-click flow, and its Delete item asks for confirmation first.
        holder.mMenuRecent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                PopupMenu popupMenu = new PopupMenu(konteks, view);
                popupMenu.getMenuInflater().inflate(R.menu.option_list, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            // These are the same steps as the row click. Only the failure handling
                            // differs, as noted below.
                            case R.id.baca:
                                final ProgressDialog progress = new ProgressDialog(konteks);
                                progress.setMessage("Memuat...");
                                progress.setCancelable(false);
                                progress.show();

                                RecentFragment.mangaDetail = new Manga();
                                RecentFragment.mangaDetail.setJudul(data.get(position).getJudul());
                                RecentFragment.mangaDetail.setCover(data.get(position).getCover());
                                if (data.get(position).isOffline()) {
                                    List<Uri> uriList = new ArrayList<>();
                                    for (String data : data.get(position).getChapter().getDataOfline()) {
                                        uriList.add(Uri.fromFile(new File(data)));
                                    }
                                    EventBus.getDefault().post(new ReadListOffline(uriList, data.get(position).getChapter()));
                                    progress.dismiss();
                                } else {

                                    if (Constant.isNetworkConnected(konteks)) {
                                        String slug = getLastBitFromUrl(
                                                data.get(position).getChapter()
                                                        .getUrl());
                                        klien.get("https://mangaindo.net/wp-json/wp/v2/posts?slug="
                                                + slug, new TextHttpResponseHandler() {
                                            @Override
                                            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                                                // Shows the throwable's message. The empty catch
                                                // swallows any exception raised while building that
                                                // toast, e.g. when throwable is null, so the dialog
                                                // is still dismissed.
                                                try {
                                                    Toast.makeText(konteks, throwable.getMessage(), Toast.LENGTH_SHORT).show();

                                                } catch (Exception e) {

                                                }
                                                progress.dismiss();
                                            }

                                            @Override
                                            public void onSuccess(int i, Header[] headers, String s) {

                                                ArrayList<String> imageList = new ArrayList<>();
                                                // Only JSONException is caught here. It covers
                                                // invalid JSON, an empty result array and a missing
                                                // content key.
                                                try {
                                                    Log.d("unik", s);
                                                    JSONArray arr = new JSONArray(s);
                                                    JSONObject json = arr.getJSONObject(0);
                                                    JSONObject rendered_object = json.getJSONObject("content");

                                                    Content content = gson.fromJson(rendered_object.toString(), Content.class);

                                                    Document document = Jsoup.parse(content.getRendered());


                                                    ArrayList<String> imgs = getElement(document.html(), "src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");

                                                    for (String gambar : imgs) {
                                                        imageList.add(gambar.replace("amp;", ""));
                                                    }
                                                    // Thanks to the disabled HTML escaping, query
                                                    // characters such as & stay readable in this log
                                                    // line.
                                                    Log.d("unik", gson.toJson(imageList));


                                                    EventBus.getDefault().post(new ReadListOnline(imageList, data.get(position).getChapter()));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    Toast.makeText(konteks, "Tidak tersedia", Toast.LENGTH_SHORT).show();
                                                }
                                                progress.dismiss();

                                            }
                                        });
                                    } else {
                                        progress.dismiss();
                                        Toast.makeText(konteks, "Tidak tersedia offline", Toast.LENGTH_LONG).show();
                                    }
                                }
                                break;
                            // Deletion happens only from the Ok button, which passes this row's
                            // Recent to RecentFragment.deleteRecent. Batal just closes the dialog.
                            case R.id.hapus:
                                AlertDialog.Builder builder = new AlertDialog.Builder(konteks);
                                builder.setTitle("Hapus History");
                                builder.setMessage("Kamu yakin ingin hapus?");
                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        RecentFragment.deleteRecent(konteks, data.get(position));
                                        dialogInterface.dismiss();
                                    }
                                });
                                builder.setNegativeButton("Batal", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                                builder.create().show();
                                break;
                        }
                        // Returns true for every item id, matched or not, so each menu click
                        // counts as handled.
                        return true;
                    }
                });
                popupMenu.show();


            }
        });


    }


    /**
     * Compiles tag_regex on each call and collects capture group 1 of each non-overlapping match,
     * left to right. The pattern needs at least one group, or group(1) throws
     * IndexOutOfBoundsException. No match gives an empty list, and duplicate values are kept.
     * Example: src="a.jpg"> followed by src='b.png' /> gives [a.jpg, b.png].
     */
    public ArrayList<String> getElement(String tag, String tag_regex) {

        ArrayList<String> result = new ArrayList<>();

        Pattern regex = Pattern.compile(tag_regex);

        Matcher regexMatcher = regex.matcher(tag);

        while (regexMatcher.find()) {
            result.add(regexMatcher.group(1));
        }

        return result;
    }

    /**
     * Returns the last path segment that contains a character other than / and ?, dropping a
     * trailing slash and any query. The greedy .* backtracks to the last such slash:
     * a/manga/chapter-12/ gives chapter-12, and a/read?id=3 gives read. With no such slash there
     * is no match and the URL comes back unchanged. url must not be null.
     */
    public static String getLastBitFromUrl(final String url) {
        return url.replaceFirst(".*/([^/?]+).*", "$1");
    }


    @Override
    public int getItemCount() {
    /*
    disini kita tinggal return panjang data
    */
        return data.size();

    }

    /**
     * Looks each view up once per inflated layout, so both the day and the night row layouts must
     * contain these ids. mprogress is the spinner shown while the cover loads.
     */
    public class holder extends RecyclerView.ViewHolder {
        ImageView mCoverRecent, mMenuRecent;
        TextView mRecentJudul, mRecentChapter;
        private final View mprogress;

        public holder(@NonNull View itemView) {
            super(itemView);
            mCoverRecent = itemView.findViewById(R.id.cover_recent);
            mMenuRecent = itemView.findViewById(R.id.menu_recent);
            mRecentJudul = itemView.findViewById(R.id.recent_judul);
            mRecentChapter = itemView.findViewById(R.id.recent_chapter);
            mprogress = itemView.findViewById(R.id.progress_gambar);
        }
    }
}
