/*
 * Binds each NewManga of the newest carousel into an item_manga row and loads its cover with
 * Glide. A spinner shows until the cover is ready. A tap on the row opens DetailMangaActivity with
 * the item's URL. The download icon opens the option_manga popup, whose "baca" item does the same
 * as a row tap. Its favorite item copies the entry into a Manga and hands that to
 * HomeFragment.saveFavorite. Handlers look up the item by getAdapterPosition() when they fire, so
 * they follow whatever item the row holds now.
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
import id.caltelin.mangatime.Models.NewManga;
import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;

import java.util.List;

/**
 * The newest carousel of the home page, on the item layout of the update list. New items carry
 * neither an update count nor a time, so both are hidden.
 */
public class MangaTerbaruAdapter extends RecyclerView.Adapter<MangaTerbaruAdapter.holder> {
    /**
     * Inflates rows, scopes Glide loads, anchors the popup and starts the detail screen.
     */
    Context konteks;
    /**
     * Kept by reference, so the owner's later changes to this list show up after it notifies the
     * adapter.
     */
    List<NewManga> data;

    public MangaTerbaruAdapter(Context konteks, List<NewManga> data) {
        this.konteks = konteks;
        this.data = data;
    }

    @NonNull
    @Override
    public holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Read only when a holder is created; holders already made keep their current layout.
        if (Constant.isNightMode) {
            view = LayoutInflater.from(konteks).inflate(R.layout.item_manga_night, parent, false);
        } else {
            view = LayoutInflater.from(konteks).inflate(R.layout.item_manga, parent, false);
        }
        return new holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final holder holder, int position) {
        // Made visible on each bind since a recycled holder may have hidden it for an earlier
        // cover.
        holder.mprogress.setVisibility(View.VISIBLE);
        Glide.with(konteks)
                .load(data.get(position).getCover())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // False leaves the failure to Glide's own handling of the target; the
                        // spinner is hidden only on success.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Hides the spinner once the cover is ready; false still lets Glide put
                        // the drawable into the ImageView.
                        holder.mprogress.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(holder.mCoverManga);
        holder.mJudulManga.setText(data.get(position).getJudul());
        // A NewManga has no update time or count, so the two lines that the update list fills stay
        // hidden.
        holder.mWaktuManga.setVisibility(View.GONE);
        holder.mJumlahUpdate.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class holder extends RecyclerView.ViewHolder {
        ImageView mCoverManga;
        TextView mJudulManga;
        TextView mWaktuManga;
        /**
         * The download icon here opens the options popup rather than starting a download.
         */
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

            // The detail screen gets only the URL string under MANGA_DETAIL and loads the rest
            // from it.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(konteks, DetailMangaActivity.class);
                    intent.putExtra(Constant.MANGA_DETAIL, data.get(getAdapterPosition()).getUrl());
                    konteks.startActivity(intent);
                }
            });

            mDownloadManga.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Anchored to the tapped icon, so the popup appears next to the row it belongs
                    // to.
                    PopupMenu popupMenu = new PopupMenu(konteks, view);
                    popupMenu.getMenuInflater().inflate(R.menu.option_manga, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Read when a menu item is picked, not when the popup opened.
                            NewManga baru = data.get(getAdapterPosition());
                            switch (item.getItemId()) {
                                case R.id.baca:
                                    Intent intent = new Intent(konteks, DetailMangaActivity.class);
                                    intent.putExtra(Constant.MANGA_DETAIL, baru.getUrl());
                                    konteks.startActivity(intent);
                                    break;
                                // The case label keeps the resource id's own spelling.
                                case R.id.favotite:
                                    // A favorite keeps only cover, url and title.
                                    Manga manga = new Manga();
                                    manga.setCover(baru.getCover());
                                    manga.setUrl(baru.getUrl());
                                    manga.setJudul(baru.getJudul());
                                    HomeFragment.saveFavorite(konteks, manga);
                                    break;
                            }
                            // True marks the pick as consumed for every item id, including ids
                            // with no case.
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            });
        }
    }
}
