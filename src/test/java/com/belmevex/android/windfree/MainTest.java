/*
 * Drives Main under Robolectric the way the page and the user would: it starts the activity, takes
 * the object registered under "android" as the JavaScript bridge, and then feeds in sensor events,
 * location fixes, permission results, key presses and lifecycle steps. Each test checks the
 * outcome through the javascript: URLs the WebView loaded, which RecordingWebView keeps in order,
 * or through log messages, started intents and shadow state. setUp registers the orientation
 * sensor before any test calls start(). Tests that need permissions or last-known fixes at launch
 * set them before start(). After any step that posts work, idle() runs the queued main-looper
 * tasks before the assertions.
 */
package com.belmevex.android.windfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Main, tried as the page and the user try it: through the bridge and the lifecycle. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;

    private Application app;
    private LocationManager locationManager;
    private SensorManager sensorManager;
    private Sensor orientation;
    /**
     * Filled by start(); later pause, resume, stop, destroy and configuration changes go through
     * it so they reach the same Main instance.
     */
    private ActivityController<Main> controller;
    private Main main;
    private WebView webView;
    private RecordingWebView web;
    private Main.LocationJavaScriptInterface bridge;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The sensor manager has no orientation sensor until one is added here, so the
        // registration must come before start() creates Main.
        orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensorManager).addSensor(orientation);
    }

    private void start() {
        // setup() carries the activity through create, start, postCreate and resume, so anything
        // Main does on resume has already happened when this returns.
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        webView = main.findViewById(R.id.webview);
        web = Shadow.extract(webView);
        // The cast throws if the object under "android" is of another type, and the result is null
        // if nothing was registered; the start test checks for that null.
        bridge = (Main.LocationJavaScriptInterface) web.getJavascriptInterface("android");
        // Loads that Main posts during startup, such as its first location report, land in
        // web.urls only after the looper runs.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws IndexOutOfBoundsException when nothing has been loaded yet.
     */
    private String lastUrl() {
        return web.urls.get(web.urls.size() - 1);
    }

    private static Location fix(String provider, double lat, double lon) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Every fix carries an accuracy of 20 and no altitude or speed, so fix(GPS, 48.1, 11.5) is
        // expected to reach the page as setLocation(48.1,11.5,null,20.0,0.0,0).
        location.setAccuracy(20f);
        return location;
    }

    /**
     * ShadowLog keeps every message logged during the test, so counts taken from this list add up
     * across the test's earlier steps.
     */
    private static List<String> logs() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) messages.add(item.msg);
        return messages;
    }

    private void bearing(float degrees, int times) {
        // Each event gets a timestamp i times 100,000,000 ns, so twenty calls give 0.1 s through
        // 2.0 s; the tests only check the last URL that results.
        for (int i = 1; i <= times; i++) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(orientation).setValues(new float[]{degrees, 0f, 0f})
                    .setTimestamp(i * 100_000_000L).build());
        }
        idle();
    }

    private void pressBack() {
        // Sends both halves of the press, ACTION_DOWN and then ACTION_UP.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Also what the README's start command shows. */
    @Test
    public void start_showsPageWithBridgeAndBanner() throws Exception {
        start();
        LinearLayout layout = main.findViewById(R.id.mainLayout);
        // Prints the layout's children and the loaded URLs to the test output; the asserts below
        // do the checking.
        System.out.println("Main started: layout " + layout.getChildCount() + " views: "
                + layout.getChildAt(0).getClass().getSimpleName() + " above "
                + layout.getChildAt(1).getClass().getSimpleName() + "; loaded: " + web.urls);

        assertTrue(main.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals(2, layout.getChildCount());
        assertSame(webView, layout.getChildAt(0));
        assertTrue(layout.getChildAt(1) instanceof AdView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/index.html", web.urls.get(0));
        assertNotNull(bridge);
        // Shows that the asset exists and that its first byte is non-zero; read() returns -1 for
        // an empty file.
        assertTrue(main.getAssets().open("index.html").read() > 0);
        // Exactly one ad load is logged at startup, before the page asks for anything.
        assertEquals(1, Collections.frequency(logs(), "onAdLoaded"));
    }

    @Test
    public void bearing_goesToPageUntilPaused() {
        start();
        bearing(90f, 20);
        assertEquals("javascript:setBearing(90.0)", lastUrl());

        controller.pause();
        // A paused activity must not add any URL, even after twenty new readings.
        int before = web.urls.size();
        bearing(180f, 20);
        assertEquals(before, web.urls.size());

        controller.resume();
        bearing(180f, 20);
        assertEquals("javascript:setBearing(180.0)", lastUrl());
    }

    /** The last GPS fix goes first, then every new fix. */
    @Test
    public void location_prefersGpsAndSendsEveryFix() {
        // NETWORK is enabled and both providers hold a last fix, but the expected URL uses the GPS
        // values.
        shadowOf(app).grantPermissions(FINE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location gps = fix(LocationManager.GPS_PROVIDER, 48.1, 11.5);
        gps.setAltitude(520);
        gps.setSpeed(3.5f);
        Bundle extras = new Bundle();
        extras.putInt("satellites", 7);
        gps.setExtras(extras);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                fix(LocationManager.NETWORK_PROVIDER, 47.0, 8.0));
        start();
        // Values in order: 48.1 and 11.5, altitude 520.0, accuracy 20.0, speed 3.5, and 7 from the
        // "satellites" extra.
        assertEquals("javascript:setLocation(48.1,11.5,520.0,20.0,3.5,7)", lastUrl());

        // A later network fix is still passed on; with no altitude and no extras it reads null for
        // altitude and 0 for satellites.
        shadowOf(locationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 46.5, 7.25));
        idle();
        assertEquals("javascript:setLocation(46.5,7.25,null,20.0,0.0,0)", lastUrl());
    }

    @Test
    public void location_usesNetworkFixWhenGpsHasNone() {
        // Only COARSE is granted and GPS has no last fix, so the network fix is the one reported.
        shadowOf(app).grantPermissions(COARSE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                fix(LocationManager.NETWORK_PROVIDER, 47.0, 8.0));
        start();
        assertEquals("javascript:setLocation(47.0,8.0,null,20.0,0.0,0)", lastUrl());
    }

    /** No fix, a fix still pending when the page asks again, no permission, the network with GPS off. */
    @Test
    public void location_reportsNoFixAndDeniedAndNetworkWithGpsOff() {
        shadowOf(app).grantPermissions(FINE);
        start();
        // No provider holds a fix, so startup should end with a debug message followed by the
        // error call.
        List<String> urls = web.urls.subList(web.urls.size() - 2, web.urls.size());
        assertEquals(List.of("javascript:debug('update failed')", "javascript:setLocation('error')"), urls);

        // The fix pushed straight to onLocationChanged reaches the page, yet the next
        // updateLocation still fails, because no last-known fix was set.
        main.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 48.1, 11.5));
        main.updateLocation();
        idle();
        assertEquals(List.of("javascript:setLocation(48.1,11.5,null,20.0,0.0,0)",
                "javascript:debug('update failed')", "javascript:setLocation('error')"),
                web.urls.subList(web.urls.size() - 3, web.urls.size()));

        // With both permissions denied, the page gets an error with the 'denied' reason.
        shadowOf(app).denyPermissions(FINE, COARSE);
        main.updateLocation();
        idle();
        assertEquals("javascript:setLocation('error', 'denied')", lastUrl());

        // With permissions denied and GPS disabled, updateLocation loads nothing at all.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        int before = web.urls.size();
        main.updateLocation();
        idle();
        assertEquals(before, web.urls.size());

        // Granting COARSE and enabling NETWORK with a stored fix is enough for the next
        // updateLocation to report that fix.
        shadowOf(app).grantPermissions(COARSE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                fix(LocationManager.NETWORK_PROVIDER, 47.0, 8.0));
        main.updateLocation();
        idle();
        assertEquals("javascript:setLocation(47.0,8.0,null,20.0,0.0,0)", lastUrl());
    }

    @Test
    public void permission_askedOnFirstUpdateAndOnEveryCheck() {
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                fix(LocationManager.GPS_PROVIDER, 48.1, 11.5));
        start();
        ShadowActivity activity = shadowOf(main);

        // The first update asks for FINE alone; a denial in the result leads to the 'denied'
        // error.
        bridge.updateLocation();
        ShadowActivity.PermissionsRequest first = activity.getLastRequestedPermission();
        assertArrayEquals(new String[]{FINE}, first.requestedPermissions);
        main.onRequestPermissionsResult(first.requestCode, first.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("javascript:setLocation('error', 'denied')", lastUrl());

        // Checked once: a later updateLocation doesn't ask again.
        bridge.updateLocation();
        assertSame(first, activity.getLastRequestedPermission());

        // updateLocationWithCheck asks again even after the earlier denial, which plain
        // updateLocation does not.
        bridge.updateLocationWithCheck();
        ShadowActivity.PermissionsRequest second = activity.getLastRequestedPermission();
        assertNotSame(first, second);
        // The grant goes into the application shadow as well as into the results array, so any
        // permission check made after the callback also sees it.
        shadowOf(app).grantPermissions(FINE);
        main.onRequestPermissionsResult(second.requestCode, second.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("javascript:setLocation(48.1,11.5,null,20.0,0.0,0)", lastUrl());
    }

    @Test
    public void pause_stopsPushesAndResumeSendsLatestLocation() {
        shadowOf(app).grantPermissions(FINE);
        start();
        // The bridge pause blocks bearing and location pushes; clearing it sends the newest fix
        // right away.
        bridge.setPause(true);
        int before = web.urls.size();
        bearing(90f, 20);
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.1, 11.5));
        idle();
        assertEquals(before, web.urls.size());

        bridge.setPause(false);
        idle();
        assertEquals("javascript:setLocation(48.1,11.5,null,20.0,0.0,0)", lastUrl());
    }

    @Test
    public void settings_storeRemoveAndLoadAll() {
        start();
        bridge.storeValue("unit", "kn");
        // The quote must reach the page escaped: the Java literal it\\'s stands for it\'s inside
        // the JavaScript string.
        bridge.storeValue("name", "it's");
        bridge.storeValue("old", "x");
        bridge.removeValue("old");
        int before = web.urls.size();
        bridge.loadAll("setValue");
        idle();

        // "old" was removed, so three URLs are expected: the two stored pairs in any order, then a
        // final setValue() with no arguments.
        List<String> urls = web.urls.subList(before, web.urls.size());
        assertEquals(3, urls.size());
        assertTrue(urls.contains("javascript:setValue('unit','kn')"));
        assertTrue(urls.contains("javascript:setValue('name','it\\'s')"));
        assertEquals("javascript:setValue()", urls.get(2));
    }

    @Test
    public void mail_sendsTextWithOrWithoutRecipient() {
        start();
        bridge.sendMail("My location", "48.1, 11.5", "me@example.org");
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/plain", mail.getType());
        assertEquals("My location", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("48.1, 11.5", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[]{"me@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // With a null recipient, the intent carries no EXTRA_EMAIL at all.
        bridge.sendMail("My location", "48.1, 11.5", null);
        assertFalse(shadowOf(main).getNextStartedActivity().hasExtra(Intent.EXTRA_EMAIL));

        // From here startActivity throws when no activity can handle the intent; Main is expected
        // to log "Send Mail Error" instead of letting the exception escape.
        shadowOf(app).checkActivities(true);
        bridge.sendMail("My location", "48.1, 11.5", null);
        assertTrue(logs().stream().anyMatch(m -> m.startsWith("Send Mail Error")));
    }

    @Test
    public void backKey_goesToPageWhileCanceled() {
        start();
        // While the back key is canceled, the press goes to the page as onBackKey() and the
        // activity stays open.
        bridge.cancelBackKey(true);
        pressBack();
        assertEquals("javascript:onBackKey()", lastUrl());
        assertFalse(main.isFinishing());

        bridge.cancelBackKey(false);
        pressBack();
        assertTrue(main.isFinishing());
    }

    @Test
    public void banner_asWideAsScreenAndRebuiltOnRotation() {
        start();
        LinearLayout layout = main.findViewById(R.id.mainLayout);
        View banner = layout.getChildAt(1);
        // The 1-pixel delta covers rounding, since the banner measures as round(width in dp times
        // density).
        assertEquals(main.getResources().getDisplayMetrics().widthPixels, banner.getMeasuredWidth(), 1);

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(main.getResources().getConfiguration());
        // The same Main instance remains after the change, so the layout read before it is still
        // the live one.
        assertSame(main, controller.get());
        assertEquals(2, layout.getChildCount());
        View rebuilt = layout.getChildAt(1);
        assertTrue(rebuilt instanceof AdView);
        assertNotSame(banner, rebuilt);
        // Nothing lays out the view tree after the change, so the window is measured by hand
        // before the new banner's width is read.
        main.getWindow().getDecorView().measure(0, 0);
        assertEquals(main.getResources().getDisplayMetrics().widthPixels, rebuilt.getMeasuredWidth(), 1);
    }

    /** Shows the loaded ad and loads the next; with none loaded, loads one. */
    @Test
    public void interstitial_showsLoadedAdAndLoadsNext() {
        start();
        // After idle the first call shows the ad loaded at startup and loads another, so the count
        // of onAdLoaded goes from 1 to 2.
        bridge.interstitial();
        idle();
        assertTrue(logs().contains("The ad was shown."));
        assertEquals(2, Collections.frequency(logs(), "onAdLoaded"));

        // The test expects the first call to show the loaded ad and the second, made before the
        // looper runs, to find none and log "Interstitial not loaded"; each call loads one more,
        // so the count goes from 2 to 4.
        bridge.interstitial();
        bridge.interstitial();
        idle();
        assertEquals(1, Collections.frequency(logs(), "Interstitial not loaded"));
        assertEquals(4, Collections.frequency(logs(), "onAdLoaded"));
    }

    @Test
    public void timer_startsOnResumeAndStopsOnStopAndDestroy() {
        start();
        assertTrue(web.urls.contains("javascript:startTimer()"));
        // stop() sends stopTimer; the list is then cleared so that destroy() can be shown to send
        // exactly one more.
        controller.pause().stop();
        assertEquals("javascript:stopTimer()", lastUrl());
        web.urls.clear();
        controller.destroy();
        assertEquals(List.of("javascript:stopTimer()"), web.urls);
    }

    @Test
    public void alert_isLoggedAndReturns() {
        start();
        final boolean[] returned = {false};
        // The receiver runs when Main confirms or cancels the result, which sets the flag.
        JsResult result = new JsResult(r -> returned[0] = true);
        assertTrue(web.getWebChromeClient().onJsAlert(webView, "file:///android_asset/index.html",
                "update failed", result));
        assertTrue(returned[0]);
        assertTrue(logs().contains("update failed"));
    }

    @Test
    public void sound_playsLoopsStopsAndSkipsUnknownNames() {
        start();
        // ShadowMediaPlayer needs media info for a data source before it can play it; the URI
        // built here must match the one Main uses for R.raw.tone. MediaInfo(500, 0) gives a 500 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + main.getPackageName() + "/" + R.raw.tone), new ShadowMediaPlayer.MediaInfo(500, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from here on is collected in order, so players.get(1) is the
        // second sound started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        bridge.playSound("tone", true);
        MediaPlayer tone = players.get(0);
        assertTrue(tone.isPlaying());
        assertTrue(tone.isLooping());

        bridge.stopSound();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(tone).getState());

        // One sound at a time: the next, though unknown, stops this one, and is only logged.
        bridge.playSound("tone", true);
        MediaPlayer second = players.get(1);
        // No raw resource has this name, so playback fails and is only logged, but the player
        // started before it has already been released, which is why its state is END.
        bridge.playSound("no_such_sound", true);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        assertTrue(logs().stream().anyMatch(m -> m.startsWith("Play Sound Error")));
    }
}
