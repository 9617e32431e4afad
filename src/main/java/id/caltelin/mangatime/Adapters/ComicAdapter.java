/*
 * Shows one comic page per image URL string, loading each one with Glide into the row's ImageView.
 * Each bind shows the row's progress layout, and the listener hides it and gives the image a white
 * background once the drawable is ready. A failed load leaves the progress layout showing. Both
 * listener methods return false, so Glide still applies its own result or error handling to the
 * view.
 */
package id.caltelin.mangatime.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import id.caltelin.mangatime.R;

import java.util.List;

public class ComicAdapter extends RecyclerView.Adapter<ComicAdapter.holder> {
    Context konteks;
    /**
     * Page image URLs, one row each, in reading order as given.
     */
    List<String> data;

    public ComicAdapter(Context konteks, List<String> data) {
        this.konteks = konteks;
        this.data = data;
    }

    @NonNull
    @Override
    public holder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View v  = LayoutInflater.from(konteks).inflate(R.layout.item_comic, viewGroup, false);
        return new holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final holder holder, int i) {
        // Shown again on every bind because a recycled holder may have had it hidden by its
        // previous page.
        holder.mProgressbar.setVisibility(View.VISIBLE);
        Glide.with(konteks).load(data.get(i)).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Drawable> target, boolean b) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                holder.mProgressbar.setVisibility(View.GONE);
                // The white background is set only once an image has arrived.
                holder.mImageComic.setBackgroundColor(Color.WHITE);
                return false;
            }
        }).into(holder.mImageComic);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    public class holder extends RecyclerView.ViewHolder{

        ImageView mImageComic;
        LinearLayout mProgressbar;

        public holder(View v){
            super(v);
            mImageComic = v.findViewById(R.id.image_comic);
            mProgressbar    = v.findViewById(R.id.progressbar);
        }

    }
}
