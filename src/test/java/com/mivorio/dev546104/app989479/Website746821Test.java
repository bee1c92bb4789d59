/*
 * Drives the Website746821 screen under Robolectric. setUp builds and resumes the activity, idles
 * the main looper, and keeps the ShadowWebView and the WebViewClient the screen installed. The
 * tests call that client's callbacks directly, as a loading WebView would. They check the reaction
 * through the shadow's last loaded URL, the next started activity, the latest toast or dialog, and
 * the screen's own webView and refreshItem fields.
 */
package com.mivorio.dev546104.app989479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Website746821Test {
    /**
     * Must equal the Website746821_webview_content string resource, which the first test checks.
     */
    private static final String PAGE = "http://127.0.0.1:8089/";

    private Website746821 activity;
    private ShadowWebView webView;
    private WebViewClient client;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Website746821.class).setup().get();
        // Idled so that work posted during setup has run before the shadow and its client are
        // read.
        ShadowLooper.idleMainLooper();
        webView = shadowOf(activity.webView);
        // Robolectric's WebView loads no pages and raises no page events itself, so the tests call
        // this client in its place.
        client = webView.getWebViewClient();
    }

    @Test
    public void loadsTheConfiguredPageAndRefreshReloadsIt() {
        assertEquals(PAGE, activity.getString(R.string.Website746821_webview_content));
        assertEquals(PAGE, webView.getLastLoadedUrl());

        // While a page loads, the refresh item spins.
        client.onPageStarted(activity.webView, PAGE, null);
        // An action view on the refresh item is the spinner; null means the plain item is back.
        assertNotNull(activity.refreshItem.getActionView());
        client.onPageFinished(activity.webView, PAGE);
        assertNull(activity.refreshItem.getActionView());

        // Loading another URL first makes the next check show that refresh loads PAGE, not just
        // the current URL again.
        activity.webView.loadUrl("about:blank");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(PAGE, webView.getLastLoadedUrl());
    }

    @Test
    public void linksGoToTheirApps() {
        // true means the WebView does not load the link. The screen starts an intent instead,
        // which getNextStartedActivity returns and removes from the queue.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "tel:555-0100"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:555-0100"), dial.getData());

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "mailto:info@example.com"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(Uri.parse("mailto:info@example.com"), mail.getData());

        // A message link keeps its whole text, encoded '&' and '+' included.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "sms:555-0102?body=Tom%20%26%20Jerry%201%2B1"));
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The number and the body are split: the data holds only the number, and the decoded text
        // travels in the sms_body extra, with %26 and %2B turned back into '&' and '+'.
        assertEquals("555-0102", sms.getData().getSchemeSpecificPart());
        assertEquals("Tom & Jerry 1+1", sms.getStringExtra("sms_body"));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "smsto:555-0103"));
        assertEquals(Uri.parse("smsto:555-0103"), shadowOf(activity).getNextStartedActivity().getData());

        // A link in the app's own scheme whose host names this screen opens a new instance of it,
        // with the path passed as the page to show.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "mivorio://Website746821/about.html"));
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(Website746821.class.getName(), screen.getComponent().getClassName());
        assertEquals("/about.html", screen.getStringExtra("com.mivorio.dev546104.app989479.NAVIGATION_PAGE"));

        // An app URI naming no screen starts nothing and says so.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "mivorio://NoSuchScreen"));
        // null means no activity was started at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backLeavesTheScreenOnceTheRendererIsGone() {
        // Returning true tells the system the screen handled its renderer's exit. The screen also
        // clears its webView field, and back then finishes the activity.
        assertTrue(client.onRenderProcessGone(activity.webView, null));
        assertNull(activity.webView);
        // Both down and up are sent, as a real key press would send them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedStateKeepsTheViews() {
        Bundle state = new Bundle();
        activity.onSaveInstanceState(state);
        // This is the system key under which the view hierarchy is saved, so its presence shows
        // the screen's state saving still includes its views.
        assertNotNull(state.getBundle("android:viewHierarchyState"));
    }

    @Test
    public void mainPageErrorOffersRetry() {
        client.onPageStarted(activity.webView, PAGE, null);
        // An error for the main page replaces the page with about:blank and shows a dialog
        // offering to retry.
        client.onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
        assertEquals("about:blank", webView.getLastLoadedUrl());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button is the retry. The looper is idled so anything the click posted has
        // run before the load is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(PAGE, webView.getLastLoadedUrl());
    }
}
