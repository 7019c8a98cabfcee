/*
 * Robolectric tests of the Custompage519740 web screen. They cover which URL the WebView loads
 * first, and how its WebViewClient sends each link scheme to an outside app, an app screen or the
 * WebView itself. They also check how the toolbar refresh, the back key and the geolocation prompt
 * behave. open builds a fresh activity from the shared intent and returns the client that activity
 * installed, so an extra put on intent before a later open changes that launch. Started activities
 * and toasts are read back through Robolectric shadows.
 */
package com.mivorio.dev137436.app223581;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    private final Intent intent = new Intent(RuntimeEnvironment.getApplication(), Custompage519740.class);
    private Custompage519740 page;
    private WebView web;

    private WebViewClient open() {
        page = Robolectric.buildActivity(Custompage519740.class, intent).setup().get();
        web = page.findViewById(R.id.webView1);
        return shadowOf(web).getWebViewClient();
    }

    @Test
    public void loadsTheShippedPageOrTheNamedOne() throws Exception {
        open();
        String shipped = page.getString(R.string.Custompage519740_webview_content);
        assertEquals(shipped, shadowOf(web).getLastLoadedUrl());
        // The shipped URL must also name a real asset: stripping the asset prefix leaves a path,
        // and open throws if no such file ships with the app.
        page.getAssets().open(shipped.replace("file:///android_asset/", "")).close();
        intent.putExtra("com.mivorio.dev137436.app223581.NAVIGATION_PAGE", "/contact.html");
        open();
        assertEquals("file:///android_asset/Custompage519740/contact.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void eachKindOfLinkGoesWhereItNeeds() {
        WebViewClient client = open();
        // A plain http link returns false, so the WebView loads it itself and no activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://localhost:8765/"));
        assertNull(shadowOf(page).getNextStartedActivity());
        assertStarts(client, "tel:+15551234567", Intent.ACTION_DIAL, "tel:+15551234567");
        assertStarts(client, "mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com");
        // The space in the geo query is expected as %20 in the started intent's data.
        assertStarts(client, "geo:0,0?q=Main Street", Intent.ACTION_VIEW, "geo:0,0?q=Main%20Street");
        assertStarts(client, "market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x");
        // A vnd.youtube link must open as a YouTube watch URL carrying the id after the colon; the
        // FTP case checks that an uppercase scheme is lowercased.
        assertStarts(client, "vnd.youtube:abc", Intent.ACTION_VIEW, "https://www.youtube.com/watch?v=abc");
        assertStarts(client, "FTP://localhost/a", Intent.ACTION_VIEW, "ftp://localhost/a");
        // With checkActivities(true), startActivity throws when no activity resolves the intent;
        // that is how the mailto link reaches the no-email-app toast while still returning true.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:info@example.com"));
        assertEquals("No email app is set up", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void internalLinksOpenScreensOfThisApp() {
        WebViewClient client = open();
        assertTrue(client.shouldOverrideUrlLoading(web, "mivorio://Radio17187"));
        assertEquals(Radio17187.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(client.shouldOverrideUrlLoading(web, "mivorio://Nowhere"));
        assertNull(shadowOf(page).getNextStartedActivity());
        assertEquals("Failed to open mivorio://Nowhere", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsBackStepsBackAndLocationIsDenied() {
        open();
        android.support.v7.widget.Toolbar toolbar = page.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // Two history entries make the first back press a WebView goBack that leaves the screen
        // open. The second press finds no history left, so goBack stays at 1 and the activity
        // finishes.
        shadowOf(web).pushEntryToHistory(page.getString(R.string.Custompage519740_webview_content));
        shadowOf(web).pushEntryToHistory("http://localhost:8765/");
        back();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        back();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(page.isFinishing());
        Boolean[] allowed = {null};
        // The callback records the allow flag passed to it, which must be false: the page is
        // refused location.
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost:8765",
                (origin, allow, retain) -> allowed[0] = allow);
        assertEquals(Boolean.FALSE, allowed[0]);
    }

    private void back() {
        // A full key press is sent as DOWN followed by UP, the pair a real back key produces.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void assertStarts(WebViewClient client, String url, String action, String data) {
        assertTrue(url, client.shouldOverrideUrlLoading(web, url));
        // getNextStartedActivity removes the intent it returns, so each call sees only the
        // activity started by this link.
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(action, started.getAction());
        assertEquals(data, started.getDataString());
    }
}
