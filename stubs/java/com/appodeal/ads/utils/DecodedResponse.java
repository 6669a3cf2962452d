// Stand-in for the ad SDK's decoded ad response (the SDK is not rebuilt): a body that is a JSON
// object gives markup, width, height and creative_id; any other body is the markup itself.
package com.appodeal.ads.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DecodedResponse {
    private String markup;
    private int width, height;
    private String creativeId;

    public DecodedResponse(String body) {
        markup = body;
        try {
            JSONObject json = new JSONObject(body);
            markup = json.optString("markup", body);
            width = json.optInt("width");
            height = json.optInt("height");
            creativeId = json.optString("creative_id", null);
        } catch (JSONException notJson) {
        }
    }

    public String getMarkup() { return markup; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public String getCreativeId() { return creativeId; }
}
