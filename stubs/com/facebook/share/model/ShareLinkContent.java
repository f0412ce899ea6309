/* Stand-in for the Facebook SDK's ShareLinkContent: a link to share, with its title, text and image. */
package com.facebook.share.model;

import android.net.Uri;
import android.os.Bundle;

/**
 * Keeps the link as a Bundle of dialog extras with its Uris turned into text, where the SDK's
 * class gives one getter per field.
 */
public class ShareLinkContent {
    private final Bundle mExtras;

    private ShareLinkContent(Bundle extras) {
        mExtras = extras;
    }

    public Bundle getExtras() {
        return new Bundle(mExtras);
    }

    public static class Builder {
        private final Bundle mExtras = new Bundle();

        public Builder setContentUrl(Uri url) {
            mExtras.putString("link", url == null ? null : url.toString());
            return this;
        }

        public Builder setContentTitle(String title) {
            mExtras.putString("title", title);
            return this;
        }

        public Builder setContentDescription(String description) {
            mExtras.putString("description", description);
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            mExtras.putString("picture", imageUrl == null ? null : imageUrl.toString());
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(new Bundle(mExtras));
        }
    }
}
