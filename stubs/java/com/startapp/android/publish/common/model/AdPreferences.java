// Stand-in for the StartApp SDK's ad preferences (an ad service, not rebuilt).
package com.startapp.android.publish.common.model;

public class AdPreferences {
    private String age;

    public AdPreferences setAge(String age) {
        this.age = age;
        return this;
    }
}
