/* Stand-in for the Facebook SDK's AppInviteDialog: Facebook's screen that invites friends to the app. */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.model.AppInviteContent;

/**
 * Result ignores the returned extras; the SDK's Result keeps them as data.
 */
public class AppInviteDialog extends FacebookDialogBase<AppInviteContent, AppInviteDialog.Result> {
    public static final int REQUEST_CODE = 64210;

    public static class Result {
    }

    public AppInviteDialog(Activity activity) {
        super(activity, REQUEST_CODE, "appinvite");
    }

    @Override
    protected Bundle toExtras(AppInviteContent content) {
        return content.getExtras();
    }

    @Override
    protected Result toResult(Bundle extras) {
        return new Result();
    }
}
