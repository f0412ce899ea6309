/*
 * Broadcast receiver that rebuilds three static connectivity flags (Wi-Fi, mobile, VPN) on every
 * broadcast and then notifies the registered callbacks. The static getters return the flags from
 * the last broadcast handled, and all three are false before the first one. API 21 and later
 * enumerate every network; older versions query each type directly. Callbacks are added and
 * removed through a static list and called in registration order.
 */
package com.privotix.unityplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class NetworkStateReceiver extends BroadcastReceiver {

    private final static String TAG = "NetworkStateReceiver";

    private static boolean mIsWIFIConnected = false;
    private static boolean mIsMobileConnected = false;
    private static boolean mIsVPNConnected = false;

    /**
     * Shared by all receiver instances because it is static. A null or duplicate callback is
     * ignored when added.
     */
    private static List<IStateChangedCallback> mNetWorkStateChangedCallbackList = new ArrayList<IStateChangedCallback>();

    public NetworkStateReceiver() {}

    public static boolean isWIFIConnected() {
        return mIsWIFIConnected;
    }

    public static boolean isMobileConnected() {
        return mIsMobileConnected;
    }

    public static boolean isVPNConnected() {
        return mIsVPNConnected;
    }

    public static void AddListener(IStateChangedCallback callback) {
        if (callback == null) {
            return;
        }

        if (mNetWorkStateChangedCallbackList.contains(callback) == false) {
            mNetWorkStateChangedCallbackList.add(callback);
        }
    }

    public static void RemoveListener(IStateChangedCallback callback) {
        if (callback == null) {
            return;
        }

        if (mNetWorkStateChangedCallbackList.contains(callback) == true) {
            mNetWorkStateChangedCallbackList.remove(callback);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Clearing all flags first makes a network that went away read false, since only connected
        // networks set a flag.
        mIsWIFIConnected = false;
        mIsMobileConnected = false;
        mIsVPNConnected = false;

        try {
            // Several networks can be connected at once; for example, Wi-Fi plus an active VPN
            // sets both flags true in one pass.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network[] networks = connectivityManager.getAllNetworks();
                for (int i = 0; i < networks.length; ++i) {
                    NetworkInfo info = connectivityManager.getNetworkInfo(networks[i]);
                    // A null or unconnected NetworkInfo leaves the flags untouched, as do
                    // connected types other than these three.
                    if ((info != null) && (info.isConnected() == true)) {
                        int type = info.getType();
                        String infoText = info.toString();
                        if (type == ConnectivityManager.TYPE_WIFI) {
                            mIsWIFIConnected = true;
                            if (Utile.isDebug()) Utile.LogWarn(TAG, "onReceive, WIFI: " + infoText + " is connected");
                        } else if (type == ConnectivityManager.TYPE_MOBILE) {
                            mIsMobileConnected = true;
                            if (Utile.isDebug()) Utile.LogWarn(TAG, "onReceive, Mobile: " + infoText + " is connected");
                        } else if (type == ConnectivityManager.TYPE_VPN) {
                            mIsVPNConnected = true;
                            if (Utile.isDebug()) Utile.LogWarn(TAG, "onReceive, VPN: " + infoText + " is connected");
                        }
                    }
                }
            } else {
                // Before API 21, each type is asked for once. A null NetworkInfo, such as on a
                // device without mobile data, counts as not connected.
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfoWIFI = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if ((networkInfoWIFI != null) && (networkInfoWIFI.isConnected() == true)) {
                    mIsWIFIConnected = true;
                    if (Utile.isDebug()) Utile.LogWarn(TAG, "onReceive, WIFI: " + networkInfoWIFI.toString() + " is connected");
                }

                NetworkInfo networkInfoMobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if ((networkInfoMobile != null) && (networkInfoMobile.isConnected() == true)) {
                    mIsMobileConnected = true;
                    if (Utile.isDebug()) Utile.LogWarn(TAG, "onReceive, Mobile: " + networkInfoMobile.toString() + " is connected");
                }

                NetworkInfo networkInfoVPN = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
                if ((networkInfoVPN != null) && (networkInfoVPN.isConnected() == true)) {
                    mIsVPNConnected = true;
                    if (Utile.isDebug()) Utile.LogWarn(TAG, "onReceive, VPN: " + networkInfoVPN.toString() + " is connected");
                }
            }

            // Callbacks are notified even when every flag ended up false, so going offline is
            // reported as well.
            OnStateChanged();
        } catch (Throwable e) {
            // If anything above throws, the callbacks are not notified for this broadcast, and
            // flags set before the failure keep their values.
            if (Utile.isDebug()) Utile.LogError(TAG, "onReceive, Throwable: " + e.toString());
        }
    }

    private void OnStateChanged() {
        for (int i = 0; i < mNetWorkStateChangedCallbackList.size(); ++i) {
            IStateChangedCallback callback = mNetWorkStateChangedCallbackList.get(i);
            if (callback == null) {
                continue;
            }

            // A listener that throws does not keep the others from being notified.
            try {
                callback.OnNotify();
            } catch (Throwable e) {
                if (Utile.isDebug()) Utile.LogError(TAG, "OnStateChanged, Throwable: " + e.toString());
            }
        }
    }

    /**
     * Callbacks are signalled without arguments and read the static getters for details.
     */
    public interface IStateChangedCallback {

        public void OnNotify();

    }

}
