/*
 * Starts MainActivity once with an address taken from the command line and prints the URL that its
 * web view loaded, so the app can be run without a device.
 */
package com.mirenex.qualicompc.presoteanumbering;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, with Robolectric as its Android host; not a test (surefire's default pattern
 * leaves it out). It saves the address given as -Durl as the app's address setting, as setUrl()
 * saves it, starts MainActivity as Android starts it and prints the address that the web view loaded:
 * mvn -q test -Dtest=StartApp -Durl=http://127.0.0.1:8000/takeMeal.html
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // The preference file and key are the ones MainActivity reads at start, so the property
        // takes the place of a saved setting.
        RuntimeEnvironment.getApplication().getSharedPreferences("URL", Context.MODE_PRIVATE)
                .edit().putString("URL", System.getProperty("url")).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.fullscreen_webView);
        // The printed URL carries the "v" stamp that the activity appends, so it differs from the
        // address given.
        System.out.println("MainActivity loaded " + shadowOf(webView).getLastLoadedUrl());
    }
}
