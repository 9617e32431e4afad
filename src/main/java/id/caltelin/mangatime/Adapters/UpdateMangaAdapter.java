/*
 * Turns a list of UpdateManga items into RecyclerView rows showing the cover, title, time and
 * update count, and routes taps on them. onCreateViewHolder picks the night or day row layout from
 * Constant.isNightMode. Each holder sets up a row click that opens DetailMangaActivity with the
 * URL and update count, and a download-icon popup that opens the same screen with only the URL or
 * saves a favorite through HomeFragment.saveFavorite. The holders read the adapter's context and
 * list, which is the caller's list held by reference, so they always act on its current contents.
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
import id.caltelin.mangatime.Models.UpdateManga;
import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;

import java.util.List;

public class UpdateMangaAdapter extends RecyclerView.Adapter<UpdateMangaAdapter.holder> {
    Context konteks;
    /**
     * Held by reference; the rows reflect changes only after the owner notifies the adapter.
     */
    List<UpdateManga> data;

    public UpdateMangaAdapter(Context konteks, List<UpdateManga> data) {
        this.konteks = konteks;
        this.data = data;
    }

    @NonNull
    @Override
    public holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = new View(konteks);
        // The layout is fixed when the holder is created, so recycled holders keep the mode that
        // was active at that point.
        if (Constant.isNightMode) {
            view = LayoutInflater.from(konteks).inflate(R.layout.item_manga_night, parent, false);
        } else {
            view = LayoutInflater.from(konteks).inflate(R.layout.item_manga, parent, false);
        }
        return new holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull holder holder, int position) {
        // Shown again on every bind because a recycled holder may still have it hidden from a
        // previous image.
        holder.mprogress.setVisibility(View.VISIBLE);
        Glide.with(konteks)
                .load(data.get(position).getCover())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false leaves failure handling to Glide, and the progress view
                        // stays visible when the load fails.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        holder.mprogress.setVisibility(View.GONE);
                        // Returning false lets Glide still set the drawable on mCoverManga after
                        // the progress view is hidden.
                        return false;
                    }
                })
                .into(holder.mCoverManga);
        holder.mJudulManga.setText(data.get(position).getJudul());
        holder.mWaktuManga.setText(data.get(position).getTime());
        // Adding an empty string makes a String, so TextView.setText takes the text overload and
        // never treats a numeric value as a resource id.
        holder.mJumlahUpdate.setText(data.get(position).getUpddates()+"");
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Non-static inner class, so the click listeners reach konteks and data of the enclosing
     * adapter.
     */
    public class holder extends RecyclerView.ViewHolder{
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
                    // The position is looked up when the click happens, not at bind, so the
                    // listener follows whatever item the holder is bound to now.
                    intent.putExtra(Constant.MANGA_DETAIL, data.get(getAdapterPosition()).getUrl());
                    // The update count travels as a string extra under Constant.JUMLAH_UPDATE, and
                    // only on this row-click path.
                    intent.putExtra(Constant.JUMLAH_UPDATE, data.get(getAdapterPosition()).getUpddates()+"");
                    konteks.startActivity(intent);
                }
            });

            mDownloadManga.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popupMenu = new PopupMenu(konteks, view);
                    MenuInflater inflater = popupMenu.getMenuInflater();
                    inflater.inflate(R.menu.option_manga, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.baca:
                                    Intent intent = new Intent(konteks, DetailMangaActivity.class);
                                    // Unlike the row click, this menu path passes only the URL,
                                    // with no update count.
                                    intent.putExtra(Constant.MANGA_DETAIL, data.get(getAdapterPosition()).getUrl());
                                    konteks.startActivity(intent);
                                    break;
                                case R.id.favotite:
                                    // The saved favorite holds only the cover, URL and title
                                    // copied from the clicked item.
                                    Manga manga = new Manga();
                                    manga.setCover(data.get(getAdapterPosition()).getCover());
                                    manga.setUrl(data.get(getAdapterPosition()).getUrl());
                                    manga.setJudul(data.get(getAdapterPosition()).getJudul());
                                    HomeFragment.saveFavorite(konteks, manga);
                                    break;
                            }
                            // Every menu click is reported as handled, whether or not its id
                            // matched a case.
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            });
        }
    }
}
