/*
 * Tests MainActivity under Robolectric by driving its lifecycle through an ActivityController and
 * reading its WebView through the ShadowWebView. The stubbed PollFish and UnityAds keep their
 * state in static fields, and the tests check the activity through those fields. Those fields
 * outlive each test: start clears only the Unity listeners, so tests that check PollFish.shown
 * first set it with hide or show themselves. The route helper sends every link check through both
 * shouldOverrideUrlLoading overloads.
 */
package com.r.fastsixty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pollfish.main.PollFish;
import com.unity3d.ads.UnityAds;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * URL the WebView should hold after start-up and after any return home.
     */
    private static final String INDEX = "file:///android_asset/www/index.html";
    /**
     * Page names that hide the survey indicator when linked to and that send
     * javascript:back_button() on the back key.
     */
    private static final String[] GAMES = {"normal", "reverse", "even", "odd"};

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;

    @Before
    public void start() {
        // The listener list is static and would otherwise keep listeners from earlier tests, which
        // would break the size checks of 1 made after setup and after recreate.
        UnityAds.listeners.clear();
        // setup() takes the activity through create, start and resume, so initialisation and the
        // first resume have already run here.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        web = shadowOf(webView);
    }

    @Test
    public void startsFullScreenOnIndexWithItsBridges() throws Exception {
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Exactly one listener shows the activity registered itself once during setup.
        assertEquals(1, UnityAds.listeners.size());
        // True only because the stub's initialize sets ready, so this shows initialize ran during
        // setup.
        assertTrue(UnityAds.isReady("video"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertFalse(webView.isVerticalScrollBarEnabled() || webView.isHorizontalScrollBarEnabled());
        for (String name : new String[] {"nativeStorage", "unity", "nativeBack"}) {
            assertNotNull(name, web.getJavascriptInterface(name));
        }
        assertEquals(INDEX, webView.getUrl());
        // open throws IOException when the asset is not packaged, which fails the test.
        activity.getAssets().open("www/index.html").close();
    }

    @Test
    public void everyResumeStartsTheSurveyPanel() {
        assertSame(activity, PollFish.activity);
        assertSame(activity.paramsBuilder, PollFish.params);
        // Hiding first means shown can only turn true again through the resume below.
        PollFish.hide();
        controller.pause().resume();
        assertTrue(PollFish.shown);
    }

    @Test
    public void linksOpenOutsideOrSwitchTheSurveyIndicator() {
        WebViewClient client = web.getWebViewClient();
        // false passes the URL string and true passes a WebResourceRequest, so both overloads are
        // checked against the same cases.
        for (boolean request : new boolean[] {false, true}) {
            assertTrue(route(client, request, "https://example.com/more"));
            // An outside link returns true, opens in another activity through ACTION_VIEW, and
            // also loads javascript:back_button() in the WebView.
            assertEquals("javascript:back_button()", webView.getUrl());
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("https://example.com/more", intent.getDataString());
            for (String game : GAMES) {
                // Showing the indicator first makes each game page prove it hides it.
                PollFish.show();
                assertFalse(route(client, request, "file:///android_asset/www/" + game + ".html"));
                assertFalse(game, PollFish.shown);
            }
            // Loading the index stays in the WebView and turns the indicator back on.
            assertFalse(route(client, request, INDEX));
            assertTrue(PollFish.shown);
        }
    }

    /**
     * Routes a URL through the client, using the String overload when request is false.
     */
    private boolean route(WebViewClient client, boolean request, String url) {
        if (!request) {
            return client.shouldOverrideUrlLoading(webView, url);
        }
        // The client reads only getUrl() of the request.
        return client.shouldOverrideUrlLoading(webView, (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> Uri.parse(url)));
    }

    @Test
    public void backKeyDependsOnPageAndHistory() {
        // Before the first page commits, the WebView has no URL.
        ReflectionHelpers.setField(web, "originalUrl", null);
        // A key other than back is never consumed, whatever the page.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // With no URL the back key is still consumed and sends javascript:back().
        assertTrue(pressBack());
        assertEquals("javascript:back()", webView.getUrl());
        // With history available, game pages get back_button(), other pages such as help go to
        // INDEX, and back on INDEX finishes the activity.
        web.setCanGoBack(true);
        for (String game : GAMES) {
            webView.loadUrl("file:///android_asset/www/" + game + ".html");
            pressBack();
            assertEquals(game, "javascript:back_button()", webView.getUrl());
        }
        webView.loadUrl("file:///android_asset/www/help.html");
        pressBack();
        assertEquals(INDEX, webView.getUrl());
        assertFalse(activity.isFinishing());
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        pressBack();
        assertTrue(activity.isFinishing());
    }

    private boolean pressBack() {
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void nativeStorageKeepsItemsInCrosswordPrefs() {
        MainActivity.NativeStorageInterface storage = storage(activity);
        // A missing key reads as the string "empty", not null.
        assertEquals("empty", storage.getItem("odd"));
        storage.setItem("odd", "21.50");
        storage.setItem("even", "19.02");
        assertEquals("21.50", storage.getItem("odd"));
        assertEquals(2, storage.length());
        storage.removeItem("even");
        assertEquals("empty", storage.getItem("even"));
        assertEquals(1, storage.length());
        // The first activity is fully destroyed, so the value read below comes from a fresh
        // instance and its SharedPreferences.
        controller.pause().stop().destroy();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("21.50", storage(next).getItem("odd"));
        // Checks the raw "crosswordPrefs" file directly, so the storage interface cannot be
        // passing on a value kept only in memory.
        assertEquals("21.50", next.getSharedPreferences("crosswordPrefs", 0).getString("odd", null));
    }

    private static MainActivity.NativeStorageInterface storage(MainActivity activity) {
        WebView view = activity.findViewById(R.id.webView);
        return (MainActivity.NativeStorageInterface) shadowOf(view).getJavascriptInterface("nativeStorage");
    }

    @Test
    public void unityAdShowsWhenReadyAndGoesBackWhenItEnds() {
        MainActivity.UnityAdInterface unity = (MainActivity.UnityAdInterface) web.getJavascriptInterface("unity");
        UnityAds.ready = false;
        // With no ad ready the call returns false and does not show anything.
        assertFalse(unity.showUnityAd());
        UnityAds.ready = true;
        web.setCanGoBack(true);
        PollFish.hide();
        assertTrue(unity.showUnityAd());
        // The stub reports the finish at once, and the back navigation is counted only after the
        // main looper runs what was queued on it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(PollFish.shown);
        controller.recreate();
        // Still one listener after recreate, so the destroyed instance removed its own and the new
        // one added one.
        assertEquals(1, UnityAds.listeners.size());
    }

    @Test
    public void nativeBackGoesBackHomeOrExits() {
        MainActivity.NativeBackInterface nativeBack = (MainActivity.NativeBackInterface) web.getJavascriptInterface("nativeBack");
        web.setCanGoBack(true);
        PollFish.hide();
        // Each nativeBack call returns true at once, and its effect appears only after the main
        // looper is idled.
        assertTrue(nativeBack.GoToPreviousPage());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(PollFish.shown);
        PollFish.hide();
        assertTrue(nativeBack.GoToIndex());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(INDEX, webView.getUrl());
        assertTrue(PollFish.shown);
        // exitApp has no result to check; finishing is seen only after idling.
        nativeBack.exitApp();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
