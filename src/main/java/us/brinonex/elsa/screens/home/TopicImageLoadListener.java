/*
 * Glide listener for a topic row's foreground image; it keeps the adapter, row holder and
 * background Uri so a failed load can be handed to TopicImageFailureRunnable.
 */
package us.brinonex.elsa.screens.home;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

class TopicImageLoadListener implements RequestListener<Drawable> {
    final ExploreScreen.ExploreTopicAdapter adapter;
    final ExploreScreen.ExploreTopicAdapter.TopicViewHolder viewHolder;
    final Uri uri;

    TopicImageLoadListener(ExploreScreen.ExploreTopicAdapter adapter, ExploreScreen.ExploreTopicAdapter.TopicViewHolder viewHolder, Uri uri) {
        this.adapter = adapter;
        this.viewHolder = viewHolder;
        this.uri = uri;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // Returning false lets Glide put the loaded drawable into the target as usual.
        return false;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        // The runnable is posted to the calling thread's looper rather than run inside the
        // callback; returning true stops Glide from applying its own failure handling to the
        // target.
        new Handler().post(new TopicImageFailureRunnable(this));
        return true;
    }
}
