/* Stand-in for the Facebook SDK's GameRequestContent: a game request to friends. */
package com.facebook.share.model;

import android.os.Bundle;

public class GameRequestContent {
    private final Bundle mExtras;

    private GameRequestContent(Bundle extras) {
        mExtras = extras;
    }

    public Bundle getExtras() {
        return new Bundle(mExtras);
    }

    public static class Builder {
        private final Bundle mExtras = new Bundle();

        /** Sets one field of the request (message, title, data, to, object_id, action_type, ...). */
        public Builder set(String name, String value) {
            mExtras.putString(name, value);
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(new Bundle(mExtras));
        }
    }
}
