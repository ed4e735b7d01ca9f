package us.brinonex.elsa.screens.share

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.view.View
import androidx.core.content.FileProvider
import us.brinonex.elsa.R
import us.brinonex.elsa.utils.FileUtils
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Shares a text with a deep link that carries the given parameters. Keys starting with "$" are
 * link preview data and stay out of the link. The chosen app is reported to
 * ApplicationSelectorReceiver.
 */
class ShareLinkGenerator(private val activity: Activity,
                         private val featureId: String?,
                         private val text: String?,
                         private val subject: String?,
                         private val params: Map<String, String>?) {

    fun getLink(): String {
        val builder = Uri.Builder().scheme(LINK_SCHEME).authority(LINK_HOST)
        if (!featureId.isNullOrEmpty()) {
            builder.appendQueryParameter("~feature", featureId)
        }
        params?.forEach { (key, value) ->
            if (!key.startsWith("$")) {
                builder.appendQueryParameter(key, value)
            }
        }
        return builder.build().toString()
    }

    /**
     * An empty text gives just the link; "Hi" gives "Hi " followed by the link.
     */
    private fun getShareText(link: String): String = if (text.isNullOrEmpty()) link else "$text $link"

    fun share() {
        val link = getLink()
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, subject ?: "")
        intent.putExtra(Intent.EXTRA_TEXT, getShareText(link))
        startChooser(intent, link)
    }

    fun shareWithBitmap(view: View?) {
        // A null view, or one that has not been laid out and so has zero size, falls back to a
        // text-only share.
        if (view == null || view.width <= 0 || view.height <= 0) {
            share()
            return
        }
        // The bitmap takes the view's current size, and draw captures what the view shows right
        // now.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val bytes = ByteArrayOutputStream()
        // PNG is lossless, so the quality value is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes)
        val imageDir = FileUtils.getDirectoryFile(activity.cacheDir.absolutePath + File.separator + "Images", false)
        // The file name is fixed, so each share overwrites the previous image.
        val imageFile = File(imageDir.absolutePath + File.separator + "share_image.png")
        FileUtils.saveImageFile(bytes, imageFile.absolutePath)
        // The package name must be the authority of a declared FileProvider whose paths include
        // this cache folder; otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(activity, activity.packageName, imageFile)

        val link = getLink()
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/png"
        // The read grant lets the receiving app open the content URI.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject ?: "")
        intent.putExtra(Intent.EXTRA_TEXT, getShareText(link))
        startChooser(intent, link)
    }

    private fun startChooser(intent: Intent, link: String) {
        val title = activity.getString(R.string.share_using)
        // A chooser with an IntentSender exists from API 22; older devices get a plain chooser
        // that reports no selection.
        val chooser = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            val receiver = Intent(activity, ApplicationSelectorReceiver::class.java)
            receiver.putExtra("~feature", featureId)
            receiver.putExtra("~referring_link", link)
            // task and module_id are forwarded only when the params contain them.
            params?.get("task")?.let { receiver.putExtra("task", it) }
            params?.get("module_id")?.let { receiver.putExtra("module_id", it) }
            // Mutability is required on API 31 and above so the system can add the chosen
            // component to the broadcast. With request code 0 and FLAG_UPDATE_CURRENT, each share
            // replaces the previous intent's extras.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            val pendingIntent = PendingIntent.getBroadcast(activity, 0, receiver, flags)
            Intent.createChooser(intent, title, pendingIntent.intentSender)
        } else {
            Intent.createChooser(intent, title)
        }
        activity.startActivity(chooser)
    }

    companion object {
        /**
         * The scheme and host form the start of every generated link.
         */
        const val LINK_SCHEME = "elsaspeak"
        const val LINK_HOST = "open"
    }
}
