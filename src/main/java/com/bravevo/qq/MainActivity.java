/*
 * Runs the whole app as one fullscreen WebView page loaded from bundled assets, and connects that
 * page to native features. Page scripts call the Bridge object, exposed as QQNative, for
 * networking through NetManager, key-value storage, vibration and Korean text-to-speech. Native
 * code answers by building JavaScript calls to QQNet._ev or the QQApp hooks and posting them to
 * the main thread through callJs. NetManager reports to this activity as its Listener, and TTS
 * progress goes through the same onEvent path, so the page sees a single event stream.
 */
package com.bravevo.qq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 메인 액티비티 하나로 WebView 를 전체화면으로 띄운다.
 * JS 쪽에서 호출하는 네이티브(QQNative) 와, 네이티브가 호출하는 JS(QQNet) 의 연결점.
 */
public class MainActivity extends Activity implements NetManager.Listener {

    private QQWebView web;
    private NetManager net;
    private SharedPreferences prefs;
    /**
     * Wi-Fi multicast lock held from creation until destruction. It is not reference counted, so
     * one release frees it however many times it was acquired.
     */
    private WifiManager.MulticastLock mlock;
    private TextToSpeech tts;
    /**
     * Set on the TTS init callback thread and read from bridge threads, hence volatile. It becomes
     * true only after the language is set and the progress listener is installed.
     */
    private volatile boolean ttsReady = false;
    /**
     * Main-thread handler. Every WebView call or activity start that begins on another thread is
     * posted here.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The same private store holds the chosen voice name under tts_voice and the page's own
        // load/save keys, so both share one key space.
        prefs = getSharedPreferences("qqkids", MODE_PRIVATE);

        // TTS starts before the WebView exists. This works because onEvent only posts to the main
        // looper, and those posts run after onCreate returns and web has been set. Events sent
        // before the page defines QQNet are dropped by the guard, so the page can also poll
        // ttsReady().
        initTts();

        net = new NetManager(this);
        // Lock failures are swallowed so the app still starts without it.
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                mlock = wm.createMulticastLock("qqkids");
                mlock.setReferenceCounted(false);
                mlock.acquire();
            }
        } catch (Exception ignored) {}

        web = new QQWebView(this);
        web.setBackgroundColor(Color.rgb(16, 52, 120));
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowFileAccessFromFileURLs(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setTextZoom(100);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.i("QQKids", cm.message() + " @" + cm.sourceId() + ":" + cm.lineNumber());
                return true;
            }
        });
        web.setWebViewClient(new WebViewClient());
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Only Bridge methods marked JavascriptInterface can be reached from window.QQNative.
        web.addJavascriptInterface(new Bridge(), "QQNative");

        setContentView(web);
        hideSystemUi();
        web.loadUrl("file:///android_asset/www/index.html");
    }

    private void initTts() {
        // 음성 합성 엔진을 백그라운드로 초기화한다.
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // On failure ttsReady stays false, so speak silently does nothing from then on.
                if (status != TextToSpeech.SUCCESS) {
                    onEvent("tts_state", "fail");
                    return;
                }
                int r = tts.setLanguage(Locale.KOREAN);
                if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                    onEvent("tts_state", "nolang");
                    return;
                }
                // 기본은 한국어 음성 중 가장 좋은 것(네트워크 불필요 = 오프라인 가능 우선)을 자동 선택.
                // 사용자가 고른 음성이 있으면 그것을 우선한다.
                Voice v = pickVoice(prefs.getString("tts_voice", null));
                if (v != null) {
                    try { tts.setVoice(v); } catch (Exception ignored) {}
                }
                // Normal end, error and stop all map to tts_done, so the page only needs to watch
                // tts_done to know an utterance is over.
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String id) { onEvent("tts_start", id); }
                    @Override public void onDone(String id) { onEvent("tts_done", id); }
                    @Override public void onError(String id) { onEvent("tts_done", id); }
                    @Override public void onStop(String id, boolean interrupted) { onEvent("tts_done", id); }
                });
                ttsReady = true;
                onEvent("tts_state", "ready");
            }
        });
    }

    // ─── 음성(목소리) 고르기 ──────────────────────────────
    // 설치된(그리고 가능하면 오프라인) 한국어 음성 중
    // quality/latency 점수가 가장 높은 것을 골라 쓴다.
    private Set<Voice> koVoicesRaw() {
        try {
            return tts == null ? null : tts.getVoices();
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isKo(Voice v) {
        return v != null && v.getLocale() != null && "ko".equals(v.getLocale().getLanguage());
    }

    private static boolean notInstalled(Voice v) {
        return v.getFeatures() != null
                && v.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED);
    }

    /** 선호 이름(설치된 것이면)을 우선, 아니면 점수가 가장 좋은 한국어 음성. notInstalled 는 크게 감점. */
    private Voice pickVoice(String preferredName) {
        // Null when the engine is missing or getVoices throws; the caller then keeps the engine
        // default voice.
        Set<Voice> vs = koVoicesRaw();
        if (vs == null) return null;
        Voice best = null;
        int bestScore = Integer.MIN_VALUE;
        for (Voice v : vs) {
            if (!isKo(v)) continue;
            // The preferred voice wins as soon as it is reached, but only if installed; a
            // preferred voice that is not installed is scored like any other.
            if (preferredName != null && preferredName.equals(v.getName()) && !notInstalled(v)) {
                return v;
            }
            // 품질(quality)을 최우선으로, 그다음 오프라인(네트워크 불필요), 지연 낮은 순.
            int s = v.getQuality() * 2
                  + (v.isNetworkConnectionRequired() ? 0 : 120)
                  - (notInstalled(v) ? 2000 : 0)
                  - v.getLatency();
            // Strict greater-than keeps the first voice on ties. A not-installed voice is chosen
            // only when no installed Korean voice exists, and null is returned only when no Korean
            // voice exists at all.
            if (s > bestScore) { bestScore = s; best = v; }
        }
        return best;
    }

    private void hideSystemUi() {
        View dv = getWindow().getDecorView();
        dv.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 백그라운드로 나가면 말하기를 즉시 멈춘다.
        if (tts != null) tts.stop();
        // The page's QQApp.onPause runs only if the page defines it.
        callJs("window.QQApp&&QQApp.onPause&&QQApp.onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUi();
        callJs("window.QQApp&&QQApp.onResume&&QQApp.onResume()");
    }

    @Override
    protected void onDestroy() {
        // The network stops first, then speech, then the multicast lock is released, and the
        // WebView is destroyed before super.
        net.shutdown();
        if (tts != null) { tts.stop(); tts.shutdown(); }
        if (mlock != null && mlock.isHeld()) mlock.release();
        web.destroy();
        super.onDestroy();
    }

    /**
     * Because && binds tighter than ?:, this evaluates (QQApp && QQApp.onBack) ? QQApp.onBack() :
     * QQNative.exitApp(), so a page without an onBack handler closes the activity.
     */
    @Override
    public void onBackPressed() {
        // JS 에 onBack 이 있으면 위임하고, 없으면 앱을 끝낸다.
        callJs("window.QQApp&&QQApp.onBack?QQApp.onBack():QQNative.exitApp()");
    }

    private void callJs(final String js) {
        // evaluateJavascript must run on the UI thread, and callers include the TTS and bridge
        // threads. The null check runs when the task executes, not when it is posted.
        ui.post(new Runnable() {
            @Override public void run() {
                if (web != null) web.evaluateJavascript(js, null);
            }
        });
    }

    @Override
    public void onEvent(String name, Object... args) {
        // Example: onEvent("tts_state", "ready") yields
        // window.QQNet&&QQNet._ev("tts_state","ready"). Numbers are written unquoted, and a null
        // argument becomes the quoted string "null".
        StringBuilder sb = new StringBuilder();
        sb.append("window.QQNet&&QQNet._ev(").append(JSONObject.quote(name));
        for (Object arg : args) {
            sb.append(',');
            if (arg instanceof Number) sb.append(arg.toString());
            else sb.append(JSONObject.quote(String.valueOf(arg)));
        }
        sb.append(')');
        callJs(sb.toString());
    }

    /** JS 에서 호출되는 네이티브 브릿지. 모든 메소드는 WebView 백그라운드 스레드에서 온다. */
    public class Bridge {
        @JavascriptInterface public String localIps() { return NetManager.localIps(); }

        @JavascriptInterface public int hostStart(int port, String hostId) {
            return net.hostStart(port, hostId);
        }
        @JavascriptInterface public void hostUpdate(String stateJson) { net.hostUpdate(stateJson); }
        @JavascriptInterface public void hostStop() { net.hostStop(); }
        @JavascriptInterface public void hostSend(int conn, String frame) { net.hostSend(conn, frame); }
        @JavascriptInterface public void hostBroadcast(String frame) { net.hostBroadcast(frame); }
        @JavascriptInterface public void hostKick(int conn) { net.hostKick(conn); }

        @JavascriptInterface public void scanStart() { net.scanStart(); }
        @JavascriptInterface public void scanStop() { net.scanStop(); }
        @JavascriptInterface public void connect(String host, int port) { net.connect(host, port); }
        @JavascriptInterface public void clientSend(String frame) { net.clientSend(frame); }
        @JavascriptInterface public void disconnect() { net.disconnect(); }

        /**
         * Returns null for an absent key, which the page receives as null.
         */
        @JavascriptInterface public String load(String key) { return prefs.getString(key, null); }
        @JavascriptInterface public void save(String key, String value) {
            prefs.edit().putString(key, value).apply();
        }

        @JavascriptInterface public void vibrate(int ms) {
            try {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // ms is widened to long for the vibrate call; any failure is ignored.
                if (v != null) v.vibrate(ms);
            } catch (Exception ignored) {}
        }

        @JavascriptInterface public boolean ttsReady() { return ttsReady; }

        /** 텍스트를 읽는다. queueMode: 1=QUEUE_ADD(순서대로), 그 외=QUEUE_FLUSH(끊음). */
        @JavascriptInterface public void speak(String text, float rate, float pitch,
                                               int queueMode, String id) {
            if (!ttsReady || tts == null) return;
            // Rate and pitch are engine-wide, so they also apply to utterances already queued and
            // to later ones.
            tts.setSpeechRate(rate);
            tts.setPitch(pitch);
            // Only 1 appends; 0, 2 or any other value cuts off current speech.
            int qm = queueMode == 1 ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH;
            // id becomes the utterance id that comes back in the tts_start and tts_done events.
            tts.speak(text, qm, new Bundle(), id);
        }

        @JavascriptInterface public void stopSpeak() {
            if (tts != null) tts.stop();
        }

        /** 설치된 한국어 음성 목록 (JSON). 현재 쓰는 음성은 cur 로 표시한다. */
        @JavascriptInterface public String ttsVoices() {
            JSONArray arr = new JSONArray();
            Set<Voice> vs = koVoicesRaw();
            if (vs == null) return "[]";
            Voice cur = null;
            try { cur = tts.getVoice(); } catch (Exception ignored) {}
            // Numbering counts only the listed voices; i is incremented before the try, so an
            // entry that fails to serialize still uses up a number.
            int i = 0;
            for (Voice v : vs) {
                if (!isKo(v) || notInstalled(v)) continue;
                i++;
                try {
                    JSONObject o = new JSONObject();
                    o.put("name", v.getName());
                    o.put("label", "목소리 " + i + (v.isNetworkConnectionRequired() ? " (인터넷)" : "")
                            + (v.getQuality() >= Voice.QUALITY_HIGH ? " ★" : ""));
                    o.put("q", v.getQuality());
                    // The current voice is matched by name, not by object identity.
                    o.put("cur", cur != null && cur.getName().equals(v.getName()));
                    arr.put(o);
                } catch (Exception ignored) {}
            }
            return arr.toString();
        }

        /** name 음성으로 바꾸고 기억한다. null/빈값이면 자동 선택으로. */
        @JavascriptInterface public void ttsSetVoice(String name) {
            if (tts == null) return;
            // A null, empty or unknown name falls through to the best-scored voice.
            Voice v = pickVoice(name);
            if (v != null) {
                try { tts.setVoice(v); } catch (Exception ignored) {}
            }
            // The name is stored even if no voice matched. Storing null removes the key, so the
            // next start chooses automatically.
            prefs.edit().putString("tts_voice", name).apply();
        }

        /** 기기 TTS 설정 화면을 연다. 실패하면 음성 데이터 설치 화면을 시도. */
        @JavascriptInterface public void ttsSettings() {
            // startActivity is posted to the main thread. If the settings action cannot be
            // started, the voice-data install screen is tried, and a second failure is ignored.
            ui.post(new Runnable() { @Override public void run() {
                try {
                    startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
                } catch (Exception e) {
                    try {
                        startActivity(new Intent("android.speech.tts.engine.INSTALL_TTS_DATA"));
                    } catch (Exception ignored) {}
                }
            } });
        }

        @JavascriptInterface public void exitApp() {
            // finish is posted to the main thread; the back handler also reaches it when the page
            // has no onBack.
            ui.post(new Runnable() { @Override public void run() { finish(); } });
        }
    }
}
