/* Stand-in for the Facebook SDK's MessageDialog: Messenger's screen that sends a link to friends. */
package com.facebook.share.widget;

import android.app.Activity;

public class MessageDialog extends ShareDialog {
    public static final int REQUEST_CODE = 64208;

    public MessageDialog(Activity activity) {
        super(activity, REQUEST_CODE, "message");
    }
}
