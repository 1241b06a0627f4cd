// Stand-in for the Unity Ads SDK, which no registry here serves. It shows no ad: initialize makes
// every placement ready, and show tells each listener that the ad started and then finished.
package com.unity3d.ads;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { INTERNAL_ERROR }

    public static final List<IUnityAdsListener> listeners = new ArrayList<>();
    public static boolean ready;

    public static void addListener(IUnityAdsListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(IUnityAdsListener listener) {
        listeners.remove(listener);
    }

    public static void initialize(Activity activity, String gameId, boolean testMode) {
        ready = true;
    }

    /**
     * placementId is ignored and one flag serves every placement, unlike Unity Ads, which tracks
     * readiness per placement.
     */
    public static boolean isReady(String placementId) {
        return ready;
    }

    public static void show(Activity activity, String placementId) {
        for (IUnityAdsListener l : listeners) {
            l.onUnityAdsStart(placementId);
            l.onUnityAdsFinish(placementId, FinishState.COMPLETED);
        }
    }
}
