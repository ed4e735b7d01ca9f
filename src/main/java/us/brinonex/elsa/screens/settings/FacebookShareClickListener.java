/*
 * Keeps the dialogs it is given. On a click it builds photo content with a fixed hashtag and the
 * bundled share image, shows the Facebook share dialog, and then cancels the options dialog.
 */
package us.brinonex.elsa.screens.settings;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.facebook.CallbackManager;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import us.brinonex.elsa.R;

/**
 * Shares the app picture to Facebook through the share dialog, then closes the share options.
 */
final class FacebookShareClickListener implements View.OnClickListener {
    private final SettingsAndSharingDialogHelper helper;
    private final ShareDialog shareDialog;
    private final CallbackManager callbackManager;
    private final Dialog dialog;

    FacebookShareClickListener(SettingsAndSharingDialogHelper helper, ShareDialog shareDialog,
                               CallbackManager callbackManager, Dialog dialog) {
        this.helper = helper;
        this.shareDialog = shareDialog;
        this.callbackManager = callbackManager;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // With no share dialog, sharing is skipped, but the options dialog is still closed.
        if (shareDialog != null) {
            Bitmap image = BitmapFactory.decodeResource(view.getResources(), R.drawable.elsa_share_image);
            SharePhotoContent.Builder builder = new SharePhotoContent.Builder()
                    .setShareHashtag(new ShareHashtag.Builder().setHashtag("#ELSASpeak").build());
            // decodeResource returns null when the image cannot be decoded; the content is then
            // shared with only the hashtag.
            if (image != null) {
                builder.addPhoto(new SharePhoto.Builder().setBitmap(image).build());
            }
            shareDialog.show(builder.build());
        }
        // cancel, unlike dismiss, also runs any cancel listener set on the dialog.
        if (dialog != null) {
            dialog.cancel();
        }
    }
}
