/*
 * Lists downloaded Manga with cover, title and author, reusing the recent-item row layouts in
 * their night or day form. Tapping a row, or choosing "baca" in its popup menu, opens
 * DetailMangaActivity with that Manga under Constant.MANGA_DETAIL. Choosing "hapus" opens a
 * confirmation dialog, and only its Ok button calls DownloadFragment.deleteDonwload with the Manga
 * captured when the menu item was picked. The adapter never changes its own list and calls no
 * notify method itself.
 */
package id.caltelin.mangatime.Adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import id.caltelin.mangatime.Fragments.DownloadFragment;
import id.caltelin.mangatime.Models.Manga;
import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;

import java.util.List;

public class DownloadMangaAdapter extends RecyclerView.Adapter<DownloadMangaAdapter.holder>{
    Context konteks;
    /**
     * Rows are looked up here by adapter position when a row or menu item is tapped.
     */
    List<Manga> data;

    public DownloadMangaAdapter(Context konteks, List<Manga> data) {
        this.konteks = konteks;
        this.data = data;
    }

    @NonNull
    @Override
    public holder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View v  = new View(konteks);
        // The night or day layout is fixed per holder when it is created.
        if(Constant.isNightMode){
            v = LayoutInflater.from(konteks).inflate(R.layout.item_recent_night, viewGroup, false);
        }else {
            v = LayoutInflater.from(konteks).inflate(R.layout.item_recent, viewGroup, false);
        }

        return new holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final holder holder, int i) {
        // The progress view is shown on each bind and hidden only when the cover is ready, so a
        // failed cover load leaves it visible.
        holder.mprogress.setVisibility(View.VISIBLE);
        Glide.with(konteks).load(data.get(i).getCover()).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                holder.mprogress.setVisibility(View.GONE);
                return false;
            }
        }).into(holder.mCoverRecent);
        // In the reused recent-item layout, the chapter text view shows the author for downloaded
        // manga.
        holder.mRecentChapter.setText(data.get(i).getAuthor());
        holder.mRecentJudul.setText(data.get(i).getJudul());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class holder extends RecyclerView.ViewHolder{

        ImageView mCoverRecent, mMenuRecent;
        TextView mRecentJudul, mRecentChapter;
        private final View mprogress;

        public holder(View v){
            super(v);
            mCoverRecent    = v.findViewById(R.id.cover_recent);
            mMenuRecent     = v.findViewById(R.id.menu_recent);
            mRecentJudul    = v.findViewById(R.id.recent_judul);
            mRecentChapter    = v.findViewById(R.id.recent_chapter);
            mprogress   = v.findViewById(R.id.progress_gambar);


            // A row tap opens the detail screen for the Manga at this holder's current position.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent   = new Intent(konteks, DetailMangaActivity.class);
                    intent.putExtra(Constant.MANGA_DETAIL, data.get(getAdapterPosition()));
                    konteks.startActivity(intent);
                }
            });


            mMenuRecent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new popup is built on each tap, anchored to the tapped menu icon.
                    PopupMenu popupMenu = new PopupMenu(konteks, view);
                    popupMenu.getMenuInflater().inflate(R.menu.option_list, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()){
                                case R.id.baca:
                                    // Same action as tapping the row itself.
                                    Intent intent   = new Intent(konteks, DetailMangaActivity.class);
                                    intent.putExtra(Constant.MANGA_DETAIL, data.get(getAdapterPosition()));
                                    konteks.startActivity(intent);
                                    break;

                                case R.id.hapus:
                                    final Manga chosen = data.get(getAdapterPosition());
                                    // Deletion waits for Ok; the Batal button only dismisses the
                                    // dialog, so nothing is deleted.
                                    AlertDialog.Builder builder  = new AlertDialog.Builder(konteks);
                                    builder.setTitle("Hapus Download");
                                    builder.setMessage("Kamu yakin ingin hapus?");

                                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The Manga is the one chosen when the menu item was
                                            // picked, whatever the list holds by now.
                                            DownloadFragment.deleteDonwload(konteks, chosen);
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.setNegativeButton("Batal", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                                    AlertDialog dialog  = builder.create();
                                    dialog.show();
                                    break;
                            }
                            // Returns true for every item id, so the click counts as handled even
                            // for ids this switch does not list.
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            });
        }
    }
}
