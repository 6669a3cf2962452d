// Stand-in for the ad SDK's markup fetch (the SDK is not rebuilt): reads the url (file: or
// http:) and hands the body to the callback, or reports no fill.
package com.appodeal.ads.networks.request;

import com.appodeal.ads.LoadingError;
import com.appodeal.ads.utils.DecodedResponse;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

public class MarkupRequest<T> {
    public interface Callback<T> {
        void onAdLoaded(T request, DecodedResponse response, String url);

        void onAdFailed(T request, LoadingError error);
    }

    private final Callback<T> callback;
    private final T request;
    private final String url;

    public MarkupRequest(Callback<T> callback, T request, String url) {
        this.callback = callback;
        this.request = request;
        this.url = url;
    }

    public void start() {
        String body;
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            body = s.hasNext() ? s.next() : "";
        } catch (Exception e) {
            callback.onAdFailed(request, LoadingError.NoFill);
            return;
        }
        if (body.trim().isEmpty()) callback.onAdFailed(request, LoadingError.NoFill);
        else callback.onAdLoaded(request, new DecodedResponse(body), url);
    }
}
