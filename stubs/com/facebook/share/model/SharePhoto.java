// Stand-in for the Facebook SDK's SharePhoto: built by the app, never read, since no Facebook app is here to share with.
package com.facebook.share.model;

import android.graphics.Bitmap;

public final class SharePhoto {

    public static final class Builder {

        public Builder setBitmap(Bitmap bitmap) {
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto();
        }
    }
}
