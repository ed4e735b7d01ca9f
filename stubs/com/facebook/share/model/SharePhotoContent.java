// Stand-in for the Facebook SDK's SharePhotoContent: built by the app, never read, since no Facebook app is here to share with.
package com.facebook.share.model;

public final class SharePhotoContent extends ShareContent {

    public static class Builder {

        public Builder addPhoto(SharePhoto photo) {
            return this;
        }

        public Builder setShareHashtag(ShareHashtag shareHashtag) {
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent();
        }
    }
}
