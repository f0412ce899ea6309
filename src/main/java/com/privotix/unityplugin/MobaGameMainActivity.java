package com.privotix.unityplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.privotix.unityplugin.ui.PromptDialog;

/**
 * The launcher's base: it starts the game activity once nothing is waited for, starts the game
 * again when the game activity asks for it (tag 2000), loads the additional dex and shows the
 * error dialogs.
 */
public class MobaGameMainActivity extends Activity {

    private static final String TAG = "MobaGameMainActivity";

    // The APK asset with the additional classes that AddtionDexLoader hands to the class loader.
    private static final String ADDTION_DEX_APK_NAME = "addtiondex.apk";

    protected boolean mNeedWaitSplashFinished = false;
    protected boolean mNeedWaitExtrat = false;
    // Set and cleared by the subclass's progress loop, which calls CheckNextLoadStep itself.
    protected boolean mNeedWaitPercentFinished = false;
    protected boolean m_bIsNoSpaceErrorShown = false;

    /** True when an unpack was started (it goes on to CheckNextLoadStep by itself). */
    protected boolean CheckNeedReExtratResource() {
        return false;
    }

    /** Starts the game activity, unless the splash or an unpack is still waited for. */
    protected void CheckNextLoadStep() {
        if (mNeedWaitSplashFinished || mNeedWaitExtrat) {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "CheckNextLoadStep, wait splash: " + mNeedWaitSplashFinished + ", wait extract: " + mNeedWaitExtrat);
            }
            return;
        }
        // The game activity's notification bundle and deep link come in this launcher's intent.
        Intent intent = new Intent(this, MobaGameUnityActivity.class);
        intent.putExtras(getIntent());
        intent.setData(getIntent().getData());
        startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // 2000: the game activity ended itself to restart
        if (Utile.GetBuddleTag(this) == 2000) {
            Utile.ResetBuddleTag(this);
            if (!CheckNeedReExtratResource()) {
                CheckNextLoadStep();
            }
        }
    }

    protected void LoadDexFromAPK() {
        AddtionDexLoader.Load(this, ADDTION_DEX_APK_NAME);
    }

    protected void ShowErrorDialog(final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MobaGameMainActivity.this)
                        .setTitle("oops")
                        .setMessage(error)
                        .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
            }
        });
    }

    public void ShowNoSpaceError() {
        // Shown once; OK opens the storage settings and closes the launcher.
        if (m_bIsNoSpaceErrorShown) {
            return;
        }
        m_bIsNoSpaceErrorShown = true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new PromptDialog(MobaGameMainActivity.this)
                        .setDialogType(PromptDialog.DIALOG_TYPE_WARNING)
                        .setAnimationEnable(true)
                        .setContentText(R.string.SpaceTips)
                        .setPositiveListener(R.string.button_ok, new PromptDialog.OnPositiveListener() {
                            @Override
                            public void onClick(PromptDialog dialog) {
                                startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
                                dialog.dismiss();
                                finishAffinity();
                            }
                        }).show();
            }
        });
    }
}
