/*
 * Holds the Activity given at construction and exposes it and the absolute path of its cache
 * directory.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;

public class PublishingSDKAppInfo {

    private Activity									mActivity;

    public PublishingSDKAppInfo(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public String getCacheDir() {
        return mActivity.getCacheDir().getAbsolutePath();
    }
}
