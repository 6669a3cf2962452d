/*
 * Drives each banner and interstitial adapter once under Robolectric with a paused looper and
 * prints the callback events each one produced. activity() builds a set-up Activity and
 * initializes Appodeal. It stores that activity in the static field that banner and interstitial
 * pass to load, so it has to run first. AdaptersTest reuses these three helpers. Before each
 * adapter, run records the size of the shared callback list and then prints only the events added
 * after it, so each printed line holds one adapter's events. The MRAID URL case writes a JSON body
 * to a temp file and passes its file URI.
 */
package com.appodeal.ads;

import android.app.Activity;
import android.view.ViewGroup;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The ad SDK's part for each adapter: it creates the network, the adapter and a request, loads,
 * then gets the view or shows, and prints what the manager's callbacks received.
 * Run: mvn -q test -Dtest=AdExample -Dquiet=false
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AdExample {
    /**
     * Null until activity() runs, and replaced by each call to it.
     */
    private static Activity activity;

    static Activity activity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Appodeal.initialize(activity, "example", Appodeal.BANNER);
        return activity;
    }

    /**
     * The request joins the controller's requests before load. The view is read as soon as load
     * returns, so it reflects only what load did synchronously.
     */
    static <P> ViewGroup banner(BannerAdapter<?, P> adapter, P params) {
        BannerAdRequest request = new BannerAdRequest(1);
        BannerManager.getController().getRequests().add(request);
        adapter.load(activity, request, params, 0);
        return adapter.getView();
    }

    /**
     * show is called on the same request right after load returns, with no looper step in between.
     */
    static <P> void interstitial(InterstitialAdapter<?, P> adapter, P params) {
        InterstitialAdRequest request = new InterstitialAdRequest(1);
        adapter.load(activity, request, params, 0);
        adapter.show(activity, request);
    }

    private static void print(String adapter, List<String> events, int from, Object view) {
        // Prints the events from index from onward, e.g. from 3 with 5 events prints the last two.
        // A non-null view adds its class name.
        System.out.println(adapter + (view == null ? "" : " view " + view.getClass().getSimpleName()) + ": " + events.subList(from, events.size()));
    }

    @Test
    public void run() throws Exception {
        activity();
        // Both are the managers' shared callback logs; they only grow over this run.
        List<String> banners = BannerManager.getCallback().events, interstitials = InterstitialManager.getCallback().events;

        AdmobNetwork.RequestParams admob = new AdmobNetwork.RequestParams();
        admob.adUnitId = "example";
        AmazonNetwork.RequestParams amazon = new AmazonNetwork.RequestParams();
        FacebookNetwork.RequestParams facebook = new FacebookNetwork.RequestParams();
        facebook.placementId = "example";
        MopubNetwork.RequestParams mopub = new MopubNetwork.RequestParams();
        mopub.adUnitId = "example";
        YandexNetwork.RequestParams yandex = new YandexNetwork.RequestParams();
        yandex.blockId = "example";
        // Markup case: the ad HTML is given directly, with a 320x50 size.
        MraidNetwork.RequestParams markup = new MraidNetwork.RequestParams();
        markup.markup = "<div>ad</div>";
        markup.width = 320;
        markup.height = 50;
        // URL case: the file holds JSON with its own markup and a 300x250 size, which AdaptersTest
        // expects to replace the params' 320x50.
        File source = File.createTempFile("mraid", ".html");
        Files.write(source.toPath(), "{\"markup\":\"<div>fetched</div>\",\"width\":300,\"height\":250}".getBytes());
        MraidNetwork.RequestParams url = new MraidNetwork.RequestParams();
        url.url = source.toURI().toString();
        url.width = 320;
        url.height = 50;

        // at marks where this adapter's events begin in the shared log.
        int at = banners.size();
        print("AdMobBanner", banners, at, banner(new AdMobBanner(new AdmobNetwork()), admob));
        at = banners.size();
        print("AmazonBanner", banners, at, banner(new AmazonBanner(new AmazonNetwork()), amazon));
        at = banners.size();
        print("FacebookBanner", banners, at, banner(new FacebookBanner(new FacebookNetwork()), facebook));
        at = banners.size();
        print("MoPubBanner", banners, at, banner(new MoPubBanner(new MopubNetwork()), mopub));
        at = banners.size();
        print("MraidBanner (markup)", banners, at, banner(new MraidBanner(new MraidNetwork()), markup));
        at = banners.size();
        MraidBanner fetched = new MraidBanner(new MraidNetwork());
        print("MraidBanner (url)", banners, at, banner(fetched, url));
        // Read from the adapter after load; AdaptersTest expects the fetched size multiplied by
        // the screen density.
        System.out.println("  size " + fetched.getWidth() + "x" + fetched.getHeight() + " px");
        at = banners.size();
        print("YandexBanner", banners, at, banner(new YandexBanner(new YandexNetwork()), yandex));

        // Interstitials have no view to show, so null is printed in its place.
        at = interstitials.size();
        interstitial(new AdMobInterstitial(new AdmobNetwork()), admob);
        print("AdMobInterstitial", interstitials, at, null);
        at = interstitials.size();
        interstitial(new AmazonInterstitial(new AmazonNetwork()), amazon);
        print("AmazonInterstitial", interstitials, at, null);
        at = interstitials.size();
        interstitial(new FacebookInterstitial(new FacebookNetwork()), facebook);
        print("FacebookInterstitial", interstitials, at, null);
        at = interstitials.size();
        interstitial(new StartAppInterstitial(new StartAppNetwork()), new StartAppNetwork.RequestParams());
        print("StartAppInterstitial", interstitials, at, null);
        at = interstitials.size();
        interstitial(new YandexInterstitial(new YandexNetwork()), yandex);
        print("YandexInterstitial", interstitials, at, null);
    }
}
