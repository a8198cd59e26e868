/*
 * These tests run MainActivity on Robolectric's Android host and check what it does with its web
 * view, its menu, its queue of numbers and its sounds. Before each test the board address is
 * written to the "URL" preferences and the static history string is cleared, so every start loads
 * the same address and no numbers carry over. The tests reach the page's side of the app through
 * the object registered on the web view as "android" and call it the way the page would.
 */
package com.mirenex.qualicompc.presoteanumbering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A local address; the tests never fetch it and only compare the loaded URLs against it.
     */
    private static final String BOARD = "http://127.0.0.1:8000/takeMeal.html";

    @Before
    public void pointAtThisMachine() {
        RuntimeEnvironment.getApplication().getSharedPreferences("URL", Context.MODE_PRIVATE)
                .edit().putString("URL", BOARD).commit();
        // historyDataStr is static and outlives a single test in the same JVM, so without this a
        // number sent in one test would count as already seen in the next.
        MainActivity.historyDataStr = "";
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.fullscreen_webView);
    }

    /** The page calls the app through the object that the web view registered as "android". */
    private static MainActivity bridge(MainActivity activity) {
        // The cast fails with ClassCastException unless the activity registered itself as the
        // "android" interface.
        return (MainActivity) shadowOf(webView(activity)).getJavascriptInterface("android");
    }

    private static MainActivity start() {
        // setup() takes the activity through create, start and resume, so the web view has already
        // loaded its first URL when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startLoadsTheSavedAddressAndCallsThePageWhenItFinishes() {
        WebView webView = webView(start());

        // The address has no query, so the stamp follows "?v="; only the prefix is compared
        // because the stamp changes on every load.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(BOARD + "?v="));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Calling the client by hand stands in for the page load ending; the try/catch in the
        // expected URL keeps a page without onPageFinished from raising an error.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, BOARD);
        assertEquals("javascript:try{onPageFinished();}catch(e){}", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void anAddressWithAQueryGetsItsTimeStampAfterAnAmpersand() {
        // Here the address already has "?shop=1", so the stamp joins it as "&v=..." and does not
        // start a second query.
        assertTrue(MainActivity.urlWithTimeStamp(BOARD + "?shop=1").startsWith(BOARD + "?shop=1&v="));
    }

    @Test
    public void longPressOpensTheAddressSettingAndSubmitSavesAndLoadsIt() {
        MainActivity activity = start();
        // The listener must return true to show that it consumed the long press.
        assertTrue(shadowOf(webView(activity)).getOnLongClickListener().onLongClick(webView(activity)));
        EditText editText = activity.findViewById(R.id.editText);
        assertEquals(BOARD, editText.getText().toString());

        String other = "http://localhost:8080/board.html";
        editText.setText(other);
        activity.findViewById(R.id.submit_button).performClick();

        assertTrue(shadowOf(webView(activity)).getLastLoadedUrl().startsWith(other + "?v="));
        assertEquals(other, ShadowToast.getTextOfLatestToast());
        // A fresh activity loads the new address, which shows it was saved to the preferences and
        // not only kept in memory.
        assertTrue(shadowOf(webView(start())).getLastLoadedUrl().startsWith(other + "?v="));
    }

    @Test
    public void fullScreenMenuItemHidesTheBarsAndShowsThemAgain() {
        MainActivity activity = start();
        View controls = activity.findViewById(R.id.fullscreen_content_controls);

        // The same menu item toggles: the first click hides the action bar and the controls, the
        // second shows them again.
        shadowOf(activity).clickMenuItem(102);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, controls.getVisibility());

        shadowOf(activity).clickMenuItem(102);
        // Showing the bars again happens only after the main looper runs for a while, so the
        // asserts come after 300 ms of idling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, controls.getVisibility());

        // a tap on the page (down, then up) hides them once
        View.OnTouchListener page = shadowOf(webView(activity)).getOnTouchListener();
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and point make a plain tap.
        page.onTouch(webView(activity), MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        page.onTouch(webView(activity), MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, controls.getVisibility());
    }

    @Test
    public void newNumbersFromThePageAreQueuedTwice() {
        MainActivity activity = start();
        bridge(activity).pushNewNumsIntoQueue(new String[]{"12", "15"});
        // Each new number goes in twice, in the order sent: "12", "15" becomes 12, 12, 15, 15.
        assertEquals(Arrays.asList("12", "12", "15", "15"), new ArrayList<>(activity.numQueue));
    }

    @Test
    public void onlyNumbersNotInTheLastListAreQueuedAndAnEmptyListClearsTheHistory() {
        MainActivity activity = start();
        MainActivity page = bridge(activity);
        page.pushNewNumsIntoQueue(new String[]{"12"});
        activity.numQueue.clear();

        // 12 is already in the history, so sending it again queues nothing; then only 15 is new;
        // an empty list clears the history, so 12 counts as new once more.
        page.pushNewNumsIntoQueue(new String[]{"12"});
        assertTrue(activity.numQueue.isEmpty());

        page.pushNewNumsIntoQueue(new String[]{"12", "15"});
        assertEquals(Arrays.asList("15", "15"), new ArrayList<>(activity.numQueue));
        activity.numQueue.clear();

        page.pushNewNumsIntoQueue(new String[0]);
        page.pushNewNumsIntoQueue(new String[]{"12"});
        assertEquals(Arrays.asList("12", "12"), new ArrayList<>(activity.numQueue));
    }

    @Test
    public void queuedNumbersArePlayedDigitByDigitUntilTheScreenIsDestroyed() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        bridge(activity).pushNewNumsIntoQueue(new String[]{"12"});
        // Playing runs on its own thread, so the loop below polls for up to 100 × 100 ms = 10 s
        // until the last digit sounds.
        bridge(activity).playCurrentQueueNums();

        ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(activity, "soundPool"));
        for (int i = 0; i < 100 && !sounds.wasResourcePlayed(R.raw.s_2); i++) {
            Thread.sleep(100);
        }
        assertTrue(sounds.wasResourcePlayed(R.raw.s_1));
        assertTrue(sounds.wasResourcePlayed(R.raw.s_2));
        // "12" plays only the sounds for its own digits, 1 and 2.
        assertFalse(sounds.wasResourcePlayed(R.raw.s_3));

        Thread player = ReflectionHelpers.getField(activity, "playNumThread");
        // Destroying the activity has to end the player thread; join waits at most 5 s before the
        // check.
        controller.pause().stop().destroy();
        player.join(5000);
        assertFalse(player.isAlive());
    }

    @Test
    public void theHistorySurvivesARestart() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        bridge(controller.get()).pushNewNumsIntoQueue(new String[]{"12"});
        controller.pause().stop();
        // With the static copy cleared, the restarted activity can only know 12 from what was
        // stored by the time it stopped.
        MainActivity.historyDataStr = ""; // the process ends

        MainActivity restarted = start();
        bridge(restarted).pushNewNumsIntoQueue(new String[]{"12"});
        assertTrue(restarted.numQueue.isEmpty());
    }
}
