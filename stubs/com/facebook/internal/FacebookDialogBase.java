/*
 * Stand-in for the Facebook SDK's dialog base (share, message, game request and invite dialogs).
 * The dialogs are Facebook's screens: show() asks for one with an Intent carrying the content, and
 * its answer comes back through onActivityResult: "error_message" is an error, RESULT_OK otherwise
 * a success read from the Intent's extras, anything else a cancel.
 */
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

public abstract class FacebookDialogBase<CONTENT, RESULT> {
    public static final String ACTION_DIALOG = "com.facebook.platform.DIALOG";

    private final Activity mActivity;
    private final int mRequestCode;
    private final String mDialogName;
    private FacebookCallback<RESULT> mCallback;

    protected FacebookDialogBase(Activity activity, int requestCode, String dialogName) {
        mActivity = activity;
        mRequestCode = requestCode;
        mDialogName = dialogName;
    }

    /** The content as the dialog receives it. */
    protected abstract Bundle toExtras(CONTENT content);

    /** The dialog's answer as its caller receives it. */
    protected abstract RESULT toResult(Bundle extras);

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<RESULT> callback) {
        mCallback = callback;
        callbackManager.registerCallback(mRequestCode, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                onDialogResult(resultCode, data);
            }
        });
    }

    public void show(CONTENT content) {
        Intent intent = new Intent(ACTION_DIALOG);
        intent.putExtra("dialog", mDialogName);
        intent.putExtra("app_id", FacebookSdk.getApplicationId());
        intent.putExtras(toExtras(content));
        mActivity.startActivityForResult(intent, mRequestCode);
    }

    private void onDialogResult(int resultCode, Intent data) {
        if (mCallback == null) {
            return;
        }
        String error = data == null ? null : data.getStringExtra("error_message");
        if (error != null) {
            mCallback.onError(new FacebookException(error));
        } else if (resultCode == Activity.RESULT_OK && data != null) {
            mCallback.onSuccess(toResult(data.getExtras() == null ? new Bundle() : data.getExtras()));
        } else {
            mCallback.onCancel();
        }
    }
}
