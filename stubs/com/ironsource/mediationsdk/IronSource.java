// Stand-in for the IronSource mediation SDK's com.ironsource.mediationsdk.IronSource: no ad network here, so no rewarded video is ever available.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.Arrays;

public class IronSource {
    public enum AD_UNIT { REWARDED_VIDEO }

    private static final String TAG = "IronSource";
    private static RewardedVideoListener listener = null;

    public static void setRewardedVideoListener(RewardedVideoListener rewardedVideoListener) {
        Log.d(TAG, "setRewardedVideoListener " + rewardedVideoListener);
        listener = rewardedVideoListener;
    }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        Log.d(TAG, "init " + appKey + " " + Arrays.toString(adUnits));
        if (listener != null) {
            listener.onRewardedVideoAvailabilityChanged(false);
        }
    }

    public static void shouldTrackNetworkState(Context context, boolean track) {
        Log.d(TAG, "shouldTrackNetworkState " + track);
    }

    /**
     * Always false in this stub, unlike IronSource, which reports whether a rewarded video has
     * loaded.
     */
    public static boolean isRewardedVideoAvailable() {
        return false;
    }

    /**
     * Here every call fails at once through the listener, while IronSource plays an available ad.
     */
    public static void showRewardedVideo() {
        IronSourceError error = new IronSourceError(IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW, "No ads to show");
        Log.d(TAG, "showRewardedVideo failed: " + error.getErrorMessage());
        if (listener != null) {
            listener.onRewardedVideoAdShowFailed(error);
        }
    }

    public static void onResume(Activity activity) {
        Log.d(TAG, "onResume");
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "onPause");
    }
}
