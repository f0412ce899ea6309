/*
 * Forwards extraction events, posted as messages, to the activity's setters on the given looper's
 * thread.
 */
package com.privotix.unityplugin;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class ExtractProgressHandler extends Handler {

    private MobaGameMainActivityWithExtractor mMainActivity = null;

    /**
     * The activity must be non-null before any message arrives, because handleMessage calls it
     * unchecked.
     */
    public ExtractProgressHandler(Looper looper , MobaGameMainActivityWithExtractor main_activity) {
        super(looper);
        mMainActivity = main_activity;
    }

    // arg1 selects the extraction event: 1 total count, 2 progress, 3 error, 4 finished
    @Override
    public void handleMessage(Message msg) {

        // Unknown arg1 values are ignored; for 2 and 3, obj must be a String or null, or the cast
        // throws.
        if( msg.arg1 == 1 ) {
            mMainActivity.SetExtractTotalCount(msg.arg2);
        }
        else if( msg.arg1 == 2 ) {
            mMainActivity.SetExtractorProgress((String)msg.obj);
        }
        else if( msg.arg1 == 4 ) {
            mMainActivity.SetExtractorFinished();
        }
        else if( msg.arg1 == 3 ) {
            mMainActivity.SetExtractorError((String)msg.obj);
        }
    }
}
