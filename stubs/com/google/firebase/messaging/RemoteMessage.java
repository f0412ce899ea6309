/*
 * Stand-in for Firebase's RemoteMessage (the push server client; the server is not here).
 * It reads a message from the bundle it was handed: "from", "to", "collapse_key", "message_id",
 * "message_type", "sent_time" (long), "ttl" (int), "data" (a bundle of strings) and "notification"
 * (a bundle; absent for a data-only message) with "title", "title_loc_key", "title_loc_args"
 * (String[]), "body", "body_loc_key", "body_loc_args", "icon", "color", "sound", "tag",
 * "click_action" and "link".
 */
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }

    public String getFrom() { return mBundle.getString("from"); }
    public String getTo() { return mBundle.getString("to"); }
    public String getCollapseKey() { return mBundle.getString("collapse_key"); }
    public String getMessageId() { return mBundle.getString("message_id"); }
    public String getMessageType() { return mBundle.getString("message_type"); }
    public long getSentTime() { return mBundle.getLong("sent_time"); }
    public int getTtl() { return mBundle.getInt("ttl"); }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        Bundle bundle = mBundle.getBundle("data");
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                data.put(key, bundle.getString(key));
            }
        }
        return data;
    }

    public Notification getNotification() {
        Bundle bundle = mBundle.getBundle("notification");
        return bundle == null ? null : new Notification(bundle);
    }

    public static class Notification {
        private final Bundle mBundle;

        Notification(Bundle bundle) {
            mBundle = bundle;
        }

        public String getTitle() { return mBundle.getString("title"); }
        public String getTitleLocalizationKey() { return mBundle.getString("title_loc_key"); }
        public String[] getTitleLocalizationArgs() { return mBundle.getStringArray("title_loc_args"); }
        public String getBody() { return mBundle.getString("body"); }
        public String getBodyLocalizationKey() { return mBundle.getString("body_loc_key"); }
        public String[] getBodyLocalizationArgs() { return mBundle.getStringArray("body_loc_args"); }
        public String getIcon() { return mBundle.getString("icon"); }
        public String getColor() { return mBundle.getString("color"); }
        public String getSound() { return mBundle.getString("sound"); }
        public String getTag() { return mBundle.getString("tag"); }
        public String getClickAction() { return mBundle.getString("click_action"); }

        public Uri getLink() {
            String link = mBundle.getString("link");
            return link == null ? null : Uri.parse(link);
        }
    }
}
