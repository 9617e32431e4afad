/*
 * Shows every genre as a one-line row holding its title and, on a tap, opens GenreMangaActivity
 * with the tapped Genre object attached under Constant.GENRE. The row layout is picked from the
 * global Constant.isNightMode flag when each holder is created, so changing that flag only affects
 * rows inflated afterwards.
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

import id.caltelin.mangatime.Activities.GenreMangaActivity;
import id.caltelin.mangatime.Models.Genre;
import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;

import java.util.List;

public class AdapterAllGenre extends RecyclerView.Adapter<AdapterAllGenre.holder>{
    Context konteks;
    List<Genre> data;

    public AdapterAllGenre(Context konteks, List<Genre> data) {
        this.konteks = konteks;
        this.data = data;
    }

    @NonNull
    @Override
    public holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // This placeholder View is always replaced, because both branches below inflate a real
        // layout. Both layouts must contain a TextView with id nama_manga, or the holder's lookup
        // returns null.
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
        // Only the title is bound here. The click listener is attached once per holder in its
        // constructor rather than on every bind.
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
                    Intent detail = new Intent(konteks, GenreMangaActivity.class);
                    // The position is read when the tap happens, so a recycled holder sends the
                    // genre it currently shows. The whole Genre object is passed, so it must be a
                    // type that Intent extras accept, such as Parcelable or Serializable.
                    detail.putExtra(Constant.GENRE, data.get(getAdapterPosition()));
                    konteks.startActivity(detail);
                }
            });
        }
    }
}
