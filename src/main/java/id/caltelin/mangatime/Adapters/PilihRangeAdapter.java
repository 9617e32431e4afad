/*
 * Binds each Chapter into a checkbox row and builds a chapter range from two taps. A row's tick
 * means the chapter is in PilihRangeChapter.dataSelected. The first tap adds to that list and
 * rebinds the row. The second tap finds both ends by their index in data, copies the span between
 * them, and sends it back as JSON. It then finishes the activity.
 */
package id.caltelin.mangatime.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import id.caltelin.mangatime.Activities.PilihRangeChapter;
import id.caltelin.mangatime.Models.Chapter;
import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;

import java.util.ArrayList;

/**
 * One row per chapter. The first tap marks one end of the range and the second tap the other
 * (both kept in PilihRangeChapter.dataSelected); the chapters between them, both ends included,
 * then go back to PilihChapterActivity as result 223 with "ranged", a JSON array of Chapter.
 */
public class PilihRangeAdapter extends RecyclerView.Adapter<PilihRangeAdapter.holder> {
    /**
     * Must be the hosting Activity: the click handler casts it to set the result and finish.
     */
    Context konteks;
    /**
     * The order of this list sets the order of the range.
     */
    ArrayList<Chapter> data;

    public PilihRangeAdapter(Context konteks, ArrayList<Chapter> data) {
        this.konteks = konteks;
        this.data = data;
    }

    @NonNull
    @Override
    public holder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View v;
        if (Constant.isNightMode) {
            v = LayoutInflater.from(konteks).inflate(R.layout.item_pilih_chapter_night, viewGroup, false);
        } else {
            v = LayoutInflater.from(konteks).inflate(R.layout.item_pilih_chapter, viewGroup, false);
        }
        return new holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull holder holder, int position) {
        holder.mChapterText.setText(data.get(position).getJudul());
        // Ticked when dataSelected contains this chapter by Chapter.equals.
        holder.mCheckChapter.setChecked(PilihRangeChapter.dataSelected.contains(data.get(position)));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class holder extends RecyclerView.ViewHolder {
        TextView mChapterText;
        CheckBox mCheckChapter;

        public holder(View v) {
            super(v);
            mChapterText = v.findViewById(R.id.chapter_text);
            mCheckChapter = v.findViewById(R.id.check_chapter);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap only adds; tapping a ticked row again adds it a second time.
                    PilihRangeChapter.dataSelected.add(data.get(getAdapterPosition()));
                    // Rebinds the tapped row so its tick appears before the range is decided.
                    notifyItemChanged(getAdapterPosition());
                    // One end alone: wait for the second tap.
                    if (PilihRangeChapter.dataSelected.size() < 2) {
                        return;
                    }
                    // With ten chapters, taps on index 7 then index 2 give subList(2, 8): indexes
                    // 2 to 7, six chapters. The +1 is needed because subList's end is exclusive.
                    // Tapping the same row twice gives one chapter. The new ArrayList copies the
                    // subList view before serializing.
                    int first = data.indexOf(PilihRangeChapter.dataSelected.get(0));
                    int second = data.indexOf(PilihRangeChapter.dataSelected.get(1));
                    ArrayList<Chapter> ranged = new ArrayList<>(data.subList(Math.min(first, second), Math.max(first, second) + 1));
                    Intent result = new Intent();
                    // Gson from PilihRangeChapter turns the range into the JSON array the caller
                    // reads back.
                    result.putExtra("ranged", PilihRangeChapter.gson.toJson(ranged));
                    ((Activity) konteks).setResult(223, result);
                    ((Activity) konteks).finish();
                }
            });
        }
    }
}
