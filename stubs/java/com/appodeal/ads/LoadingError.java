// Stand-in for the ad SDK's loading errors (the SDK is not rebuilt).
package com.appodeal.ads;

public enum LoadingError {
    NoFill(2), InternalError(3), IncorrectAdunit(4);

    private final int code;

    LoadingError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
