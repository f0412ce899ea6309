package com.lanrevo.Accountkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EntryPointTest {

    private static final String URL = "http://127.0.0.1:8080/login";

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private KitUnityJavaScriptNative open() {
        EntryPoint.ShowAccountKit("Kit", URL, "p=1", "en", "player7", "device9");
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof KitWebDialog);
        assertTrue(dialog.isShowing());
        WebView webView = findWebView(dialog.getWindow().getDecorView());
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        return (KitUnityJavaScriptNative) shadowOf(webView).getJavascriptInterface("UnityNative");
    }

    @Test
    public void pageResultReachesUnityAndClosesTheDialog() {
        KitUnityJavaScriptNative page = open();
        assertEquals("en", page.GetNativeLanguage());

        page.OnPageResult("login", "{\"pagename\":\"login\",\"resultcode\":\"0\",\"userid\":\"42\","
                + "\"usersession\":\"s3\",\"username\":\"ann\"}");
        ShadowLooper.idleMainLooper();

        assertEquals("Kit.OnReceivedMessage(UnityNative://OnPageResult?pagename=login&resultcode=0"
                + "&userid=42&usersession=s3&username=ann)", UnityPlayer.messages.get(0));
        assertEquals("Kit.OnReceivedMessage(UnityNative://OnClose)", UnityPlayer.messages.get(1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void badJsonGivesAnErrorAndKeepsTheDialog() {
        KitUnityJavaScriptNative page = open();

        page.OnPageResult("login", "not json");
        ShadowLooper.idleMainLooper();

        assertEquals(1, UnityPlayer.messages.size());
        assertTrue(UnityPlayer.messages.get(0).startsWith("Kit.OnReceivedError("));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void nothingOpensWithoutActivityOrInternetPermission() {
        Activity activity = UnityPlayer.currentActivity;
        UnityPlayer.currentActivity = null;
        EntryPoint.ShowAccountKit("Kit", URL, "", "en", "", "");
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());

        UnityPlayer.currentActivity = activity;
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .requestedPermissions = new String[0];
        EntryPoint.ShowAccountKit("Kit", URL, "", "en", "", "");
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
