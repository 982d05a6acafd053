/*
 * Hosts a local HTML page in a WebView and feeds it device data by calling page functions through
 * javascript: URLs. It sends compass bearing from the orientation sensor, location fixes from the
 * GPS and network providers, stored key-value pairs and Back presses. The page calls back through
 * the object registered as "android", which can ask for location permission, read and write
 * preferences, pause updates, play sounds, send mail and show an interstitial ad. A banner ad sits
 * in the layout and is rebuilt on configuration changes, and one interstitial is preloaded and
 * reloaded after each show. Listening starts in onResume and stops in onPause and onStop, and the
 * page must define setBearing, setLocation, startTimer, stopTimer, onBackKey and debug for these
 * calls to reach it.
 */
package com.belmevex.android.windfree;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Serves as the location listener for both providers registered in updateLocation, so the location
 * callbacks further down are this activity's own methods.
 */
public class Main extends Activity implements LocationListener {
    private static final String LOG_TAG = "Wind Free";
    /**
     * Set in onCreate; every page call goes through loadUrl on this view, which belongs on the
     * main thread, hence the posts through mHandler from callbacks that may run on other threads.
     */
    private WebView mWebView;
    private LocationManager locationManager;
    private SensorManager sensorManager;
    /**
     * Holds a loaded, not yet shown interstitial, or null; the load callback sets it, and it is
     * cleared once an ad shows, fails to show or fails to load, so a shown ad is not reused.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * The single active player, or null when none; playSound replaces it and stopSound releases
     * it.
     */
    private MediaPlayer mediaPlayer = null;

    /**
     * Set by the page through cancelBackKey; while true, onKeyDown hands Back presses to the
     * page's onBackKey instead of the default Back handling.
     */
    private boolean backKeyCanceled = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the main thread, where WebView calls belong.
     */
    private Handler mHandler = new Handler();

    /**
     * Last location value, 
     * null if no location available at startup or user denied.
     */
    private Location lastLocation = null;
    /**
     * Becomes true once the first permission answer arrives; until then the page's updateLocation
     * goes through checkLocationPermission, which may show the system permission request.
     */
    private boolean locationPermissionChecked = false;
    
    /**
     * While true, bearing and location updates are dropped rather than queued; clearing it through
     * setPauseUpdates resends the last location at once.
     */
    private boolean pauseUpdates = false;

    // =======================================================================================
    // Ads

    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";


    private static final String INTERSTITIAL_UNIT_ID = "ca-app-pub-0000000000000000/1111111111";
    /**
     * The banner currently inside mainLayout, or null before the first createAdView.
     */
    private AdView adView = null;

    // =======================================================================================
    // Initialize

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        mWebView = findViewById(R.id.webview);

        // Starts the ads SDK; the completion callback is empty, and the banner and interstitial
        // loads below do not wait for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });


        createAdView();

        WebSettings webSettings = mWebView.getSettings();
        // Saving of passwords and form data is turned off, while JavaScript is turned on because
        // the page needs script to run the javascript: calls and to use the android bridge.
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);


        // The chrome client turns the page's alert() calls into log lines instead of dialogs.
        mWebView.setWebChromeClient(new MyWebChromeClient());
        // The page reaches LocationJavaScriptInterface as window.android; its annotated methods
        // are called on a WebView background thread, not the main thread.
        mWebView.addJavascriptInterface(
                new LocationJavaScriptInterface(),
                "android");

        mWebView.setVerticalScrollbarOverlay(true);
        // Passing true also clears cached disk files, so each start loads the bundled page afresh.
        mWebView.clearCache(true);

        // Fully opaque dark grey, given as an ARGB int.
        mWebView.setBackgroundColor(0xff404040);

        mWebView.loadUrl("file:///android_asset/index.html");



        // Both managers are needed before onResume, because startListening uses sensorManager
        // without a null check.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // Preloads the first interstitial so the page's first interstitial() call can show it
        // without waiting.
        requestNewInterstitial();
    }


    /**
     * Registers the listed test devices globally with MobileAds on every call, then returns a
     * plain request; the banner and the interstitial both use it, so ads on those devices are
     * served as test ads.
     */
    private AdRequest createAdRequest() {
        List<String> testDeviceIds = Arrays.asList("8117C18BCE54B2D9E2D25BB6BF787332",
                "8F58752CE54D675341576EDD1D860D70",
                "B5F72565A608A8D8762094D73F183695",
                "7C6AA4654A6DADC3C3D68AC879A026AC",
                "09596020D7575F4C8BD8F44B5B06DD4B",
                "3146E18DE1E9B00A35436F0A15A76939",
                "724EB84359AC4BDC6F4946CA883F05E3",
                "6D872A7D15BC68D58427B3B5A913DD77",
                "FCC9C4CBA2EB39828541F69C209EAF51",
                "ED50A54A53C5796C6AF0E35E42B0D131",
                "33BE2250B43518CCDA7DE426D04EE231");
        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        return new AdRequest.Builder().build();
    }

    /**
     * Loads asynchronously; mInterstitialAd stays null until onAdLoaded, so a show attempt before
     * then falls through to another load in showInterstitial.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = createAdRequest();

        InterstitialAd.load(this, INTERSTITIAL_UNIT_ID, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                Log.i(LOG_TAG, "onAdLoaded");
                // The callback clears the ad and starts the next load as soon as this one is on
                // screen, so the following interstitial loads while the current one is still
                // displayed.
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        Log.d("TAG", "The ad was dismissed.");
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        // Make sure to set your reference to null so you don't
                        // show it a second time.
                        mInterstitialAd = null;
                        requestNewInterstitial();

                        Log.d("TAG", "The ad failed to show.");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        // Make sure to set your reference to null so you don't
                        // show it a second time.
                        mInterstitialAd = null;
                        requestNewInterstitial();

                        Log.d("TAG", "The ad was shown.");
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // A failed load is not retried here; the next showInterstitial call starts a new
                // one.
                Log.i(LOG_TAG, loadAdError.getMessage());
                mInterstitialAd = null;
            }
        });

    }

    /**
     * Reached from the page through a post to mHandler, so the ad is shown from the main thread.
     */
    private void showInterstitial() {
        if (mInterstitialAd != null) {
            mInterstitialAd.show(this);
        } else {
            Log.d(LOG_TAG, "Interstitial not loaded");

            requestNewInterstitial();
        }
    }


    /**
     * Converts the screen width from pixels to density-independent units, as the adaptive banner
     * size expects; for example, 1080 px at density 2.75 gives 392.7, which the int cast cuts to
     * 392.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void createAdView() {
        LinearLayout layout = findViewById(R.id.mainLayout);
        // The old banner is removed and destroyed first so the layout keeps exactly one AdView
        // after repeated configuration changes.
        if (adView != null) {
            layout.removeView(adView);
            adView.destroy();
            adView = null;
        }

        // Create the adView
        adView = new AdView(this);
        adView.setAdUnitId(AD_UNIT_ID);
        // The size comes from the current width and orientation, which is why
        // onConfigurationChanged builds a new banner.
        adView.setAdSize(getAdSize());
        layout.addView(adView);

        AdRequest adRequest = createAdRequest();

        adView.loadAd(adRequest);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


        // Rebuilding the banner gives it an adaptive size that matches the new width and
        // orientation.
        createAdView();
        
        Log.d(LOG_TAG, "New Ad");

    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setFormat(PixelFormat.TRANSLUCENT);
    }

    // =======================================================================================
    // Back Key

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a held key has repeat count 0, so holding Back sends one
        // onBackKey call; when the flag is false the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && backKeyCanceled) {

            // Posted rather than called inline, so the page call runs after key dispatch has
            // returned.
            mHandler.post(new Runnable() {
                public void run() {
                    mWebView.loadUrl("javascript:onBackKey()");
                }
            });
            // Returning true marks the key as handled, so the default Back handling is skipped.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    // =======================================================================================
    // Activity Lifecycle

    @Override
    public void onResume() {
        // Listening restarts on each resume, pairing with stopListening in onPause, and the page
        // timer stopped in onStop is started again.
        startListening();
        mWebView.loadUrl("javascript:startTimer()");
        super.onResume();
    }

    @Override
    public void onPause() {
        stopListening();
        super.onPause();
    }

    @Override
    public void onStop() {
        stopListening();
        // The page timer stops only here and in onDestroy, so it keeps running while the activity
        // is paused but still visible.
        mWebView.loadUrl("javascript:stopTimer()");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        mWebView.loadUrl("javascript:stopTimer()");
        // adView is created in onCreate, so it is non-null by the time the activity is destroyed.
        adView.destroy();
        super.onDestroy();
    }

    private void startListening() {
        // updateLocation may return early without registering for location, but the compass
        // listener below is registered in every case, at the rate meant for UI updates.
        updateLocation();
        sensorManager.registerListener(sensorListener,
                SensorManager.SENSOR_ORIENTATION,
                SensorManager.SENSOR_DELAY_UI);
    }

    private void stopListening() {
        if (locationManager != null) {
            // One removeUpdates call cancels both the GPS and the network requests, since both
            // were registered with this activity as listener.
            locationManager.removeUpdates(this);
        }
        sensorManager.unregisterListener(sensorListener);
    }


    // =======================================================================================
    private final SensorListener sensorListener = new SensorListener() {
        public void onAccuracyChanged(int sensor, int accuracy) {
            // Nothing
        }

        // For the orientation sensor values[0] is the azimuth in degrees; a reading of 87.5
        // becomes javascript:setBearing(87.5). The array is final so the posted runnable can read
        // it.
        @Override
        public void onSensorChanged(int sensor, final float[] values) {
            // While paused, readings are discarded, not buffered for later.
            if (pauseUpdates)
                return;

            mHandler.post(new Runnable() {
                public void run() {
                    mWebView.loadUrl("javascript:setBearing(" + values[0] + ")");
                }
            });
        }
    };

    // =======================================================================================
    // Location Updates

    private void sendLocationUpdate(String message) {
        // Sends lastLocation to the page, or an error call when it is null; runs on the main
        // thread or on the bridge thread, so the page call itself is posted.
        if (pauseUpdates)
            return;

        // The runnable reads this copy, as updateLocation on the page's thread may set the field to
        // null before the runnable runs.
        final Location location = lastLocation;
        if (location != null) {
            mHandler.post(new Runnable() {
                public void run() {

                    String altitude = null;
                    // A missing altitude stays null and is concatenated as the word null, which
                    // the page receives as a JavaScript null.
                    if (location.hasAltitude()) altitude = "" + location.getAltitude();

                    int satellites = 0;
                    if (location.getExtras() != null) {
                        // getInt returns 0 when the satellites key is absent.
                        satellites = location.getExtras().getInt("satellites");
                    }

                    // For example, a network fix at 47.1, 8.5 without altitude, accuracy 20 m and
                    // speed 0 becomes setLocation(47.1,8.5,null,20.0,0.0,0).
                    mWebView.loadUrl("javascript:setLocation(" + location.getLatitude()
                            + "," + location.getLongitude()
                            + "," + altitude
                            + "," + location.getAccuracy()
                            + "," + location.getSpeed()
                            + "," + satellites
                            + ")");
                }
            });
        } else {
            mHandler.post(new Runnable() {
                public void run() {
                    // A null lastLocation reaches the page as the single argument 'error', after a
                    // debug message.
                    mWebView.loadUrl("javascript:debug('update failed')");
                    mWebView.loadUrl("javascript:setLocation('error')");
                }
            });
        }

    }

    /**
     * Each new fix replaces lastLocation and is forwarded unless updates are paused.
     */
    public void onLocationChanged(Location location) {
        lastLocation = location;
        sendLocationUpdate("set location");
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Nothing
    }

    public void onProviderEnabled(String provider) {
        // Nothing
    }

    public void onProviderDisabled(String provider) {
        // Nothing
    }

    public void setPauseUpdates(boolean pause) {
        pauseUpdates = pause;

        // Unpausing resends the stored location at once, so a page that missed fixes while paused
        // catches up.
        if (pauseUpdates == false)
            sendLocationUpdate("After pause");
    }

    // ==================================================================================
    // Permissions

    private static final int FINE_LOCATION_PERMISSION = 0;

    /**
     * Without fine-location permission this only asks the system, and the answer comes back in
     * onRequestPermissionsResult, which then reads location or reports denial; with it granted,
     * location is read straight away.
     */
    public void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    FINE_LOCATION_PERMISSION);

        } else {
            // proceed processing
            updateLocation();
        }
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case FINE_LOCATION_PERMISSION: {
                // Set for either answer, so later page calls to updateLocation skip the request
                // and go straight to updateLocation, which reports a missing permission itself.
                locationPermissionChecked = true;
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // proceed processing
                    updateLocation();
                } else {

                    // The page gets setLocation('error', 'denied'), the same call updateLocation
                    // makes when neither location permission is held.
                    mHandler.post(new Runnable() {
                        public void run() {
                            mWebView.loadUrl("javascript:setLocation('error', 'denied')");
                        }
                    });
                }
                return;
            }
        }

    }

    // ======================================================================================
    // Initialization

    public void updateLocation() {
        // When both GPS and the network provider are disabled this returns without telling the
        // page anything.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            return;

        // Either fine or coarse permission is enough to go on; with neither, the page is told the
        // request was denied.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            mHandler.post(new Runnable() {
                public void run() {
                    mWebView.loadUrl("javascript:setLocation('error', 'denied')");
                }
            });
            return;
        }

        // The interval is in milliseconds and the distance in metres: 1000 * 60 * 30 = 1,800,000
        // ms and 5000 m.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    1000L * 60L * 30L,          // update no more than every 30 minutes
                    5000.0F, this);             // update no more than every 5 kilometers

        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    1000L * 60L * 30L,          // update no more than every 30 minutes
                    5000.0F, this);             // update no more than every 5 kilometers


        // The cached GPS fix is preferred, and the network one is read only when GPS has none and
        // the network provider is enabled; both may be null, which leads to the error branch of
        // sendLocationUpdate.
        lastLocation = locationManager.getLastKnownLocation(
                LocationManager.GPS_PROVIDER);
        Log.d(LOG_TAG, "GPS:" + lastLocation);

        if (lastLocation == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            lastLocation = locationManager.getLastKnownLocation(
                    LocationManager.NETWORK_PROVIDER);
            Log.d(LOG_TAG, "Network:" + lastLocation);
        }

        if (lastLocation == null)
            Log.d(LOG_TAG, "No Provider:" + locationManager);

        Log.d(LOG_TAG, "updateLocation:" + lastLocation);

        // Sends whatever cached fix was found, so the page gets a position or an error without
        // waiting for the registered providers.
        sendLocationUpdate("updated");
    }

    // =======================================================================================
    // Debug

    final class MyWebChromeClient extends WebChromeClient {
        /**
         * Confirming the result and returning true tells the WebView the alert was handled, so no
         * dialog appears and the page script continues.
         */
        @Override
        public boolean onJsAlert(WebView view, String url,
                                 String message, android.webkit.JsResult result) {
            Log.d(LOG_TAG, message);
            result.confirm();
            return true;
        }
    }

    // =======================================================================================
    // JavaScript Interface

    final class LocationJavaScriptInterface {

        LocationJavaScriptInterface() {
        }

        // ------------------------------------------------------------------------------------
        // Mail

        @android.webkit.JavascriptInterface
        public void sendMail(String subject, String content, String email) {
            // Any exception, such as no app being able to handle ACTION_SEND, is logged rather
            // than thrown back into the page's script.
            try {
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                // With a null address no recipient is filled in.
                if (email != null) {
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
                }
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);

                Main.this.startActivity(emailIntent);

            } catch (Exception e) {
                Log.d(LOG_TAG, "Send Mail Error: " + e);
            }
        }

        // ------------------------------------------------------------------------------------
        // Store Value

        @android.webkit.JavascriptInterface
        public void loadAll(final String callback) {
            Log.d(LOG_TAG, "Load All");
            // This is the same per-activity preferences file that storeValue and removeValue use.
            final SharedPreferences preferences = Main.this.getPreferences(MODE_PRIVATE);
            final Map<String, ?> allEntries = preferences.getAll();

            // The page function named by callback is called once per stored key, then once with
            // no arguments to mark the end. For example, {unit: kn} gives callback('unit','kn') and
            // then callback().
            mHandler.post(new Runnable() {
                public void run() {
                    for (String key : allEntries.keySet()) {
                        // The cast assumes each stored value is a String, which holds for entries
                        // written by storeValue, since it writes only strings.
                        String value = (String) allEntries.get(key);
                        // Keys and values are escaped alike to sit inside '...' in the call.
                        value = escape(value);
                        Log.d(LOG_TAG, value);
                        String jsLoad = "javascript:" + callback + "('" + escape(key) + "','" + value + "')";
                        Log.d(LOG_TAG, jsLoad);
                        mWebView.loadUrl(jsLoad);
                    }

                    mWebView.loadUrl("javascript:" + callback + "()");
                }
            });
        }


        /**
         * Escapes backslashes, line breaks and single quotes so the text can sit inside '...' in
         * a JavaScript call. For example, a'b becomes a\'b.
         */
        private String escape(String text) {
            // Backslashes go first so the ones inserted after stay single.
            return text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r")
                    .replace("'", "\\'");
        }

        @android.webkit.JavascriptInterface
        public void storeValue(String name, String value) {
            SharedPreferences preferences = Main.this.getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            // The name is used as the preferences key as given, so storing an existing name
            // overwrites its value.
            editor.putString(name, value);
            // commit writes to disk before returning, and it does so on the bridge thread rather
            // than the main thread.
            editor.commit();


            Log.d(LOG_TAG, "Stored: " + name + ": " + value);
        }

        @android.webkit.JavascriptInterface
        public void removeValue(String key) {
            SharedPreferences preferences = Main.this.getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            // Removing a key that is not stored leaves the file unchanged and raises no error.
            editor.remove(key);
            editor.commit();

            Log.d(LOG_TAG, "Removed: " + key);
        }

        // ------------------------------------------------------------------------------------
        // Settings

        @android.webkit.JavascriptInterface
        public void cancelBackKey(boolean cancel) {
            backKeyCanceled = cancel;
        }


        @android.webkit.JavascriptInterface
        public void updateLocation() {
            // If permission was already granted, the flag stays false, so each call takes the
            // checking path, which then reads location directly.
            if (!locationPermissionChecked) {
                updateLocationWithCheck();
            } else {
                Main.this.updateLocation();
            }
        }

        @android.webkit.JavascriptInterface
        public void updateLocationWithCheck() {
            // Goes through the permission check on every call, even after an earlier answer.
            checkLocationPermission();
        }

        @android.webkit.JavascriptInterface
        public void setPause(boolean pause) {
            setPauseUpdates(pause);
        }

        @android.webkit.JavascriptInterface
        public void interstitial() {
            // Posted because bridge calls arrive on a background thread and the ad is shown from
            // the main thread.
            mHandler.post(new Runnable() {
                public void run() {
                    showInterstitial();
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void stopSound() {
            // Does nothing when no player exists; otherwise it stops and releases the player and
            // clears the field.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

        @android.webkit.JavascriptInterface
        public void playSound(String name, boolean loop) {
            // One sound plays at a time.
            stopSound();
            try {
                // create throws for an unknown name, whose id is 0, and returns null for a sound it
                // can't play. The catch logs either instead of crashing the JavaScript call.
                int id = getResources().getIdentifier(name, "raw", getPackageName());
                mediaPlayer = MediaPlayer.create(Main.this, id);
                mediaPlayer.setLooping(loop);
                mediaPlayer.start();
            } catch (Exception e) {
                Log.d(LOG_TAG, "Play Sound Error: " + e);
            }
        }

    }

}
