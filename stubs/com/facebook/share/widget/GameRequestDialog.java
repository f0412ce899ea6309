/* Stand-in for the Facebook SDK's GameRequestDialog: Facebook's screen that sends a game request. */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Recipients come from the "to" list of the returned extras; a missing list gives an empty one,
 * not null.
 */
public class GameRequestDialog extends FacebookDialogBase<GameRequestContent, GameRequestDialog.Result> {
    public static final int REQUEST_CODE = 64209;

    public static class Result {
        private final String mRequestId;
        private final List<String> mRecipients;

        Result(String requestId, List<String> recipients) {
            mRequestId = requestId;
            mRecipients = recipients;
        }

        public String getRequestId() {
            return mRequestId;
        }

        public List<String> getRequestRecipients() {
            return mRecipients;
        }
    }

    public GameRequestDialog(Activity activity) {
        super(activity, REQUEST_CODE, "apprequests");
    }

    @Override
    protected Bundle toExtras(GameRequestContent content) {
        return content.getExtras();
    }

    @Override
    protected Result toResult(Bundle extras) {
        List<String> recipients = extras.getStringArrayList("to");
        return new Result(extras.getString("request"), recipients == null ? new ArrayList<String>() : recipients);
    }
}
