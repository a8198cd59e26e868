/*
 * Shows a web page full-screen in a WebView and announces new order numbers digit by digit with
 * prerecorded sound clips. The page calls pushNewNumsIntoQueue through the "android" JavaScript
 * bridge with its current list of numbers. Numbers missing from the previous list, which is kept
 * as a '#'-joined string and saved in shared preferences on stop, are queued twice.
 * playCurrentQueueNums starts a single background thread that drains the queue, with pauses
 * between digits and between numbers. A tap toggles the system bars, and a long press or a menu
 * item swaps in a settings layout where the page URL is edited, saved and the WebView rebuilt.
 */
package com.mirenex.qualicompc.presoteanumbering;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang.StringUtils;

public class MainActivity extends AppCompatActivity {

    private SoundPool soundPool;//声明一个SoundPool
    /**
     * Keys 0 to 9 are digits; values are the sample IDs returned by SoundPool.load, looked up by
     * playOrderNum.
     */
    private Map<Integer, Integer> soundIdMap;//声明一个Map，用来存放资源文件
    private final Handler mHideHandler = new Handler();
    /**
     * Second stage of hide(), posted UI_ANIMATION_DELAY ms after the action bar and controls are
     * removed; it puts the WebView into sticky immersive mode with status and navigation bars
     * hidden.
     */
    private final Runnable mHidePart2Runnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            webView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN    // hide status bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        }
    };
    /**
     * Second stage of show(), posted after the delay, bringing back the action bar and the
     * controls view.
     */
    private final Runnable mShowPart2Runnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            mControlsView.setVisibility(View.VISIBLE);
        }
    };
    private boolean mVisible;
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    private View mControlsView;
    private static final int UI_ANIMATION_DELAY = 300;
    /**
     * Fallback page address, used when nothing is stored under "URL"; initWebView overwrites it
     * with getUrl() on every build, so it also feeds the settings text field.
     */
    private String default_url = "http://10.153.153.187:8080/OrderBoard/takeMeal.html";
    private WebView webView;


    /**
     * Filled from the JavaScript bridge thread and drained by the player thread, hence a
     * concurrent queue; a new number appears as two consecutive entries.
     */
    Queue<String> numQueue = new ConcurrentLinkedQueue<String>();
    private Thread playNumThread;

    /**
     * '#'-joined list of the numbers last reported by the page; new arrivals are judged against
     * it.
     */
    static String historyDataStr = "";
    private SharedPreferences sPref;
    /**
     * Pause in ms after each spoken digit.
     */
    private static final long numTimer = 600;
    /**
     * Pause in ms before repeating the same number, i.e. between its two queue entries.
     */
    private static final long sameOrderNoTimer = 1000;
    /**
     * Pause in ms before moving on to a different number or to an empty queue.
     */
    private static final long diffOrderNoTimer = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        sPref = getSharedPreferences("numListStore", MODE_PRIVATE);
        // Restoring the saved list keeps numbers already announced before a restart from being
        // announced again.
        historyDataStr = sPref.getString("HIST_NUM_LIST", "");

        turnOnFullScreen();

        initWebView();
        initSoundPool();
    }

    @Override
    protected void onStop() {
        super.onStop();
        sPref = getSharedPreferences("numListStore", MODE_PRIVATE);
        // commit() writes synchronously, so the list is on disk before the activity may be killed.
        sPref.edit().putString("HIST_NUM_LIST", historyDataStr).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.destroy();
        if (playNumThread != null) {
            // The interrupt ends the player thread's sleep, and its run() then returns.
            playNumThread.interrupt();
        }
        // Frees the loaded samples; the player thread is only interrupted, not joined, before
        // this.
        soundPool.release();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    private void toggle() {
        if (mVisible) {
            hide();
        } else {
            show();
        }
    }

    /**
     * First stage of hiding: action bar and controls go at once, while system bars follow after
     * UI_ANIMATION_DELAY.
     */
    private void hide() {
        // Hide UI first
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        mControlsView.setVisibility(View.GONE);
        mVisible = false;

        // Schedule a runnable to remove the status and navigation bar after a delay
        mHideHandler.removeCallbacks(mShowPart2Runnable);
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
    }

    @SuppressLint("InlinedApi")
    private void show() {
        // Clears the low-profile and immersive-sticky flags set by the hide runnable, keeping only
        // these three flags.
        webView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
        mVisible = true;

        // Schedule a runnable to display UI elements after a delay
        mHideHandler.removeCallbacks(mHidePart2Runnable);
        mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY);
    }

    /**
     * Schedules a call to hide() in [delay] milliseconds, canceling any
     * previously scheduled calls.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    /**
     * Runs both from onCreate and from rerenderWebview after a fresh setContentView, so it looks
     * up the views again each time and resets mVisible.
     */
    private void initWebView() {
        mVisible = true;
        mControlsView = findViewById(R.id.fullscreen_content_controls);
        webView = findViewById(R.id.fullscreen_webView);
        webView.getSettings().setJavaScriptEnabled(true);

        //support zoom
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Together with the clears below and the timestamp query added by urlWithTimeStamp, this
        // makes every load fetch the page again instead of reusing a cached copy.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                // Calls the page's own onPageFinished function if it defines one; the JavaScript
                // try/catch ignores pages that don't.
                view.loadUrl("javascript:try{onPageFinished();}catch(e){}");
            }
        });
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    toggle();
                }
                // Returning false leaves the event to the WebView, so scrolling and the long-click
                // listener still work.
                return false;
            }
        });
        webView.setLongClickable(true);
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showConfigView();
                return true;
            }
        });
        // Exposes this activity to page scripts as window.android; only the @JavascriptInterface
        // methods can be called.
        webView.addJavascriptInterface(this, "android");

        // Uses the URL saved from the settings screen, or default_url when none was saved.
        default_url = getUrl();
        webView.loadUrl(urlWithTimeStamp(default_url));
    }

    /**
     * The query check uses the trimmed URL, but the untrimmed one is extended: "a.html" becomes
     * "a.html?v=<millis>" and "a.html?x=1" becomes "a.html?x=1&v=<millis>".
     */
    public static String urlWithTimeStamp(String url) {
        String newURL = "";
        if (url.trim().indexOf("?") == -1)
            newURL = url + "?v=" + new Date().getTime();
        else
            newURL = url + "&v=" + new Date().getTime();
        return newURL;
    }

    private void showConfigView() {
        // Replaces the whole content view, so the WebView stays off screen until submit calls
        // rerenderWebview.
        setContentView(R.layout.content_main);

        EditText et = findViewById(R.id.editText);
        Button mButton = findViewById(R.id.submit_button);
        et.setText(default_url);
        // Guards against a layout without the submit button, where findViewById returns null.
        if (mButton != null) {
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickEvent();
                }
            });
        }
    }

    public void turnOnFullScreen() {
        try {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } catch (Exception e) {
            // A failure is reported as a toast, not thrown.
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    public void onClickEvent() {
        EditText et = findViewById(R.id.editText);
        // Is null if the settings layout is no longer the content view.
        if (et != null) {
            String url = et.getText().toString();
            setUrl(url);
            rerenderWebview();
            Toast.makeText(getApplicationContext(), url, Toast.LENGTH_LONG).show();
        }
    }

    public void rerenderWebview() {
        // Rebuilds from the main layout, so the new WebView loads the URL just saved.
        setContentView(R.layout.activity_main);
        turnOnFullScreen();
        initWebView();
    }

    /**
     * Stores under its own "URL" preferences file with a synchronous commit and returns its
     * argument unchanged.
     */
    private String setUrl(String url) {
        final SharedPreferences sp = getSharedPreferences("URL", MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putString("URL", url);
        editor.commit();
        return url;
    }

    private String getUrl() {
        final SharedPreferences sp = getSharedPreferences("URL", MODE_PRIVATE);
        return sp.getString("URL", default_url);
    }

    @JavascriptInterface
    public void pushNewNumsIntoQueue(String[] currentDataArr) {
        try {
            String[] historyDataArr = null;

            if (historyDataStr != null) {
                historyDataArr = historyDataStr.split("#");
            }

            // An exact match with the previous list means nothing is new, so the scan is skipped.
            if (!Arrays.equals(currentDataArr, historyDataArr)) {
                if (currentDataArr != null && currentDataArr.length > 0) {
                    for (int i = 0; i < currentDataArr.length; i++) {
                        String curDataId = currentDataArr[i];
                        boolean isExisted = false;

                        // Each current number is compared to every history entry; a new number
                        // listed twice in the current array is therefore queued four times.
                        if (historyDataArr != null) {
                            for (int j = 0; j < historyDataArr.length; j++) {
                                String hisDataId = historyDataArr[j];
                                if (curDataId.equals(hisDataId)) {
                                    isExisted = true;
                                }
                            }
                        }
                        // each new number is queued twice so it is announced twice
                        if (!isExisted) {
                            numQueue.offer(curDataId);
                            numQueue.offer(curDataId);
                        }
                    }
                    // The history becomes the whole current list, so numbers dropped by the page
                    // can be announced again if they return.
                    historyDataStr = StringUtils.join(currentDataArr, "#");
                } else {
                    historyDataStr = "";
                }
            } else {
                Log.e("Err", "Two Arrays are the same.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("degu_error", e.getMessage());
        }
    }

    @JavascriptInterface
    public synchronized void playCurrentQueueNums() {
        // synchronized plus the isAlive check keep a single player thread; it only stops when
        // interrupted, so later calls usually do nothing.
        if (playNumThread == null || !playNumThread.isAlive()) {
            playNumThread = new Thread(new getNumQueueToPlayThread(), "GetNumQueueToPlay");
            playNumThread.start();
        }
    }

    //初始化SoundPool
    @SuppressWarnings("deprecation")
    private void initSoundPool() {
        // Up to 3 simultaneous streams on the notification stream; the last argument is the
        // sample-rate quality value.
        soundPool = new SoundPool(3, AudioManager.STREAM_NOTIFICATION, 0);

        soundIdMap = new HashMap<>();
        soundIdMap.put(0, soundPool.load(this, R.raw.s_0, 1));
        soundIdMap.put(1, soundPool.load(this, R.raw.s_1, 1));
        soundIdMap.put(2, soundPool.load(this, R.raw.s_2, 1));
        soundIdMap.put(3, soundPool.load(this, R.raw.s_3, 1));
        soundIdMap.put(4, soundPool.load(this, R.raw.s_4, 1));
        soundIdMap.put(5, soundPool.load(this, R.raw.s_5, 1));
        soundIdMap.put(6, soundPool.load(this, R.raw.s_6, 1));
        soundIdMap.put(7, soundPool.load(this, R.raw.s_7, 1));
        soundIdMap.put(8, soundPool.load(this, R.raw.s_8, 1));
        soundIdMap.put(9, soundPool.load(this, R.raw.s_9, 1));
    }

    /**
     * play() returns without waiting for the clip, so the sleep after each character spaces the
     * digits. "105" plays three clips over about 1.8 s; a non-digit plays nothing but still costs
     * 600 ms.
     */
    private void playOrderNum(String num) throws InterruptedException {
        char[] charArr = num.toCharArray();
        for (char cNum : charArr) {
            switch (cNum) {
                case '0':
                    soundPool.play(soundIdMap.get(0), 1, 1, 0, 0, 1);
                    break;
                case '1':
                    soundPool.play(soundIdMap.get(1), 1, 1, 0, 0, 1);
                    break;
                case '2':
                    soundPool.play(soundIdMap.get(2), 1, 1, 0, 0, 1);
                    break;
                case '3':
                    soundPool.play(soundIdMap.get(3), 1, 1, 0, 0, 1);
                    break;
                case '4':
                    soundPool.play(soundIdMap.get(4), 1, 1, 0, 0, 1);
                    break;
                case '5':
                    soundPool.play(soundIdMap.get(5), 1, 1, 0, 0, 1);
                    break;
                case '6':
                    soundPool.play(soundIdMap.get(6), 1, 1, 0, 0, 1);
                    break;
                case '7':
                    soundPool.play(soundIdMap.get(7), 1, 1, 0, 0, 1);
                    break;
                case '8':
                    soundPool.play(soundIdMap.get(8), 1, 1, 0, 0, 1);
                    break;
                case '9':
                    soundPool.play(soundIdMap.get(9), 1, 1, 0, 0, 1);
                    break;
            }
            Thread.sleep(numTimer);
        }
    }

    //接着重载onCreateOptionsMenu：
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item IDs 101 and 102 are matched in onOptionsItemSelected.
        menu.add(1, 101, 1, "地址设置");
        menu.add(1, 102, 2, "全屏/退出全屏");
        return true;
    }

    //重载以下函数对菜单的点击进行反应：
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 101:
                showConfigView();
                break;
            case 102:
                toggle();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Player loop: polls the queue once a second when it is empty and plays one entry per pass
     * otherwise.
     */
    class getNumQueueToPlayThread implements Runnable {
        public getNumQueueToPlayThread() {
        }

        @Override
        public void run() {
            while (true) {
                if (!numQueue.isEmpty()) {
                    // The lock is held during playback and the pauses, but offer() in
                    // pushNewNumsIntoQueue does not take it, so new numbers can still be queued
                    // meanwhile.
                    synchronized (numQueue) {
                        String queueFirstItem = numQueue.poll();
                        // Peeking after the poll picks the pause. Queue [14, 14, 15]: play 14,
                        // next is 14, wait 1000 ms; play 14, next is 15, wait 2000 ms.
                        String queueNextItem = numQueue.peek();

                        if (queueFirstItem != null) {
                            try {
                                playOrderNum(queueFirstItem);
                                if (queueNextItem != null && queueFirstItem.equals(queueNextItem)) {
                                    Thread.sleep(sameOrderNoTimer);
                                } else {
                                    Thread.sleep(diffOrderNoTimer);
                                }
                            } catch (InterruptedException e) {
                                // An interrupt, as sent by onDestroy, ends the thread; other
                                // exceptions are printed and the loop continues.
                                return;
                            } catch (Exception e) {
                                System.out.println("Exception->" + e);
                            }
                        }
                    }
                } else {
                    try {
                        // Idle wait before checking the queue again.
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        System.out.println("Exception->" + ex);
                        return;
                    }
                }
            }
        }
    }

}
