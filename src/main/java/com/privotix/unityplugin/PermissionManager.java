/*
 * Bridges Android runtime permission requests to a Unity scene. Unity passes a semicolon-separated
 * permission list, and each entry is checked in order. Per call, at most the first missing
 * permission is asked for, or reported as needing a rationale. Outcomes go back to the Unity
 * object through UnitySendMessage as "permission|code" entries joined by ";". Two static flags set
 * from Unity decide how devices below API 23 and rationale cases are handled. The Activity must
 * forward onRequestPermissionsResult here, and only results carrying this class's request code are
 * acted on.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;

import com.unity3d.player.UnityPlayer;

public class PermissionManager {
    private static final String TAG = "PermissionManager";

    /**
     * When false, the default, devices below API 23 get every entry reported granted without any
     * check. When true, they go through the normal check path, which also ends in all-granted
     * there because IsPermissionGranted returns true below M.
     */
    public static void SetSDKINTBelow23Required(final boolean required) {
        mIsSDKINTBelow23Required = required;
    }

    /**
     * When true, a permission that needs a rationale is sent to Unity as a ShowRationale message
     * instead of being requested. RequestPermissionsAfterShowRationale then issues the system
     * request.
     */
    public static void SetShowRationale(final boolean showRationale) { mShouldShowRationale = showRationale; }
    /**
     * @param activity
     * @param permissions permissions to request. like "Manifest.permission.INTERNET;Manifest.permission.ACCESS_FINE_LOCATION"
     */
    public static void RequestUserPermissions(final Activity activity, String permissions) {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "RequestUserPermissions, permission: " + permissions);
        }
        // A null list is treated as empty. Below API 23 with the flag off it yields the payload
        // "|0"; otherwise it fails below with "|-1".
        if (permissions == null) {
            permissions = "";
        }
        // With the flag set on an old device, execution falls through. Because IsPermissionGranted
        // returns true below M, requestPermissions reports every entry as "name|0".
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "RequestUserPermissions, SDK_INT: " + android.os.Build.VERSION.SDK_INT +
                        ", isRequired: " + mIsSDKINTBelow23Required);
            }
            if (!mIsSDKINTBelow23Required) {
                // For the input "A;B" this sends "A|0;B|0", one result per entry.
                PermissionManager.onSuccess(permissions.replace(";", "|" + PackageManager.PERMISSION_GRANTED + ";")
                        + "|" + PackageManager.PERMISSION_GRANTED);
                return;
            }
        }

        // The empty string has no entries, so the payload is just "|-1".
        if (permissions.isEmpty()) {
            onFailed(permissions + "|" + PackageManager.PERMISSION_DENIED);
            return;
        }

        // String.split drops trailing empty strings, so "A;B;" gives two entries, but "A;;B" keeps
        // an empty middle entry.
        String[] perms = permissions.split(";");
        PermissionManager.requestPermissions(activity, perms);
    }

    /**
     * Asks the system for every listed permission without checking the current state first. The
     * answer comes back through onRequestPermissionsResult with kPERMISSION_REQUEST_CODE.
     */
    public static void RequestPermissionsAfterShowRationale(final Activity activity, String permissions) {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "RequestPermissionAfterShowRationale, permission: " + permissions);
        }
        if (permissions == null) {
            permissions = "";
        }

        if (permissions.isEmpty()) {
            onFailed(permissions + "|" + PackageManager.PERMISSION_DENIED);
            return;
        }


        String[] perms = permissions.split(";");
        ActivityCompat.requestPermissions(activity, perms, kPERMISSION_REQUEST_CODE);
    }

    /**
     * Starts at true, so it reports granted below API M and whenever any Throwable is caught.
     */
    public static boolean IsPermissionGranted(final Activity activity, final String permission) {
        boolean isPermissionGranted = true;
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int targetSdkVersion = GetTargetSdkVersion(activity);
                // A target below 23 uses PermissionChecker, which also consults the app-op state
                // that legacy-target apps can have revoked. A target of 23 or above uses the plain
                // runtime check. A failed lookup returns 0 and also takes the PermissionChecker
                // path.
                if (targetSdkVersion >= 23) {
                    isPermissionGranted = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
                }
                else {
                    isPermissionGranted = PermissionChecker.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
                }
                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "IsPermissionGranted, permission: " + permission
                            + ", isGranted: " + isPermissionGranted
                            + ", " + "SDK_INT: " + android.os.Build.VERSION.SDK_INT
                            + ", targetSdkVersion: " + targetSdkVersion
                    );
                }
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "IsPermissionGranted, Throwable: " + e.toString());
            }
        }
        return isPermissionGranted;
    }

    public static boolean ShouldShowRequestPermissionRationale(final Activity activity, final String permission) {
        boolean shouldShow = false;
        try {
            // Any Throwable leaves the result false, so the caller takes the direct-request path.
            shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "ShouldShowRequestPermissionRationale, Throwable: " + e.toString());
            }
        }
        return shouldShow;
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    public static int GetTargetSdkVersion(final Context context) {
        int targetSdkVersion = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            targetSdkVersion = packageInfo.applicationInfo.targetSdkVersion;
        }
        catch (PackageManager.NameNotFoundException e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "GetTargetSdkVersion, Throwable: " + e.toString());
            }
        }
        return targetSdkVersion;
    }

    private static boolean mIsSDKINTBelow23Required = false;
    private static boolean mShouldShowRationale = false;

    /**
     * Request code passed to the system and matched in onRequestPermissionsResult. Results
     * carrying any other code are ignored.
     */
    private static final int kPERMISSION_REQUEST_CODE = 10001;

    /**
     * The Unity GameObject that receives every message. The three strings below are the method
     * names invoked on it.
     */
    private static final String PERMISSION_GAMEOBJECT_NAME = "PermissionManagerPlugin";
    private static final String PERMISSION_REQUEST_SUCCESS = "RequestSuccess";
    private static final String PERMISSION_REQUEST_FAILED = "RequestFailed";
    private static final String PERMISSION_REQUEST_SHOW_RATIONALE = "ShowRationale";


    /**
     * Walks the entries in order and skips the granted ones. The first missing entry is handled
     * alone, and then the loop stops, so later entries are not looked at in this call. Example:
     * for ["A","B"] with A granted and B missing, only B is requested, and no message is sent
     * until the system result arrives. A caught Throwable sends no message at all.
     */
    private static void requestPermissions(final Activity activity, final String[] permissions) {
        try {
            boolean allGranted = true;
            for (String permission : permissions) {
                boolean isPermissionGranted = IsPermissionGranted(activity, permission);
                if (isPermissionGranted) {
                    // 기 설정된 퍼미션입니다
                    continue;
                }

                allGranted = false;

                // 거부한 후 다시 요청했을 경우 인지.
                boolean shouldShow = ShouldShowRequestPermissionRationale(activity, permission);

                if (shouldShow) {
                    if (Utile.isDebug()) {
                        Utile.LogDebug(TAG, "requestPermissions, permission: " + permission +
                                ", isGranted: " + isPermissionGranted +
                                ", should show request permission rationale");
                    }
                    // Unity receives only this entry, for example "B|-1".
                    if (mShouldShowRationale) {
                        onShowRequestPermissionRationale(permission + "|" + PackageManager.PERMISSION_DENIED);
                    }
                    else {
                        RequestPermissionsAfterShowRationale(activity, permission);
                    }
                }
                else {
                    if (Utile.isDebug()) {
                        Utile.LogDebug(TAG, "requestPermissions, permission: " + permission +
                                ", isGranted: " + isPermissionGranted
                        );
                    }
                    RequestPermissionsAfterShowRationale(activity, permission);
                }

                // Stops after the first missing entry, with allGranted already false, so no
                // success message follows.
                break;
            }

            // Only reached with every entry granted. Example: ["A","B"] gives "A|0;B|0".
            if (allGranted) {
                StringBuilder permissionResults = new StringBuilder();
                for (int i = 0; i < permissions.length; i++) {
                    if (i > 0) {
                        permissionResults.append(";");
                    }
                    permissionResults.append(permissions[i]);
                    permissionResults.append("|");
                    permissionResults.append(PackageManager.PERMISSION_GRANTED);
                }

                String result = permissionResults.toString();

                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "requestPermissions, all granted, permissionResults: " + result);
                }

                PermissionManager.onSuccess(result);
                return;
            }

        }
        catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "requestPermissions, Throwable: " + e.toString());
            }
        }
    }


    /**
     * All three senders turn null into "" before passing it to UnitySendMessage.
     */
    private static void onSuccess(String permissionResults) {
        if (permissionResults == null) {
            permissionResults = "";
        }
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onSuccess, " + "permissionResults:" + permissionResults);
        }

        UnityPlayer.UnitySendMessage(PERMISSION_GAMEOBJECT_NAME, PERMISSION_REQUEST_SUCCESS, permissionResults);
    }

    private static void onFailed(String permissionResults) {
        if (permissionResults == null) {
            permissionResults = "";
        }
        if (Utile.isDebug()) {
            Utile.LogWarn(TAG, "onFailed, " + "permissionResults:" + permissionResults);
        }

        UnityPlayer.UnitySendMessage(PERMISSION_GAMEOBJECT_NAME, PERMISSION_REQUEST_FAILED, permissionResults);
    }

    private static void onShowRequestPermissionRationale(String permissionResults) {
        if (permissionResults == null) {
            permissionResults = "";
        }
        if (Utile.isDebug()) {
            Utile.LogWarn(TAG, "onShowRequestPermissionRationale, " + "permissionResults:" + permissionResults);
        }

        UnityPlayer.UnitySendMessage(PERMISSION_GAMEOBJECT_NAME, PERMISSION_REQUEST_SHOW_RATIONALE, permissionResults);
    }

    // ====================== OnActivity Events ===============================
    public static void onRequestPermissionsResult(final int requestCode,
                                                  @NonNull final String permissions[], @NonNull final int grantResults[]) {

        // The do/while(false) below lets each outcome leave with a break after sending exactly one
        // message, or none if an exception is caught.
        switch (requestCode) {
            case kPERMISSION_REQUEST_CODE:
                StringBuilder permissionResults = new StringBuilder();

                do {
                    // Null arrays fail with an empty payload.
                    if (permissions == null || grantResults == null) {
                        if (Utile.isDebug()) {
                            Utile.LogError(TAG, "onRequestPermissionsResult, " + "requestCode:" + requestCode
                                    + ", permissions or grantResults is null");
                        }
                        PermissionManager.onFailed("");

                        break;
                    }

                    boolean allGranted = true;
                    // grantResults is indexed by permission position, so the two arrays are
                    // expected to be the same length. The full result string is built first, but
                    // it is sent only when everything is granted.
                    for (int i = 0; i < permissions.length; i++) {
                        if (i > 0) {
                            permissionResults.append(";");
                        }
                        permissionResults.append(permissions[i]);
                        permissionResults.append("|");
                        permissionResults.append(grantResults[i]);
                    }

                    if (Utile.isDebug()) {
                        Utile.LogDebug(TAG, "onRequestPermissionsResult, " + "requestCode:" + requestCode
                                + ", permissionResults: " + permissionResults.toString()
                        );
                    }

                    // 허용되지 않은 퍼미션이 있는지 검색한다.
                    try {
                        // The first denied entry is sent alone, for example "B|-1". The remaining
                        // entries are not reported.
                        for (int i = 0; i < grantResults.length; i++) {
                            int grantResult = grantResults[i];
                            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                                continue;
                            }
                            allGranted = false;

                            String permission = permissions[i];

                            if (Utile.isDebug()) {
                                Utile.LogWarn(TAG, "onRequestPermissionsResult, permission: " + permission +
                                        ", result: " + grantResult + ", was not be granted");
                            }

                            PermissionManager.onFailed(permission + "|" + grantResult);

                            break;
                        }
                    }
                    catch (Throwable e) {
                        if (Utile.isDebug()) {
                            Utile.LogError(TAG, "onRequestPermissionsResult, Throwable: " + e.toString());
                        }
                        // On a Throwable no message is sent, and the break leaves the do block.
                        allGranted = false;
                        break;
                    }
                    if (!allGranted) {
                        break;
                    }

                    // Empty arrays, which the platform passes when the request is interrupted,
                    // fail like an empty list.
                    String pResults = permissionResults.toString();
                    // For empty arrays pResults is "", so the payload is "|-1".
                    if (grantResults.length == 0) {
                        PermissionManager.onFailed(pResults + "|" + PackageManager.PERMISSION_DENIED);
                        break;
                    }
                    if (Utile.isDebug()) {
                        Utile.LogDebug(TAG, "onRequestPermissionsResult, all granted, permissionResults: " + pResults);
                    }
                    // Sends every entry, for example "A|0;B|0".
                    PermissionManager.onSuccess(pResults);
                }
                while (false);


                break;
        }
    }
}
