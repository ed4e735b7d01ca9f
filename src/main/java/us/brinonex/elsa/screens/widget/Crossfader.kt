/*
 * Fades between images loaded from URIs by keeping two ImageViews in a ViewSwitcher. `crossfade`
 * loads the new image with Glide into whichever child is hidden. Only when Glide reports the image
 * ready does a posted runnable call `showNext`, which runs the fade-out/fade-in pair. Each new
 * request removes any switch still queued by the previous one, so rapid calls end with at most one
 * pending switch. A failed load posts nothing, and the current image stays on screen.
 */
package us.brinonex.elsa.screens.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ViewSwitcher
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import us.brinonex.elsa.R

class Crossfader(context: Context, attrs: AttributeSet) : ViewSwitcher(context, attrs) {
    /**
     * Resource Glide shows in the hidden view on a failed load. It is read at each load, so
     * changes apply to later requests.
     */
    var errorImageId = R.color.black
    /**
     * Shared by all listeners so that a newer request can cancel the older one's queued switch.
     */
    private var nextRunnable: Runnable? = null

    init {
        configureAnimations()
        addImageViews()
    }

    private fun addImageViews() {
        // Exactly two children, one on each side of the switch.
        addView(ImageView(context))
        addView(ImageView(context))
    }

    private fun loadImage(view: ImageView, uri: Uri, listener: RequestListener<Drawable>) {
        Glide.with(view)
                .load(uri)
                .centerCrop()
                .error(errorImageId)
                .listener(listener)
                .into(view)
    }

    private fun configureAnimations() {
        inAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in)
        outAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out)
    }

    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        super.addView(child, index, params)
        // Only the first child starts visible; later children start invisible
        child?.visibility = if(childCount == 1) View.VISIBLE else View.INVISIBLE
    }

    /**
     * `nextView` stays the same child until `showNext` runs, so calls in quick succession all load
     * into the same hidden view.
     */
    fun crossfade(imageUrl: Uri) {
        (nextView as? ImageView)?.let {
            loadImage(it, imageUrl, ImageReadyListener(it))
        }
    }

    private inner class ImageReadyListener(private val imageView: ImageView) : RequestListener<Drawable> {

        init {
            // Remove any pending switch before a new one can be queued
            nextRunnable?.let { imageView.removeCallbacks(it)}
        }

        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
            // Returning false lets Glide apply the error resource. No switch is posted, so the
            // view that is showing keeps its image.
            return false
        }

        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            // Posting defers the switch until after Glide has set the drawable on the view.
            nextRunnable = Runnable { showNext() }
            imageView.post(nextRunnable)

            return false
        }
    }
}
