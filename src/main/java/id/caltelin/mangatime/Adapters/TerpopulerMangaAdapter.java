/*
 * Turns a list of PopularManga items into RecyclerView rows and routes taps on them.
 * onCreateViewHolder picks the night or day row layout from Constant.isNightMode, and
 * onBindViewHolder fills the cover, title and view count. Each holder sets up two click paths: a
 * tap on the row opens DetailMangaActivity with the item URL, and a tap on the download icon opens
 * a popup menu that either does the same or saves the item as a favorite through
 * HomeFragment.saveFavorite. The adapter and its holders share the context and list given to the
 * constructor, so the rows change only after the caller notifies the adapter that the list
 * changed.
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
import android.view.MenuInflater;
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
import id.caltelin.mangatime.Models.PopularManga;
import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;

import java.util.List;

public class TerpopulerMangaAdapter extends RecyclerView.Adapter<TerpopulerMangaAdapter.holder> {
    Context konteks;
    /**
     * The list is kept by reference, not copied, and getItemCount, every bind and every click read
     * it at the moment they run.
     */
    List<PopularManga> data;

    public TerpopulerMangaAdapter(Context konteks, List<PopularManga> data) {
        this.konteks = konteks;
        this.data = data;
    }

    @NonNull
    @Override
    public holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = new View(konteks);
        // The layout is picked only when a holder is created, so holders that are recycled keep
        // whichever layout was current when they were made.
        if (Constant.isNightMode) {
            view = LayoutInflater.from(konteks).inflate(R.layout.item_manga_night, parent, false);
        } else {
            view = LayoutInflater.from(konteks).inflate(R.layout.item_manga, parent, false);
        }
        return new holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull holder holder, int position) {
        // Recycled holders may have hidden the progress view after an earlier image, so it is
        // shown again before each new load.
        holder.mprogress.setVisibility(View.VISIBLE);
        Glide.with(konteks)
                .load(data.get(position).getCover())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false lets Glide go on with its own failure handling for the
                        // target, and the progress view stays visible.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        holder.mprogress.setVisibility(View.GONE);
                        // Returning false lets Glide still place the drawable into mCoverManga;
                        // the listener only hides the progress view.
                        return false;
                    }
                })
                .into(holder.mCoverManga);
        holder.mJudulManga.setText(data.get(position).getJudul());
        // This is the same row slot that UpdateMangaAdapter fills with a time; here it shows the
        // item's views value.
        holder.mWaktuManga.setText(data.get(position).getViews());
        // Popular items carry no update count, so the counter is hidden on every bind, including
        // binds to recycled holders.
        holder.mJumlahUpdate.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * The holder is a non-static inner class so its listeners can read the adapter's konteks and
     * data directly.
     */
    public class holder  extends RecyclerView.ViewHolder{
        ImageView mCoverManga;
        TextView mJudulManga;
        TextView mWaktuManga;
        ImageView mDownloadManga;
        TextView mJumlahUpdate;

        private final View mprogress;

        public holder(View view) {
            super(view);
            mCoverManga = view.findViewById(R.id.cover_manga);
            mJudulManga = view.findViewById(R.id.judul_manga);
            mWaktuManga = view.findViewById(R.id.waktu_manga);
            mDownloadManga = view.findViewById(R.id.download_manga);
            mJumlahUpdate = view.findViewById(R.id.jumlah_update);

            mprogress = view.findViewById(R.id.progress_gambar);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(konteks, DetailMangaActivity.class);
                    // getAdapterPosition is read at click time, so this listener, set once in the
                    // constructor, serves whichever item the holder shows later.
                    intent.putExtra(Constant.MANGA_DETAIL, data.get(getAdapterPosition()).getUrl());
                    konteks.startActivity(intent);
                }
            });

            mDownloadManga.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new popup is built on each tap and anchored to the tapped icon.
                    PopupMenu popupMenu = new PopupMenu(konteks, view);
                    MenuInflater inflater = popupMenu.getMenuInflater();
                    inflater.inflate(R.menu.option_manga, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.baca:
                                    Intent intent = new Intent(konteks, DetailMangaActivity.class);
                                    intent.putExtra(Constant.MANGA_DETAIL, data.get(getAdapterPosition()).getUrl());
                                    konteks.startActivity(intent);
                                    break;
                                case R.id.favotite:
                                    // Only the cover, URL and title are copied into the new Manga
                                    // before it is handed to saveFavorite.
                                    Manga manga = new Manga();
                                    manga.setCover(data.get(getAdapterPosition()).getCover());
                                    manga.setUrl(data.get(getAdapterPosition()).getUrl());
                                    manga.setJudul(data.get(getAdapterPosition()).getJudul());
                                    HomeFragment.saveFavorite(konteks, manga);
                                    break;
                            }
                            // True is returned for any item, so the click counts as handled even
                            // when its id matches neither case.
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            });
        }
    }
}
