/*
 * Shows an MRAID markup banner. load stores the params and the size, then takes one of three
 * paths. With inline markup it builds an MRAIDView directly. With only a usable url it fetches the
 * markup through a MarkupRequest, whose result comes back to onAdLoaded or onAdFailed on this
 * adapter. With neither it reports an incorrect ad unit. The view reports loaded and shown to the
 * banner callback. getView fires the tracker, tags the view with segment and placement ids and
 * shows it. Width and height are stored unscaled and multiplied by screen density when read.
 */
package com.appodeal.ads.banner;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerAdRequest;
import com.appodeal.ads.BannerAdapter;
import com.appodeal.ads.BannerManager;
import com.appodeal.ads.DisplayUtils;
import com.appodeal.ads.LoadingError;
import com.appodeal.ads.networks.MraidNetwork;
import com.appodeal.ads.networks.request.MarkupRequest;
import com.appodeal.ads.placements.Placement;
import com.appodeal.ads.utils.DecodedResponse;
import com.appodeal.ads.utils.Log;
import com.appodeal.iab.mraid.MRAIDView;

public class MraidBanner extends BannerAdapter<MraidNetwork, MraidNetwork.RequestParams>
        implements MarkupRequest.Callback<BannerAdRequest> {
    private MRAIDView mraidView;
    /**
     * Set by load and read by getView, hasMarkup and onAdLoaded, so load must run before any of
     * them.
     */
    private MraidNetwork.RequestParams adParams;

    /**
     * Taken from the params in load; a positive size in a fetched response later overrides them.
     */
    private int width;
    private int height;

    public MraidBanner(MraidNetwork network) {
        super(network);
    }

    @Override
    public ViewGroup getView() {
        // The tracker fires on every getView call, not once per load.
        if (adParams.tracker != null) {
            adParams.tracker.track(Appodeal.context);
        }
        // The segment id stays an empty string when there are no requests or the last request is
        // null.
        String segmentId = "";
        if (!BannerManager.getController().getRequests().isEmpty()) {
            BannerAdRequest lastRequest =
                    (BannerAdRequest) BannerManager.getController().getLastRequest();
            if (lastRequest != null) {
                segmentId = String.valueOf(lastRequest.getSegmentId());
            }
        }
        // The placement id is likewise left empty when the controller has no placement.
        String placementId = "";
        Placement placement = BannerManager.getController().getPlacement();
        if (placement != null) {
            placementId = String.valueOf(placement.getId());
        }
        // The view is null while the markup is still being fetched or after a failed fetch;
        // getView then returns null without showing anything.
        if (mraidView != null) {
            mraidView.setSegmentAndPlacement(segmentId, placementId);
            mraidView.show();
        }
        return mraidView;
    }

    @Override
    public int getWidth() {
        // For example, a width of 300 at a density of 2.625 gives 787.5, which rounds to 788
        // pixels.
        return Math.round(width * DisplayUtils.getScreenDensity(Appodeal.context));
    }

    @Override
    public int getHeight() {
        return Math.round(height * DisplayUtils.getScreenDensity(Appodeal.context));
    }

    /**
     * A package-private factory that load uses to fetch the markup; the request reports back to
     * this adapter as its callback.
     */
    MarkupRequest<BannerAdRequest> createRequest(BannerAdRequest request, String sourceUrl) {
        return new MarkupRequest<>(this, request, sourceUrl);
    }

    @Override
    protected void load(Activity activity, BannerAdRequest request, MraidNetwork.RequestParams networkParams, int eCPM) {
        adParams = networkParams;

        width = networkParams.width;
        height = networkParams.height;

        setCreativeId(networkParams.creativeId);

        // A url that is empty or is a single space counts as missing. With no markup and no usable
        // url, the code falls through to the IncorrectAdunit error.
        String sourceUrl = networkParams.url;
        // Without markup at hand it is fetched from the url first
        if (hasMarkup() || !(TextUtils.isEmpty(sourceUrl) || sourceUrl.equals(" "))) {
            if (!hasMarkup()) {
                // The fetch result comes back through onAdLoaded or onAdFailed on this adapter.
                createRequest(request, sourceUrl).start();
            } else {
                // Inline markup is rendered right away, at the size taken from the params.
                mraidView = createMraidView(activity, request, networkParams.baseUrl,
                        networkParams.orientation, width, height, networkParams.preload, networkParams.tracker,
                        networkParams.closeTime, networkParams.skipDelay, networkParams.markup);
                mraidView.load();
            }
            // Both successful paths return here, so the error report below runs only when nothing
            // could be loaded.
            return;
        }
        BannerManager.getCallback().onLoadError(request, this, LoadingError.IncorrectAdunit);
    }

    boolean hasMarkup() {
        // The method reads adParams, so it is valid only after load has stored them.
        return !TextUtils.isEmpty(adParams.markup);
    }

    /**
     * The view reports its load and its display to the banner manager for the given request.
     */
    MRAIDView createMraidView(Activity activity, final BannerAdRequest request, String baseUrl,
                              int orientation, int width, int height, boolean preload,
                              MraidNetwork.Tracker tracker, int closeTime, int skipDelay, String markup) {
        return new MRAIDView(activity, baseUrl, markup, width, height, new MRAIDView.Listener() {
            @Override
            public void mraidViewLoaded(MRAIDView view) {
                BannerManager.getCallback().onLoaded(request, MraidBanner.this);
            }

            @Override
            public void mraidViewShown(MRAIDView view) {
                BannerManager.getCallback().onShown(request, MraidBanner.this);
            }
        });
    }

    @Override
    protected void destroy(Context activity) {
        // Releases the view and clears it, so getView returns null afterwards.
        if (mraidView != null) {
            mraidView.destroy();
            mraidView = null;
        }
    }

    @Override
    public void onAdFailed(BannerAdRequest request, @Nullable LoadingError adError) {
        // A null error still reports the load failure; it only skips the log entry.
        if (adError != null) {
            request.logError(this, adError.toString(), adError.getCode());
        }
        BannerManager.getCallback().onLoadFailed(request, this);
    }

    @Override
    public void onAdLoaded(BannerAdRequest request, DecodedResponse decodedResponse, String url) {
        try {
            // The creative id from the response replaces the one that load set from the params.
            applyResponse(decodedResponse);
            setCreativeId(decodedResponse.getCreativeId());

            // A zero or negative size keeps the value from the params. For example, a response
            // width of 0 with a params width of 320 leaves 320.
            if (decodedResponse.getWidth() > 0) {
                width = decodedResponse.getWidth();
            }
            if (decodedResponse.getHeight() > 0) {
                height = decodedResponse.getHeight();
            }

            // The callback receives no activity, so the view is built on Appodeal.activity using
            // the markup from the response.
            mraidView = createMraidView(Appodeal.activity, request, adParams.baseUrl,
                    adParams.orientation, width, height, adParams.preload, adParams.tracker,
                    adParams.closeTime, adParams.skipDelay, decodedResponse.getMarkup());
            mraidView.load();
        } catch (Exception exception) {
            // Any exception while applying the response or building and loading the view is logged
            // and reported as InternalError instead of propagating to the caller.
            Log.log(exception);
            BannerManager.getCallback().onLoadError(request, this, LoadingError.InternalError);
        }
    }

    @Override
    public void onFinish() {
        // The base finish handling runs first; the finish is tracked on the view only if one
        // exists.
        super.onFinish();
        if (mraidView != null) {
            mraidView.trackAppodealXFinish();
        }
    }
}
