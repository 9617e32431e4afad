/*
 * Binds a list of UpdateManga to rows showing cover, title, update time and number of updates,
 * reusing the row layouts of the full manga list. Click handling is wired once in the holder
 * constructor and finds the item with getAdapterPosition at click time. A row tap opens
 * DetailMangaActivity with the URL and the update count as extras. The popup's Read item opens the
 * same screen, and its favotite item saves a new Manga through HomeFragment.saveFavorite.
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
import id.caltelin.mangatime.Models.UpdateManga;
import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;

import java.util.List;

public class TerbaruAdapter extends RecyclerView.Adapter<TerbaruAdapter.holder> {
    Context konteks;
    List<UpdateManga> data;

    public TerbaruAdapter(Context konteks, List<UpdateManga> data) {
        this.konteks = konteks;
        this.data = data;
    }

    /**
     * This is the same day or night layout choice as in SemuaMangaAdapter, read once when each
     * holder is created.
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
     * Binding only sets the image and text. The listeners live in the holder, so none are set
     * here.
     */
    @Override
    public void onBindViewHolder(@NonNull holder holder, final int position) {

        // A recycled holder may have hidden the spinner earlier, so each bind shows it again until
        // the cover is ready.
        holder.mprogress.setVisibility(View.VISIBLE);

        Glide.with(konteks)
                .load(data.get(position).getCover())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                        holder.mprogress.setVisibility(View.GONE);
                        // Returning false leaves it to Glide to set the drawable.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Drawable> target, boolean b) {
                        return false;
                    }
                })
                .into(holder.mCoverManga);
        holder.mJudulManga.setText(data.get(position).getJudul());
        // Here the time view shows the update time, where the full list shows status instead.
        holder.mWaktuManga.setText(data.get(position).getTime());
        // Concatenating with a String turns the update count into text for setText.
        holder.mJumlahUpdate.setText(""+data.get(position).getUpddates());
    }

    @Override
    public int getItemCount() {
        /*
    disini kita tinggal return panjang data
    */
        return data.size();

    }

    /**
     * Views are looked up and listeners attached once per inflated layout, not on every bind.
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


            // getAdapterPosition is read at click time, so the item used is the one bound to this
            // holder now, even after rows were added or removed.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(konteks, DetailMangaActivity.class);
                    intent.putExtra(Constant.MANGA_DETAIL, data.get(getAdapterPosition()).getUrl());
                    // The update count travels as a String extra under Constant.JUMLAH_UPDATE,
                    // next to the URL.
                    intent.putExtra(Constant.JUMLAH_UPDATE, data.get(getAdapterPosition()).getUpddates()+"");
                    konteks.startActivity(intent);
                }
            });
            // The popup's Read item opens the detail screen with only the URL and no update count.
            // Its favotite item saves the manga.
            mDownloadManga.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    PopupMenu popupMenu = new PopupMenu(konteks, v);
                    popupMenu.getMenuInflater().inflate(R.menu.option_manga, popupMenu.getMenu());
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
                                    // Only cover, URL and title are copied into the new Manga
                                    // before it is saved.
                                    Manga manga = new Manga();
                                    manga.setCover(data.get(getAdapterPosition()).getCover());
                                    manga.setUrl(data.get(getAdapterPosition()).getUrl());
                                    manga.setJudul(data.get(getAdapterPosition()).getJudul());
                                    HomeFragment.saveFavorite(konteks,manga);

                                    break;
                            }
                            // Returns true for every item id, so each menu click counts as
                            // handled.
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            });
        }
    }
}
