/* Stand-in for the Facebook SDK's ShareDialog: Facebook's screen that posts a link. */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

/**
 * toResult ignores the returned extras, which the SDK reads for the shared post's id.
 */
public class ShareDialog extends FacebookDialogBase<ShareLinkContent, Sharer.Result> {
    public static final int REQUEST_CODE = 64207;

    public ShareDialog(Activity activity) {
        this(activity, REQUEST_CODE, "share");
    }

    ShareDialog(Activity activity, int requestCode, String dialogName) {
        super(activity, requestCode, dialogName);
    }

    @Override
    protected Bundle toExtras(ShareLinkContent content) {
        return content.getExtras();
    }

    @Override
    protected Sharer.Result toResult(Bundle extras) {
        return new Sharer.Result();
    }
}
