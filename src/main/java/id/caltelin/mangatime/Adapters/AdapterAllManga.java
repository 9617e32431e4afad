/*
 * Lists manga titles in a RecyclerView, and a tap on a row opens DetailMangaActivity for that
 * manga. Only the manga's URL string travels in the Intent, under Constant.MANGA_DETAIL, so the
 * detail screen has to load everything else from that URL. As with the other list adapters, the
 * day or night row layout is chosen per holder from Constant.isNightMode.
 */
package id.caltelin.mangatime.Adapters;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import id.caltelin.mangatime.Activities.DetailMangaActivity;
import id.caltelin.mangatime.Models.Manga;
import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;

import java.util.List;

public class AdapterAllManga extends RecyclerView.Adapter<AdapterAllManga.holder> {
    Context konteks;
    List<Manga> data;

    public AdapterAllManga(Context konteks, List<Manga> data) {
        this.konteks = konteks;
        this.data = data;
    }

    @NonNull
    @Override
    public holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The new View is discarded, because one of the two inflations always replaces it.
        View item = new View(konteks);
        if (Constant.isNightMode){
            item = LayoutInflater.from(konteks)
                    .inflate(R.layout.item_search_night,parent,false);
        }else {
            item = LayoutInflater.from(konteks)
                    .inflate(R.layout.item_search,parent,false);
        }

        return new holder(item);
    }

    @Override
    public void onBindViewHolder(@NonNull holder holder, int position) {
        // Binds only the title. Rows never show cover art or any other Manga field.
        holder.mNamaManga.setText(data.get(position).getJudul());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class holder extends RecyclerView.ViewHolder {
        TextView mNamaManga;
        public holder(View itemView) {
            super(itemView);
            mNamaManga=itemView.findViewById(R.id.nama_manga);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent detail = new Intent(konteks, DetailMangaActivity.class);
                    // Unlike the genre adapter, this passes just getUrl() rather than the object.
                    // The position is taken at tap time, so it matches whatever the recycled row
                    // currently shows.
                    detail.putExtra(Constant.MANGA_DETAIL, data.get(getAdapterPosition()).getUrl());
                    konteks.startActivity(detail);
                }
            });
        }
    }


}
