/*
 * Asserts, adapter by adapter, what the shared callback logs receive. Each banner gives a non-null
 * view with an onLoaded event, each interstitial loads and then shows, and showing without a load
 * fails. The MRAID cases cover markup given directly, markup and size fetched from a file URL, a
 * plain body that keeps the params' size, and a blank URL that is rejected. start rebuilds the
 * activity through AdExample.activity and clears both logs before every test, so each assertion
 * sees only that test's events. Further tests cover an invalidated Facebook ad, MoPub's pause and
 * resume counts, and destroy clearing every banner's view.
 */
package com.appodeal.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.appodeal.ads.banner.AdMobBanner;
import com.appodeal.ads.banner.AmazonBanner;
import com.appodeal.ads.banner.FacebookBanner;
import com.appodeal.ads.banner.MoPubBanner;
import com.appodeal.ads.banner.MraidBanner;
import com.appodeal.ads.banner.YandexBanner;
import com.appodeal.ads.interstitial.AdMobInterstitial;
import com.appodeal.ads.interstitial.AmazonInterstitial;
import com.appodeal.ads.interstitial.FacebookInterstitial;
import com.appodeal.ads.interstitial.StartAppInterstitial;
import com.appodeal.ads.interstitial.YandexInterstitial;
import com.appodeal.ads.networks.AdmobNetwork;
import com.appodeal.ads.networks.AmazonNetwork;
import com.appodeal.ads.networks.FacebookNetwork;
import com.appodeal.ads.networks.MopubNetwork;
import com.appodeal.ads.networks.MraidNetwork;
import com.appodeal.ads.networks.StartAppNetwork;
import com.appodeal.ads.networks.YandexNetwork;
import com.appodeal.ads.utils.lifecycle.LifecycleRegistry;
import com.mopub.mobileads.MoPubView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Each adapter loads and gives its view or shows, and the branches they rest on. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AdaptersTest {
    /**
     * Taken once from the managers' callbacks; start clears them but never replaces them.
     */
    private static final List<String> banners = BannerManager.getCallback().events;
    private static final List<String> interstitials = InterstitialManager.getCallback().events;
    /**
     * New params for each test instance; unlike AdExample, no ids are set on them.
     */
    private final AdmobNetwork.RequestParams admob = new AdmobNetwork.RequestParams();
    private final FacebookNetwork.RequestParams facebook = new FacebookNetwork.RequestParams();
    private final MopubNetwork.RequestParams mopub = new MopubNetwork.RequestParams();
    private final YandexNetwork.RequestParams yandex = new YandexNetwork.RequestParams();
    private Activity activity;

    @Before
    public void start() {
        // Sets AdExample's static activity, which the banner and interstitial helpers need.
        activity = AdExample.activity();
        banners.clear();
        interstitials.clear();
    }

    private static String last(List<String> events) {
        // Throws IndexOutOfBoundsException on an empty list, which fails the test when no event
        // arrived.
        return events.get(events.size() - 1);
    }

    /**
     * Always 320x50, so the size tests can compare against these numbers.
     */
    private static MraidNetwork.RequestParams mraid(String markup, String url) {
        MraidNetwork.RequestParams params = new MraidNetwork.RequestParams();
        params.markup = markup;
        params.url = url;
        params.width = 320;
        params.height = 50;
        return params;
    }

    /**
     * Writes body to a temp file and returns its file URI for the params' url.
     */
    private static String source(String body) throws Exception {
        File file = File.createTempFile("mraid", ".html");
        Files.write(file.toPath(), body.getBytes());
        return file.toURI().toString();
    }

    @Test
    public void admobBannerLoadsItsView() {
        assertNotNull(AdExample.banner(new AdMobBanner(new AdmobNetwork()), admob));
        assertEquals("onLoaded AdMobBanner", last(banners));
    }

    @Test
    public void amazonBannerLoadsItsView() {
        assertNotNull(AdExample.banner(new AmazonBanner(new AmazonNetwork()), new AmazonNetwork.RequestParams()));
        assertEquals("onLoaded AmazonBanner", last(banners));
    }

    @Test
    public void facebookBannerLoadsItsView() {
        assertNotNull(AdExample.banner(new FacebookBanner(new FacebookNetwork()), facebook));
        assertEquals("onLoaded FacebookBanner", last(banners));
    }

    @Test
    public void mopubBannerLoadsItsView() {
        assertNotNull(AdExample.banner(new MoPubBanner(new MopubNetwork()), mopub));
        // Checks the first event, not the last, so events logged after the load do not matter.
        assertEquals("onLoaded MoPubBanner", banners.get(0));
    }

    @Test
    public void yandexBannerLoadsItsView() {
        assertNotNull(AdExample.banner(new YandexBanner(new YandexNetwork()), yandex));
        assertEquals("onLoaded YandexBanner", last(banners));
    }

    @Test
    public void mraidBannerRendersItsMarkup() {
        MraidBanner adapter = new MraidBanner(new MraidNetwork());
        assertNotNull(AdExample.banner(adapter, mraid("<div>ad</div>", null)));
        assertEquals("onLoaded MraidBanner", banners.get(0));
        assertEquals("<div>ad</div>", ((com.appodeal.iab.mraid.MRAIDView) adapter.getView()).getMarkup());
    }

    @Test
    public void mraidBannerFetchesItsMarkupFromTheUrlAndTakesItsSize() throws Exception {
        MraidBanner adapter = new MraidBanner(new MraidNetwork());
        // No markup is given, so the adapter has to fetch the file; the response's 300x250
        // replaces the params' 320x50.
        AdExample.banner(adapter, mraid(null, source("{\"markup\":\"<b>x</b>\",\"width\":300,\"height\":250}")));
        assertEquals("onLoaded MraidBanner", banners.get(0));
        assertEquals("<b>x</b>", ((com.appodeal.iab.mraid.MRAIDView) adapter.getView()).getMarkup());
        // Example: at density 2.0 the expected width is 600 px.
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(300 * density), adapter.getWidth());
    }

    @Test
    public void mraidResponseWithoutASizeKeepsTheParamsSize() throws Exception {
        MraidBanner adapter = new MraidBanner(new MraidNetwork());
        // The body has no JSON size, so 320x50 is kept; at density 1.5 that is 480x75 px.
        AdExample.banner(adapter, mraid(null, source("<b>plain</b>")));
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(320 * density), adapter.getWidth());
        assertEquals(Math.round(50 * density), adapter.getHeight());
    }

    @Test
    public void mraidWithNeitherMarkupNorUrlIsAnIncorrectAdunit() {
        // Null markup and a whitespace-only URL give the adapter nothing to load, so it reports
        // IncorrectAdunit.
        AdExample.banner(new MraidBanner(new MraidNetwork()), mraid(null, " "));
        assertEquals("onLoadError IncorrectAdunit MraidBanner", last(banners));
    }

    @Test
    public void admobInterstitialLoadsAndShows() {
        AdExample.interstitial(new AdMobInterstitial(new AdmobNetwork()), admob);
        // The whole list is compared, so no other event may appear and the order must be load then
        // show.
        assertEquals(List.of("onLoaded AdMobInterstitial", "onShown AdMobInterstitial"), interstitials);
    }

    @Test
    public void amazonInterstitialLoadsAndShows() {
        AdExample.interstitial(new AmazonInterstitial(new AmazonNetwork()), new AmazonNetwork.RequestParams());
        assertEquals(List.of("onLoaded AmazonInterstitial", "onShown AmazonInterstitial"), interstitials);
    }

    @Test
    public void facebookInterstitialLoadsAndShows() {
        AdExample.interstitial(new FacebookInterstitial(new FacebookNetwork()), facebook);
        assertEquals(List.of("onLoaded FacebookInterstitial", "onShown FacebookInterstitial"), interstitials);
    }

    @Test
    public void startAppInterstitialLoadsAndShows() {
        AdExample.interstitial(new StartAppInterstitial(new StartAppNetwork()), new StartAppNetwork.RequestParams());
        assertEquals(List.of("onLoaded StartAppInterstitial", "onShown StartAppInterstitial"), interstitials);
    }

    @Test
    public void yandexInterstitialLoadsAndShows() {
        AdExample.interstitial(new YandexInterstitial(new YandexNetwork()), yandex);
        assertEquals(List.of("onLoaded YandexInterstitial", "onShown YandexInterstitial"), interstitials);
    }

    @Test
    public void showBeforeLoadReportsAShowFailure() {
        // One request serves all five adapters and none was loaded, so each one logs a bare
        // onShowFailed with no adapter name.
        InterstitialAdRequest request = new InterstitialAdRequest(1);
        new AdMobInterstitial(new AdmobNetwork()).show(activity, request);
        new AmazonInterstitial(new AmazonNetwork()).show(activity, request);
        new FacebookInterstitial(new FacebookNetwork()).show(activity, request);
        new StartAppInterstitial(new StartAppNetwork()).show(activity, request);
        new YandexInterstitial(new YandexNetwork()).show(activity, request);
        assertEquals(List.of("onShowFailed", "onShowFailed", "onShowFailed", "onShowFailed", "onShowFailed"), interstitials);
    }

    @Test
    public void invalidatedFacebookAdIsNotShown() throws Exception {
        InterstitialAdapter<FacebookNetwork, FacebookNetwork.RequestParams> adapter = new FacebookInterstitial(new FacebookNetwork());
        InterstitialAdRequest request = new InterstitialAdRequest(1);
        adapter.load(activity, request, facebook, 0);
        // Reaches the private interstitialAd field by reflection to invalidate the loaded ad,
        // which show must then refuse.
        java.lang.reflect.Field ad = FacebookInterstitial.class.getDeclaredField("interstitialAd");
        ad.setAccessible(true);
        ((com.facebook.ads.InterstitialAd) ad.get(adapter)).invalidate();
        adapter.show(activity, request);
        assertEquals(List.of("onLoaded FacebookInterstitial", "onShowFailed"), interstitials);
    }

    @Test
    public void mopubRegistersOnceAcrossResumesAndStopsFollowingWhenPaused() {
        BannerAdapter<MopubNetwork, MopubNetwork.RequestParams> adapter = new MoPubBanner(new MopubNetwork());
        MoPubView view = (MoPubView) AdExample.banner(adapter, mopub);
        // Loading leaves the view paused once.
        assertEquals(1, view.pauses);
        adapter.resume(activity, new BannerAdRequest(1), false);
        // The second resume changes nothing, so the adapter registers only once.
        adapter.resume(activity, new BannerAdRequest(1), false);
        assertEquals(1, view.resumes);
        // While the adapter is resumed, the view follows the activity's pause and resume
        // dispatches.
        LifecycleRegistry.NotAd.dispatchPaused(activity);
        LifecycleRegistry.NotAd.dispatchResumed(activity);
        assertEquals(2, view.pauses);
        assertEquals(2, view.resumes);
        // After pause, a dispatched resume no longer reaches the view, so resumes stays at 2.
        adapter.pause();
        assertEquals(3, view.pauses);
        LifecycleRegistry.NotAd.dispatchResumed(activity);
        assertEquals(2, view.resumes);
        adapter.destroy(activity);
        assertNull(adapter.getView());
    }

    @Test
    public void destroyClearsEachBannersView() {
        BannerAdapter<?, ?>[] adapters = {new AdMobBanner(new AdmobNetwork()), new AmazonBanner(new AmazonNetwork()),
                new FacebookBanner(new FacebookNetwork()), new YandexBanner(new YandexNetwork())};
        // The array is typed BannerAdapter<?, ?>, so each adapter is cast back to its class for
        // the generic helper to accept its params.
        AdExample.banner((AdMobBanner) adapters[0], admob);
        AdExample.banner((AmazonBanner) adapters[1], new AmazonNetwork.RequestParams());
        AdExample.banner((FacebookBanner) adapters[2], facebook);
        AdExample.banner((YandexBanner) adapters[3], yandex);
        BannerAdapter<MraidNetwork, MraidNetwork.RequestParams> mraid = new MraidBanner(new MraidNetwork());
        AdExample.banner(mraid, mraid("<div>ad</div>", null));
        for (BannerAdapter<?, ?> adapter : adapters) {
            assertNotNull(adapter.getView());
            adapter.destroy(activity);
            assertNull(adapter.getView());
        }
        mraid.destroy(activity);
        assertNull(mraid.getView());
        assertFalse(banners.isEmpty());
        // Destroying must add no failure events; only load and show events may appear.
        assertTrue(banners.stream().allMatch(event -> event.startsWith("onLoaded") || event.startsWith("onShown")));
    }
}
