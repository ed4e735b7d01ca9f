/*
 * Renders the results layout into a PNG through AssessmentResultShareBuilder and saves it in the
 * app cache under an Images directory. It then opens a chooser for an ACTION_SEND intent that
 * carries a FileProvider URI, a subject and HTML text. Screen, data and layout are all reached
 * through task.listener, so it depends on the ShareClickListener created by the results screen.
 */
package us.brinonex.elsa.screens.game.assessment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;

import us.brinonex.elsa.R;
import us.brinonex.elsa.utils.FileUtils;

class ShareImageRunnable implements Runnable {
    final ShareImageTask task;

    ShareImageRunnable(ShareImageTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new AssessmentResultShareBuilder(task.listener.screen, task.listener.data)
                .createShareBitmap(task.listener.layout)
                .compress(Bitmap.CompressFormat.PNG, 100, bytes);

        File imageDirFile = FileUtils.getDirectoryFile(task.listener.screen
                .getCacheDir().getAbsolutePath() + File.separator + "/Images", false);
        // The file name is fixed, so each share overwrites the previous image.
        File imageFile = new File(imageDirFile.getAbsolutePath() +
                "/assessment_game_report.png");
        FileUtils.saveImageFile(bytes, imageFile.getAbsolutePath());
        // The package name is used as the FileProvider authority. getUriForFile throws
        // IllegalArgumentException unless a provider with that authority covers this cache path.
        Uri fileUri = FileProvider.getUriForFile(task.listener.screen, task.listener.screen.getPackageName(), imageFile);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        // Grants the receiving app read access to the content URI, without which it could not open
        // the cached file.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, fileUri);

        String assessmentSubject = task.listener.screen.getString(R.string.assessment_share_subject);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, assessmentSubject);

        String shareContent = task.listener.screen.getString(R.string.assessment_share_content);
        String appUrl = "<a>https://app-share.example/application/app</a>";
        // The link markup is appended before Html.fromHtml, so the extra text is styled text
        // rather than a plain string.
        shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareContent + appUrl));
        task.listener.screen.startActivity(Intent.createChooser(shareIntent, task.listener.screen.getString(R.string.share_using)));
    }
}
