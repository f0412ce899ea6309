/* Stand-in for the Facebook SDK's GameRequestContent: a game request to friends. */
package com.facebook.share.model;

import android.os.Bundle;

/**
 * Keeps the request as a Bundle of dialog extras, copied on build and on getExtras, where the
 * SDK's class gives one getter per field.
 */
public class GameRequestContent {
    public enum ActionType {
        SEND, ASKFOR, TURN
    }

    private final Bundle mExtras;

    private GameRequestContent(Bundle extras) {
        mExtras = extras;
    }

    public Bundle getExtras() {
        return new Bundle(mExtras);
    }

    public static class Builder {
        private final Bundle mExtras = new Bundle();

        public Builder setMessage(String message) {
            mExtras.putString("message", message);
            return this;
        }

        public Builder setTo(String to) {
            mExtras.putString("to", to);
            return this;
        }

        public Builder setData(String data) {
            mExtras.putString("data", data);
            return this;
        }

        public Builder setTitle(String title) {
            mExtras.putString("title", title);
            return this;
        }

        public Builder setObjectId(String objectId) {
            mExtras.putString("object_id", objectId);
            return this;
        }

        /** Sent as "action_type": send, askfor or turn. */
        public Builder setActionType(ActionType actionType) {
            mExtras.putString("action_type", actionType.name().toLowerCase());
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(new Bundle(mExtras));
        }
    }
}
