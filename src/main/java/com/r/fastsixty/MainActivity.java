/*
 * Hosts an HTML app from the bundled assets in a full-screen WebView and bridges it to native
 * storage, interstitial ads and navigation. onCreate wires things in order: window flags before
 * setContentView, the ad listener before ad init, then the WebView clients, settings and three
 * JavaScript bridges before index.html loads. shouldOverrideUrlLoading sends non-file URLs to
 * another app and hides the PollFish indicator on the normal, reverse, even and odd pages. The
 * back key, the bridge methods and the ad-finish callback all steer the same myWebView, posting to
 * its UI thread when called from elsewhere.
 */
package com.r.fastsixty;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.pollfish.constants.Position;
import com.pollfish.main.PollFish;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class MainActivity extends AppCompatActivity {
    private WebView myWebView;

    private String unityGameID = "YOUR_UNITY_GAME_ID";
    private String interstitialPlacementId = "video";
    /**
     * One listener instance is kept so onDestroy can remove the same object that onCreate
     * registered.
     */
    private final UnityAdsListener unityAdsListener = new UnityAdsListener();
    /**
     * Built once per activity and passed to PollFish.initWith on every onResume, with the
     * indicator placed at the top right.
     */
    PollFish.ParamsBuilder paramsBuilder = new PollFish.ParamsBuilder("YOUR_POLLFISH_API_KEY")
        .releaseMode(true).indicatorPosition(Position.TOP_RIGHT).build();

    @SuppressLint({"SourceLockedOrientationActivity", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, since a window feature cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        // The listener is added before initialize so it is in place for any ad callback.
        UnityAds.addListener(unityAdsListener);
        UnityAds.initialize(this, unityGameID, false);

        // Remote inspection of the WebView is turned on only for debuggable builds, and only from
        // API 19, where the call exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        myWebView = findViewById(R.id.webView);

        myWebView.setWebChromeClient(
                new WebChromeClient() {
                    @Override
                    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                        return super.onJsAlert(view, url, message, result);
                    }
                }
        );

        myWebView.setWebViewClient(new WebViewClient() {

            // Pre-API-24 variant; for a link with an https scheme, isLocalFileUrl is false, so the
            // page's back_button() script runs, the URL goes to ACTION_VIEW, and returning true
            // cancels the load in the WebView.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Non-local links open in an external app
                if (!isLocalFileUrl(Uri.parse(url))) {
                    myWebView.loadUrl("javascript:back_button()");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                // Substring matching means any file URL containing one of these names, even with a
                // query or fragment, hides the indicator; every other local page shows it, and
                // returning false lets the WebView load the page itself.
                if (url.contains("normal.html") || url.contains("reverse.html") || url.contains("even.html") || url.contains("odd.html")) {
                    PollFish.hide();
                    return false;
                }

                PollFish.show();
                return false;
            }


            // Same routing as the string overload, so keep the two in step when changing either.
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                if (!isLocalFileUrl(request.getUrl())) {
                    myWebView.loadUrl("javascript:back_button()");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                if (url.contains("normal.html") || url.contains("reverse.html") || url.contains("even.html") || url.contains("odd.html")) {
                    PollFish.hide();
                    return false;
                }

                PollFish.show();
                return false;
            }

        });

        WebSettings s = myWebView.getSettings();
        s.setJavaScriptEnabled(true);
        // Force-dark is switched off where the WebView supports it, so pages keep their own
        // colours.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            WebSettingsCompat.setForceDark(s, WebSettingsCompat.FORCE_DARK_OFF);
        }

        // Each bridge object becomes a JavaScript global under the given name, e.g.
        // window.nativeStorage.getItem(key), so the page must use exactly these names.
        myWebView.addJavascriptInterface(new NativeStorageInterface(this), "nativeStorage");
        myWebView.addJavascriptInterface(new UnityAdInterface(this), "unity");
        myWebView.addJavascriptInterface(new NativeBackInterface(this), "nativeBack");

        myWebView.setVerticalScrollBarEnabled(false);
        myWebView.setHorizontalScrollBarEnabled(false);

        myWebView.loadUrl("file:///android_asset/www/index.html");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        String cUrl = this.myWebView.getUrl();
        // The URL stays null until the first page commits, and then matches no page.
        if (cUrl == null) {
            cUrl = "";
        }
        // home is true for index.html, and the other branches test the four page names the same
        // way by substring.
        boolean home = cUrl.contains("www/index.html");
        // Only a back-key press is handled here; returning true consumes it so the system does not
        // close the activity itself.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            // With history, index.html exits, one of the four pages runs its own back_button()
            // script, and any other page returns to index.html; with no history the page's back()
            // script handles it.
            if (this.myWebView.canGoBack() ) {
                if (home) {
                    finish(); // on index.html exit
                } else if (cUrl.contains("www/normal.html") || cUrl.contains("www/reverse.html") || cUrl.contains("www/odd.html") || cUrl.contains("www/even.html")) {
                    this.myWebView.loadUrl("javascript:back_button()");
                } else {
                    this.myWebView.loadUrl("file:///android_asset/www/index.html");
                }
            } else  {
                this.myWebView.loadUrl("javascript:back()");
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not once in onCreate, so PollFish is initialised again each time
        // the activity returns to the foreground.
        PollFish.initWith(this, paramsBuilder);
    }

    @Override
    protected void onDestroy() {
        // The ad SDK keeps its listeners statically, so this activity's one goes with it.
        UnityAds.removeListener(unityAdsListener);
        super.onDestroy();
    }

    private static boolean isLocalFileUrl(Uri uri) {
        return uri != null && "file".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * Key-value store for the page, backed by the private SharedPreferences file crosswordPrefs,
     * so values persist across launches.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public class NativeStorageInterface {
        Context mContext;

        SharedPreferences cwPrefs;

        NativeStorageInterface(Context c) {
            mContext = c;
            cwPrefs = getSharedPreferences("crosswordPrefs",
                    MODE_PRIVATE);
        }

        @JavascriptInterface
        public void setItem(String key, String item) {
            // commit writes synchronously on the calling bridge thread, so the value is stored
            // before JavaScript regains control.
            cwPrefs.edit().putString(key, item).commit();
        }

        @JavascriptInterface
        public String getItem(String key) {
            // A missing key returns the literal "empty" rather than null, so the caller cannot
            // tell it from a stored value of "empty".
            if (cwPrefs.contains(key)) {
                return cwPrefs.getString(key, null);
            }
            return "empty";
        }

        @JavascriptInterface
        public void removeItem(String key) {
            cwPrefs.edit().remove(key).commit();
        }

        @JavascriptInterface
        public int length() {
            // Counts every entry in the preferences file, whatever its type.
            return cwPrefs.getAll().size();
        }
    }

    /**
     * Lets the page request the interstitial placement, and the result tells it whether an ad was
     * shown.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public class UnityAdInterface {
        Context mContext;

        UnityAdInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public boolean showUnityAd() {
            // Returns false without showing anything while the placement is not ready; the cast
            // relies on the context passed in being this activity.
            if (UnityAds.isReady(interstitialPlacementId)) {
                UnityAds.show((MainActivity) mContext, interstitialPlacementId);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Only onUnityAdsFinish acts; the ready, start and error callbacks do nothing.
     */
    private class UnityAdsListener implements IUnityAdsListener {

        @Override
        public void onUnityAdsReady(String placementId) {
        }

        @Override
        public void onUnityAdsStart(String placementId) {
        }

        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
            // Whatever the finish state, the WebView goes back one page and the PollFish indicator
            // returns; posting moves the work onto the UI thread, where WebView calls must be
            // made.
            myWebView.post(new Runnable() {
                @Override
                public void run() {
                    // To be run on UI thread
                    myWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            // To be run on UI thread
                            myWebView.goBack();
                            PollFish.show();
                        }
                    });
                }
            });
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
        }

    }


    /**
     * Navigation calls from the page; each posts to the WebView because bridge methods run off the
     * UI thread, so the returned true only means the action was queued.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public class NativeBackInterface {
        Context mContext;

        NativeBackInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public boolean GoToPreviousPage() {
            myWebView.post(new Runnable() {
                @Override
                public void run() {
                    // To be run on UI thread
                    myWebView.goBack();
                    PollFish.show();
                }
            });
            return true;
        }

        @JavascriptInterface
        public boolean GoToIndex() {
            myWebView.post(new Runnable() {
                @Override
                public void run() {
                    // To be run on UI thread
                    myWebView.loadUrl("file:///android_asset/www/index.html");
                    PollFish.show();
                }
            });
            return true;
        }

        /**
         * Posts finish, ending this activity once the UI thread reaches it.
         */
        @JavascriptInterface
        public void exitApp() {
            myWebView.post(new Runnable() {
                @Override
                public void run() {
                    // To be run on UI thread
                    finish();
                }
            });
        }
    }

}
