// Stand-in for the com.stfalcon.frescoimageviewer library (not served by any registry): a
// full-screen dialog paging through the images from a start position, with the overlay view on top.
// Pages load with Glide instead of Fresco's pipeline; they show the hierarchy's failure image when
// a load fails and are capped at the request builder's ResizeOptions.
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.List;

public class ImageViewer {

    public interface OnImageChangeListener {
        void onImageChange(int position);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    private final Builder<?> builder;
    private Dialog dialog;

    private ImageViewer(Builder<?> builder) {
        this.builder = builder;
    }

    public static ImageRequestBuilder createImageRequestBuilder() {
        return ImageRequestBuilder.newBuilderWithSource(Uri.parse(""));
    }

    /**
     * Closes the viewer; the dismiss listener hears of it once, whatever closed it.
     */
    public void onDismiss() {
        dialog.dismiss();
    }

    private ImageViewer show() {
        final Context context = builder.context;
        final ViewPager pager = new ViewPager(context);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return builder.images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page is a plain ImageView with no zoom handling, so a pinch does not zoom a
                // page here as it does on the library's zoomable drawee pages.
                ImageView page = new ImageView(context);
                RequestOptions options = new RequestOptions().fitCenter();
                Drawable failure = builder.hierarchy == null ? null : builder.hierarchy.getFailureImage();
                if (failure != null) options = options.error(failure);
                ResizeOptions size = builder.request == null ? null : builder.request.getResizeOptions();
                if (size != null) options = options.override(size.width, size.height);
                Glide.with(context).load(builder.images.get(position)).apply(options).into(page);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        int start = Math.max(0, Math.min(builder.startPosition, builder.images.size() - 1));
        pager.setCurrentItem(start, false);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (builder.changeListener != null) builder.changeListener.onImageChange(position);
            }
        });
        final GestureDetector swipe = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Any fling that is more vertical than horizontal closes the viewer at once,
                // whatever its direction or distance; the library instead lets the image be
                // dragged away vertically and animates the dismissal.
                if (builder.swipeToDismiss && Math.abs(velocityY) > Math.abs(velocityX)) {
                    onDismiss();
                    return true;
                }
                return false;
            }
        });
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return swipe.onTouchEvent(event);
            }
        });

        FrameLayout root = new FrameLayout(context);
        root.addView(pager);
        if (builder.overlay != null) {
            if (builder.overlay.getParent() != null) {
                ((ViewGroup) builder.overlay.getParent()).removeView(builder.overlay);
            }
            root.addView(builder.overlay);
        }
        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(root);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (builder.dismissListener != null) builder.dismissListener.onDismiss();
            }
        });
        dialog.show();
        if (builder.changeListener != null && !builder.images.isEmpty()) builder.changeListener.onImageChange(start);
        return this;
    }

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private int startPosition;
        private boolean swipeToDismiss = true;
        private OnImageChangeListener changeListener;
        private OnDismissListener dismissListener;
        private View overlay;
        private GenericDraweeHierarchyBuilder hierarchy;
        private ImageRequestBuilder request;

        public Builder(Context context, List<T> images) {
            this.context = context;
            this.images = images;
        }

        public Builder<T> setStartPosition(int position) {
            this.startPosition = position;
            return this;
        }

        public Builder<T> allowSwipeToDismiss(boolean value) {
            this.swipeToDismiss = value;
            return this;
        }

        public Builder<T> setImageChangeListener(OnImageChangeListener listener) {
            this.changeListener = listener;
            return this;
        }

        public Builder<T> setOnDismissListener(OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public Builder<T> setOverlayView(View view) {
            this.overlay = view;
            return this;
        }

        public Builder<T> setCustomDraweeHierarchyBuilder(GenericDraweeHierarchyBuilder hierarchyBuilder) {
            this.hierarchy = hierarchyBuilder;
            return this;
        }

        public Builder<T> setCustomImageRequestBuilder(ImageRequestBuilder imageRequestBuilder) {
            this.request = imageRequestBuilder;
            return this;
        }

        public ImageViewer show() {
            return new ImageViewer(this).show();
        }
    }
}
