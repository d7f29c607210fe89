/*
 * Exercises the home screen inside BrowserActivity. Each test starts the app through Harness,
 * finds HomeFragment in content_frame, and drives it with clicks, editor actions, EventBus posts
 * or a preset config. It then checks what the WebView last loaded or which views are shown.
 * shownUrl asserts that the WebView is visible before reading the URL, so each URL check also
 * confirms the browser is in front. The config test sets RemoteConfig.config between Harness.reset
 * and startAppKeepingConfig, because startApp would clear it.
 */
package com.dormevia.downloadvideobrowserfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.dormevia.downloadvideobrowserfree.activity.BrowserActivity;
import com.dormevia.downloadvideobrowserfree.fragment.HomeFragment;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.Constants;
import unnamed.MessageEvent;
import unnamed.RemoteConfig;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Casts whatever fragment content_frame holds, so this throws ClassCastException if another
     * screen has replaced the home screen.
     */
    private static HomeFragment home(BrowserActivity activity) {
        return (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Visibility is checked first, so a URL loaded into a hidden WebView still fails the test.
     */
    private static String shownUrl(BrowserActivity activity) {
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    @Test
    public void tappingARecommendedPageShowsTheDueInterstitialThenOpensThePage() {
        BrowserActivity activity = Harness.startApp().get();
        // Position 1 must already be bound; otherwise findViewHolderForAdapterPosition returns
        // null and the click throws.
        home(activity).recyclerRecommendPage.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("https://vimeo.com/", shownUrl(activity));
        // Harness.reset set the stamp to 0, so any positive value shows the interstitial path ran
        // and recorded a time.
        assertTrue("the interstitial was shown and dismissed", Constants.lastInterstitialTime > 0);
    }

    @Test
    public void anInterstitialNotDueLeavesThePageToOpenAtOnce() {
        BrowserActivity activity = Harness.startApp().get();
        long last = System.currentTimeMillis();
        // Stamping the current time means the interval since the last interstitial is zero, which
        // the test treats as not due.
        Constants.lastInterstitialTime = last;
        home(activity).onRecommendPageSelected(0);
        assertEquals("https://www.google.com/", shownUrl(activity));
        // The stamp is unchanged, so no interstitial was shown on the way to the page.
        assertEquals(last, Constants.lastInterstitialTime);
        // The interstitial that was not used is still loaded for a later tap.
        assertTrue(home(activity).recommendInterstitial.isReady());
    }

    @Test
    public void searchingOpensResultsForTextAndAUrlAsItIs() {
        BrowserActivity activity = Harness.startApp().get();
        HomeFragment home = home(activity);
        home.edtSearch.setText("cat videos");
        // The search action is sent to the field as the keyboard would send it, so the
        // editor-action listener runs.
        home.edtSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Plain text becomes a Google query, with the space encoded as '+'.
        assertEquals("https://www.google.com/search?q=cat+videos", shownUrl(activity));

        // Back closes the page, so the second search starts from the home screen again.
        activity.onBackPressed();
        home.edtSearch.setText("http://example.org/page?x=1");
        home.edtSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Text that already has a scheme is loaded exactly as typed, query string included.
        assertEquals("http://example.org/page?x=1", shownUrl(activity));
    }

    @Test
    public void aDownloadListsOpenUrlEventOpensThePageAndBackReturnsHome() {
        BrowserActivity activity = Harness.startApp().get();
        // The posted event carries the page URL and the number 1.
        EventBus.getDefault().post(new MessageEvent("https://example.com/source", 1));
        // Idling the main looper runs any work the post queued there before the URL is read.
        Harness.idle();
        assertEquals("https://example.com/source", shownUrl(activity));

        // One back press must undo the whole switch: hide the WebView and show the home fragment
        // and its frame again.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertEquals(View.VISIBLE, home(activity).getView().getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_frame).getVisibility());
    }

    @Test
    public void theConfigListEndsAtAMissingOrMalformedEntryAndKnownNamesTakeTheirFixedPage() throws Exception {
        // startAppKeepingConfig clears nothing itself, so state left by another test is reset by
        // hand before the config is set.
        Harness.reset();
        RemoteConfig.config = new JSONObject("{\"show_banner_ads\": false, \"show_interstitial_ads\": false, \"recommend_pages\": {"
                + "\"1\": {\"name\": \"Twitter\", \"url\": \"https://elsewhere.example/\", \"icon_url\": \"https://elsewhere.example/i.png\"},"
                + "\"2\": {\"name\": \"Own\", \"url\": \"https://own.example/\", \"icon_url\": \"\", \"isAds\": true},"
                + "\"3\": {\"name\": \"No url\", \"icon_url\": \"\"},"
                + "\"4\": {\"name\": \"After\", \"url\": \"https://after.example/\", \"icon_url\": \"\"}}}");
        HomeFragment home = home(Harness.startAppKeepingConfig().get());
        // Entry "3" has no url, so reading stops there; entry "4" is never reached even though it
        // is well formed, which leaves 2 pages.
        assertEquals(2, home.recommendPages.size());
        assertEquals("https://twitter.com/", home.recommendPages.get(0).getUrl());
        // The name Twitter overrides both the url and the icon_url given in the config with a
        // fixed page and a bundled asset icon.
        assertEquals("file:///android_asset/ic_twitter.png", home.recommendPages.get(0).getIconUrl());
        assertEquals("https://own.example/", home.recommendPages.get(1).getUrl());
        assertEquals(View.GONE, home.recyclerRecommendPage.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txt_ads_recommended).getVisibility());
        // Only the entry with isAds true shows the ads label; rows without the key hide it.
        assertEquals(View.VISIBLE, home.recyclerRecommendPage.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.txt_ads_recommended).getVisibility());
        assertEquals(0, home.rlAds.getChildCount());
        // Both ad flags are false, so the banner area stays empty and no interstitial object is
        // created.
        assertEquals(null, home.recommendInterstitial);
    }
}
