/*
 * Tests EntryPoint.ShowAccountKit and the web dialog it opens, under Robolectric. Each test shows
 * the kit and idles the main looper. It then finds the dialog's WebView and drives its client or
 * JavaScript interface by hand. Results are read from the messages UnityPlayer records and from
 * whether the dialog is showing. The cases cover a good and a malformed page result, a missing
 * activity or permission, the script call made when the page loads, link handling, certificate
 * errors and an error after a layout pass.
 */
package com.lanrevo.Accountkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EntryPointTest {

    private static final String URL = "http://127.0.0.1:8080/login";

    @Before
    public void setUp() {
        // Both are reset for each test, so message indexes start at 0 and no test sees another
        // test's activity.
        UnityPlayer.messages.clear();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Depth-first search of the view tree; returns the first WebView it meets, or null when there
     * is none.
     */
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

    private static WebView latestWebView() {
        return findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private KitUnityJavaScriptNative open() {
        EntryPoint.ShowAccountKit("Kit", URL, "p=1", "en", "player7", "device9");
        // Idling the main looper runs the pending posted work before the dialog is looked up.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof KitWebDialog);
        assertTrue(dialog.isShowing());
        WebView webView = findWebView(dialog.getWindow().getDecorView());
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        // The page talks to native code through the object registered under the name UnityNative.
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

        // Unparsable JSON produces exactly one OnReceivedError message and no OnClose, and the
        // dialog stays open.
        assertEquals(1, UnityPlayer.messages.size());
        assertTrue(UnityPlayer.messages.get(0).startsWith("Kit.OnReceivedError("));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void nothingOpensWithoutActivityOrInternetPermission() {
        Activity activity = UnityPlayer.currentActivity;
        // With no current activity, nothing is shown.
        UnityPlayer.currentActivity = null;
        EntryPoint.ShowAccountKit("Kit", URL, "", "en", "", "");
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());

        UnityPlayer.currentActivity = activity;
        // Emptying the requested permissions makes the app look as if it lacks the internet
        // permission; again no dialog appears.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .requestedPermissions = new String[0];
        EntryPoint.ShowAccountKit("Kit", URL, "", "en", "", "");
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void pageGetsTheValuesAsScriptStrings() {
        EntryPoint.ShowAccountKit("Kit", URL, "{\"a\":\"b\"}", "en", "O'Neil\\", "device\n9");
        ShadowLooper.idleMainLooper();
        WebView webView = latestWebView();
        // The client's onPageFinished is called by hand to trigger the LoadPage call.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, URL);

        // Each value is passed as a double-quoted script string: double quotes and backslashes
        // gain a backslash and the newline becomes \n. So O'Neil\ turns into "O'Neil\\", and the
        // single quote is left as is.
        assertEquals("javascript:LoadPage(\"{\\\"a\\\":\\\"b\\\"}\",\"en\",\"O'Neil\\\\\",\"device\\n9\");",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void onlyTheKitsOwnSiteOpensInTheDialog() {
        open();
        WebView webView = latestWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // False lets the WebView load a page on the same host and port. Any other address returns
        // true and goes to an external activity with the URL as its data, while the dialog stays
        // open.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:8080/register"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/page"));
        assertEquals(Uri.parse("https://other.example/page"),
                shadowOf(UnityPlayer.currentActivity).getNextStartedActivity().getData());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aBrokenCertificateIsNotProceededEvenOnContinue() {
        open();
        WebView webView = latestWebView();
        final String[] answer = {""};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answer[0] = "proceed";
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        };
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler,
                new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, URL));
        // Even after the alert's positive button is pressed, the handler must end on cancel, never
        // on proceed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("cancel", answer[0]);
    }

    @Test
    public void keyboardHiddenJustBeforeAnErrorDoesNotCrash() {
        open();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView webView = latestWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, URL);
        // Dispatching a global layout pass here runs the dialog's layout listener just before the
        // error arrives.
        dialog.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        client.onReceivedError(webView, -2, "net down", URL);
        // Advances the main looper clock by 300 ms, so work posted with a delay up to that long
        // runs; afterwards the error has reached Unity and the dialog is closed.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);

        assertEquals("Kit.OnReceivedError(net down)", UnityPlayer.messages.get(0));
        assertFalse(dialog.isShowing());
    }
}
