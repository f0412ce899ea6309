/* Stand-in for the Facebook SDK's AppInviteContent: an invitation to the app, with its promotion. */
package com.facebook.share.model;

import android.os.Bundle;

/**
 * Keeps the invite as a Bundle of dialog extras, where the SDK's class gives one getter per field.
 */
public class AppInviteContent {
    private final Bundle mExtras;

    private AppInviteContent(Bundle extras) {
        mExtras = extras;
    }

    public Bundle getExtras() {
        return new Bundle(mExtras);
    }

    public static class Builder {
        private final Bundle mExtras = new Bundle();

        public Builder setApplinkUrl(String url) {
            mExtras.putString("app_link_url", url);
            return this;
        }

        public Builder setPreviewImageUrl(String url) {
            mExtras.putString("preview_image_url", url);
            return this;
        }

        public Builder setPromotionDetails(String promotionText, String promotionCode) {
            mExtras.putString("promo_text", promotionText);
            mExtras.putString("promo_code", promotionCode);
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent(new Bundle(mExtras));
        }
    }
}
