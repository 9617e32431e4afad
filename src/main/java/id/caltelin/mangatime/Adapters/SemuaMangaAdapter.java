/*
 * Binds a list of Manga to rows showing cover, title and status, with the update-count badge
 * hidden. Tapping a row, or the Read item in its popup menu, opens DetailMangaActivity with the
 * manga's URL as the MANGA_DETAIL extra. The favotite item copies cover, URL and title into a new
 * Manga and hands it to HomeFragment.saveFavorite.
 */
package id.caltelin.mangatime.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import id.caltelin.mangatime.Activities.DetailMangaActivity;
import id.caltelin.mangatime.Fragments.HomeFragment;
import id.caltelin.mangatime.Models.Manga;
import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;

import java.util.List;

public class SemuaMangaAdapter extends RecyclerView.Adapter<SemuaMangaAdapter.holder> {
    Context konteks;
    List<Manga> data;

    public SemuaMangaAdapter(Context konteks, List<Manga> data) {
        this.konteks = konteks;
        this.data = data;
    }

    /**
     * The layout is chosen from Constant.isNightMode when each holder is created. This adapter
     * uses the same row layouts as TerbaruAdapter.
     */
    @NonNull
    @Override
    public holder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View layout = new View(konteks);
        if (Constant.isNightMode) {
            layout = LayoutInflater.from(konteks).inflate(R.layout.item_semua_manga_night, viewGroup, false);
        } else {
            layout = LayoutInflater.from(konteks).inflate(R.layout.item_semua_manga, viewGroup, false);

        }
        return new holder(layout);
    }

    /**
     * Listeners are set again on every bind, replacing those left by the row's earlier item. They
     * keep the position given to this bind.
     */
    @Override
    public void onBindViewHolder(@NonNull holder holder, final int position) {

        // A recycled holder may have hidden the spinner for an earlier item, so it is shown again
        // here and hidden once the cover is ready.
        holder.mprogress.setVisibility(View.VISIBLE);

        Glide.with(konteks)
                .load(data.get(position).getCover())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                        holder.mprogress.setVisibility(View.GONE);
                        // Returning false leaves it to Glide to put the drawable into the
                        // ImageView.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Drawable> target, boolean b) {
                        return false;
                    }
                })
                .into(holder.mCoverManga);
        // This list has no update count, so the badge that the layout shares with the update list
        // is hidden on every bind.
        holder.mJumlahUpdate.setVisibility(View.GONE);
        holder.mJudulManga.setText(data.get(position).getJudul());
        // In this list the manga status goes into the view meant for time.
        holder.mWaktuManga.setText(data.get(position).getStatus());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(konteks, DetailMangaActivity.class);
                // The detail screen gets only the manga URL, keyed by Constant.MANGA_DETAIL.
                intent.putExtra(Constant.MANGA_DETAIL, data.get(position).getUrl());
                konteks.startActivity(intent);
            }
        });

        // The icon opens a popup from R.menu.option_manga with a Read item and a favotite item.
        holder.mDownloadManga.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PopupMenu popupMenu = new PopupMenu(konteks, view);
                popupMenu.getMenuInflater().inflate(R.menu.option_manga, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.baca:
                                Intent intent = new Intent(konteks, DetailMangaActivity.class);
                                intent.putExtra(Constant.MANGA_DETAIL, data.get(position).getUrl());
                                konteks.startActivity(intent);
                                break;
                            case R.id.favotite:
                                // A new Manga holding only cover, URL and title is saved, not the
                                // list item itself.
                                Manga manga = new Manga();
                                manga.setCover(data.get(position).getCover());
                                manga.setUrl(data.get(position).getUrl());
                                manga.setJudul(data.get(position).getJudul());
                                HomeFragment.saveFavorite(konteks,manga);

                                break;
                        }
                        // Returns true for every item id, so each menu click counts as handled.
                        return true;
                    }
                });
                popupMenu.show();

            }
        });
    }

    @Override
    public int getItemCount() {
        /*
    disini kita tinggal return panjang data
    */
        return data.size();

    }

    /**
     * Finds each view once per inflated layout, so item_semua_manga and its night variant must
     * both contain these ids.
     */
    public class holder extends RecyclerView.ViewHolder {
        ImageView mCoverManga, mDownloadManga;
        TextView mJudulManga, mWaktuManga, mJumlahUpdate;
        private final View mprogress;

        public holder(@NonNull View itemView) {
            super(itemView);
            mCoverManga = itemView.findViewById(R.id.cover_manga);
            mJudulManga = itemView.findViewById(R.id.judul_manga);
            mWaktuManga = itemView.findViewById(R.id.waktu_manga);
            mDownloadManga = itemView.findViewById(R.id.download_manga);
            mJumlahUpdate = itemView.findViewById(R.id.jumlah_update);
            mprogress = itemView.findViewById(R.id.progress_gambar);
        }
    }
}
