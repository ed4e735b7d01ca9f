// Stand-in for the Facebook SDK's ShareHashtag: built by the app, never read, since no Facebook app is here to share with.
package com.facebook.share.model;

public class ShareHashtag {

    public static class Builder {

        public Builder setHashtag(String hashtag) {
            return this;
        }

        public ShareHashtag build() {
            return new ShareHashtag();
        }
    }
}
