/*
 * Binds each favorite Manga into a recent-item row, loads its cover with Glide, and wires two
 * entry points: a tap on the row and the row's menu icon. Both the "baca" menu item and the row
 * tap go through openDetail. The delete path first asks for confirmation and then hands the item
 * to FavoriteFragment.deleteFavorite. The adapter leaves its own list untouched there, so
 * refreshing the rows is left to that call. Every click handler reads the item at
 * getAdapterPosition() at click time, not the item bound when the holder was made.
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
import id.caltelin.mangatime.Fragments.FavoriteFragment;
import id.caltelin.mangatime.Models.Manga;
import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;

import java.util.List;

/**
 * Lists the favorites on the recent-item layouts. A favorite holds only title, cover and URL, so
 * opening one passes its URL and DetailMangaActivity scrapes the page again.
 */
public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.holder> {
    /**
     * Inflates the rows, scopes the Glide loads, anchors the popup menu and the dialog, and starts
     * DetailMangaActivity.
     */
    Context konteks;
    /**
     * Held by reference, not copied, so changes the owner makes to this list show here after a
     * notify call.
     */
    List<Manga> data;

    public FavoriteAdapter(Context konteks, List<Manga> data) {
        this.konteks = konteks;
        this.data = data;
    }

    @NonNull
    @Override
    public holder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View v;
        // The night flag is read only when a holder is created, so holders made before the flag
        // changes keep the old layout until the list creates new ones.
        if (Constant.isNightMode) {
            v = LayoutInflater.from(konteks).inflate(R.layout.item_recent_night, viewGroup, false);
        } else {
            v = LayoutInflater.from(konteks).inflate(R.layout.item_recent, viewGroup, false);
        }
        return new holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final holder holder, int i) {
        // Shown on every bind because a recycled holder may still have it hidden from the cover it
        // showed before.
        holder.mprogress.setVisibility(View.VISIBLE);
        Glide.with(konteks).load(data.get(i).getCover()).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Returning false lets Glide handle the failure on the target itself; the spinner
                // is hidden only in onResourceReady.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // The cover has arrived, so the spinner goes; returning false still lets Glide set
                // the drawable into the ImageView.
                holder.mprogress.setVisibility(View.GONE);
                return false;
            }
        }).into(holder.mCoverRecent);
        holder.mRecentJudul.setText(data.get(i).getJudul());
        // A favorite has no chapter to show, so the chapter line of the recent layout is hidden.
        holder.mRecentChapter.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class holder extends RecyclerView.ViewHolder {

        /**
         * mMenuRecent is the icon that opens the option_list popup.
         */
        ImageView mCoverRecent, mMenuRecent;
        TextView mRecentJudul, mRecentChapter;
        private final View mprogress;

        public holder(View v) {
            super(v);
            mCoverRecent = v.findViewById(R.id.cover_recent);
            mMenuRecent = v.findViewById(R.id.menu_recent);
            mRecentJudul = v.findViewById(R.id.recent_judul);
            mRecentChapter = v.findViewById(R.id.recent_chapter);
            mprogress = v.findViewById(R.id.progress_gambar);

            // A tap anywhere on the row does the same as picking "baca" in the menu.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openDetail();
                }
            });

            mMenuRecent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popupMenu = new PopupMenu(konteks, view);
                    popupMenu.getMenuInflater().inflate(R.menu.option_list, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Item ids other than baca and hapus do nothing, yet the click still
                            // counts as handled below.
                            switch (item.getItemId()) {
                                case R.id.baca:
                                    openDetail();
                                    break;
                                case R.id.hapus:
                                    AlertDialog.Builder builder = new AlertDialog.Builder(konteks);
                                    builder.setTitle("Hapus Favorite");
                                    builder.setMessage("Kamu yakin ingin hapus?");
                                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The position is read when Ok is tapped, so the item
                                            // deleted is whichever one sits in that row at that
                                            // moment.
                                            FavoriteFragment.deleteFavorite(konteks, data.get(getAdapterPosition()));
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.setNegativeButton("Batal", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.create().show();
                                    break;
                            }
                            // True marks the menu click as consumed for every item id.
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            });
        }

        /**
         * Passes only the URL string under MANGA_DETAIL, so the detail screen has to load the full
         * manga from that page.
         */
        private void openDetail() {
            Intent intent = new Intent(konteks, DetailMangaActivity.class);
            intent.putExtra(Constant.MANGA_DETAIL, data.get(getAdapterPosition()).getUrl());
            konteks.startActivity(intent);
        }
    }
}
