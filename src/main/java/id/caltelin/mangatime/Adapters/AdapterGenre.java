/*
 * Shows each Genre's title in a RecyclerView row, and a tap opens GenreMangaActivity for that
 * genre, passing the Genre object under Constant.GENRE. The row layout is chosen from
 * Constant.isNightMode when each holder is created.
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

public class AdapterGenre extends RecyclerView.Adapter<AdapterGenre.holder> {

    Context konteks;
    List<Genre> data;

    public AdapterGenre(Context konteks, List<Genre> data) {
        this.konteks = konteks;
        this.data = data;
    }

    @NonNull
    @Override
    public holder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View v  = new View(konteks);
        // The night or day row layout is fixed per holder at creation, so holders already built
        // keep theirs.
        if(Constant.isNightMode){
            v = LayoutInflater.from(konteks).inflate(R.layout.item_genre_night, viewGroup, false);
        }else {
            v = LayoutInflater.from(konteks).inflate(R.layout.item_genre, viewGroup, false);
        }
        return new holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull holder holder, int i) {
        holder.mGenreText.setText(data.get(i).getJudul());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class holder extends RecyclerView.ViewHolder{

        TextView mGenreText;

        public holder(View v){
            super(v);
            mGenreText = v.findViewById(R.id.genre_text);
            // The position is read when the row is tapped, so the genre sent matches the row on
            // screen even after the holder has been recycled.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent   = new Intent(konteks, GenreMangaActivity.class);
                    // The Genre goes into the Intent whole, so for this putExtra call to compile
                    // it must be Parcelable or Serializable.
                    intent.putExtra(Constant.GENRE, data.get(getAdapterPosition()));
                    konteks.startActivity(intent);
                }
            });
        }

    }

}
