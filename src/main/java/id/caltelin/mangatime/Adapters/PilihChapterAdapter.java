/*
 * Binds each Chapter into a checkbox row and toggles it on tap. Picking chapters works on two
 * shared pieces of state: Chapter.isChecked() on the row's own object, and the static
 * PilihChapterActivity.dataSelected list. A tap changes both. It then rebinds the row so the box
 * matches isChecked(), and rewrites the counter from the list's size. Removal depends on
 * isClicked, which decides whether dataSelected holds the rows' own objects or copies.
 */
package id.caltelin.mangatime.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import id.caltelin.mangatime.Activities.PilihChapterActivity;
import id.caltelin.mangatime.Models.Chapter;
import id.caltelin.mangatime.R;
import id.caltelin.mangatime.Tools.Constant;

import java.util.Iterator;
import java.util.List;

/**
 * One row per chapter with a tick showing Chapter.isChecked(). A tap flips the tick and keeps
 * PilihChapterActivity.dataSelected and its "N Terpilih" counter in step.
 */
public class PilihChapterAdapter extends RecyclerView.Adapter<PilihChapterAdapter.holder> {
    /**
     * True once a range came back from PilihRangeChapter: dataSelected then holds copies read from
     * JSON, not the rows' own objects, so a row is found in it by title.
     */
    public static boolean isClicked = false;
    /**
     * Used only to inflate the rows.
     */
    Context konteks;
    List<Chapter> data;

    /**
     * The list is kept by reference, so flipping isChecked() on its items also changes the
     * caller's chapters.
     */
    public PilihChapterAdapter(Context konteks, List<Chapter> data) {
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
        // The tick comes from the chapter itself, not from dataSelected, so both must be kept in
        // step.
        holder.mCheckChapter.setChecked(data.get(position).isChecked());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * With isClicked false, remove(chapter) takes out one entry that Chapter.equals matches.
     * Otherwise every entry with the same title goes. For example, if dataSelected holds JSON
     * copies titled "Ch 1" and "Ch 2", unticking the row "Ch 2" drops that copy.
     */
    private void unselect(Chapter chapter) {
        if (!isClicked) {
            PilihChapterActivity.dataSelected.remove(chapter);
            return;
        }
        for (Iterator<Chapter> it = PilihChapterActivity.dataSelected.iterator(); it.hasNext(); ) {
            if (it.next().getJudul().equals(chapter.getJudul())) {
                it.remove();
            }
        }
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
                    Chapter chapter = data.get(getAdapterPosition());
                    // Flipped first, so the check below sees the new state.
                    chapter.setChecked(!chapter.isChecked());
                    if (chapter.isChecked()) {
                        PilihChapterActivity.dataSelected.add(chapter);
                    } else {
                        unselect(chapter);
                    }
                    // Rebinds the row so the checkbox shows the flipped isChecked().
                    notifyItemChanged(getAdapterPosition());
                    // Three entries in dataSelected give "3 Terpilih".
                    PilihChapterActivity.mJumlahTerpilih.setText(PilihChapterActivity.dataSelected.size() + " Terpilih");
                }
            });
        }
    }
}
