/*
 * Reports the device's position to a Unity game object as a "latitude|longitude" string sent
 * through UnitySendMessage. SetLBSManager stores the target object and method, so it has to be
 * called before GetLocation; otherwise messages go to the empty default names. GetLocation picks
 * an enabled provider, with network ahead of GPS. If asked to, it answers at once from the cached
 * last known fix. Otherwise it registers a listener on the UI thread that sends the first fix and
 * then unregisters itself. All state is static and shared between GetLocation and the listener,
 * including the chosen provider and the _bGetLocation flag.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class LBSManager {
    static String TAG = "LBSManager";
    static Activity mActivity;

    /**
     * Target of every UnitySendMessage call; both stay empty until SetLBSManager assigns them.
     */
    static String UnityGameObjectName = "";
    static String UnityFunctionName = "";

    /**
     * Overwritten on each GetLocation call and decides whether the cached fix is tried before a
     * live listener is registered.
     */
    public static boolean _bGetLastKnownLocation = true;
    /**
     * Set once a result has been sent, and reset at the start of each GetLocation, so one request
     * reports only one fix.
     */
    public static boolean _bGetLocation = false;

    static LocationManager m_LocationManager;
    static LocationListener m_LocationListener;
    /**
     * Chosen in GetLocation and read later on the UI thread by the listener registration, so it
     * must be set before RegiestLocationListenner runs.
     */
    static String provider;
    private static List<String> listProvider;

    public static void SetLBSManager(String gameObjectName, String methodName) {
        UnityGameObjectName = gameObjectName;
        UnityFunctionName = methodName;
    }

    public static void GetLocation (Activity activity, boolean bGetLastKnownLocation) {
        mActivity = activity;
        _bGetLocation = false;
        _bGetLastKnownLocation = bGetLastKnownLocation;

        m_LocationManager = getLocationManager (mActivity.getApplicationContext());
        // getProviders(true) lists only providers that are currently enabled.
        listProvider = m_LocationManager.getProviders(true);
        // With no enabled provider, Unity receives an empty string, which differs from the
        // "NoProvider" result below.
        if (listProvider.size() == 0)
        {
            UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityFunctionName, "");
            return;
        }

        // Network wins whenever it is enabled. For example, [passive, gps, network] picks network,
        // [passive, gps] picks gps, and [passive] alone sends "NoProvider".
        if (listProvider.contains(LocationManager.NETWORK_PROVIDER))
            provider = LocationManager.NETWORK_PROVIDER;
        else if (listProvider.contains(LocationManager.GPS_PROVIDER))
            provider = LocationManager.GPS_PROVIDER;
        else {
            UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityFunctionName, "NoProvider");
            return ;
        }

        if (provider != null) {
            if (Utile.isDebug()) Utile.LogWarn(TAG, "GetLocation, provider: " + provider);
            if (_bGetLastKnownLocation) {
                // A null result means no fix is cached, and control falls through to registering
                // the listener.
                Location location = m_LocationManager.getLastKnownLocation(provider);
                if (location != null) {
                    // Doubles concatenate in their default form, so 31.2 and 121.5 give
                    // "31.2|121.5".
                    String result = location.getLatitude() + "|" + location.getLongitude();
                    if (Utile.isDebug()) Utile.LogWarn(TAG, "GetLocation, Location Result : " + result);
                    if (!_bGetLocation) {
                        UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityFunctionName, result);
                        _bGetLocation = true;
                    }

                    // Returning here means no listener is registered when a cached fix was
                    // available.
                    return;
                }
            }
        }

        // Reached when the cached lookup is disabled or returned null.
        RegiestLocationListenner();
    }

    //在主线程注册位置监听，每5秒请求一次更新，取得位置后移除监听
    private static void RegiestLocationListenner () {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Registering from the UI thread ties listener callbacks to the main looper, so
                // onLocationChanged runs on that thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each registration replaces this static field. Because the listener
                        // removes itself through this, an earlier listener still unregisters once
                        // its own fix arrives.
                        m_LocationListener = new LocationListener() {
                            @Override
                            public void onStatusChanged(String providerName, int status, Bundle extras) {
                                if (Utile.isDebug()) Utile.LogWarn(TAG, "RegiestLocationListenner,LocationListener, onStatusChanged: arg0 :" + providerName
                                        + ",arg1 :" + status + ",arg2 :" + extras);
                            }

                            @Override
                            public void onProviderEnabled(String providerName) {
                                if (Utile.isDebug()) Utile.LogWarn(TAG, "RegiestLocationListenner,LocationListener, onProviderEnabled :" + providerName);
                            }

                            @Override
                            public void onProviderDisabled(String providerName) {
                                if (Utile.isDebug()) Utile.LogWarn(TAG, "RegiestLocationListenner,LocationListener, onProviderDisabled :" + providerName);
                            }

                            @Override
                            public void onLocationChanged(Location location) {
                                if (Utile.isDebug()) Utile.LogWarn(TAG, "RegiestLocationListenner,LocationListener, onLocationChanged : latitude = "
                                        + location.getLatitude() + "  longitude = " + location.getLongitude());

                                // When location is null, the result stays empty and Unity receives
                                // "".
                                String result = "";
                                if (location != null) {
                                    result += location.getLatitude() + "|" + location.getLongitude();
                                }

                                // Only the first fix after a GetLocation call is forwarded; later
                                // fixes are dropped.
                                if (!_bGetLocation) {
                                    UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityFunctionName, result);
                                    _bGetLocation = true;
                                }

                                // Removing the listener after the first fix stops the five-second
                                // updates.
                                if (m_LocationManager!=null)
                                    m_LocationManager.removeUpdates(this);
                            }
                        };

                        // The interval is 5 * 1000 = 5000 ms with a minimum distance of 0 metres,
                        // so updates depend only on time.
                        m_LocationManager.requestLocationUpdates(provider,
                                5 * 1000, 0, m_LocationListener);
                    }
                });
            }
        }).start();
    }

    /**
     * 获得LocationManager
     */
    private static LocationManager getLocationManager (@NonNull Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
