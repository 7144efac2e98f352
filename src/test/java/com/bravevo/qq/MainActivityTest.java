/*
 * Robolectric tests that drive MainActivity through Page, which builds the activity, takes the
 * object the WebView registered as QQNative, and records each JavaScript call the activity
 * evaluates. Each test calls bridge methods or lifecycle steps. It then checks Robolectric shadows
 * (WebView, Wi-Fi lock, Vibrator, TextToSpeech, started activities) or waits with Page.await for
 * an expected call. Speech engine start-up is fired by hand through the shadow's OnInitListener.
 * Language availability and voices are registered before the Page is built and init is fired.
 */
package com.bravevo.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The start, storage, vibration, speech, voices, speech settings, lifecycle and keyboard jobs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Counts Wi-Fi locks held through the application's WifiManager: one while the activity runs,
     * none after destroy.
     */
    private static int lockCount(Page p) {
        Context app = p.activity.getApplicationContext();
        return shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount();
    }

    /**
     * Shadow of the most recently built TextToSpeech, so after each new Page it refers to that
     * page's engine and earlier pages' engines are no longer reachable here.
     */
    private static ShadowTextToSpeech tts() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    /**
     * When installed is false, the Voice's feature set holds KEY_FEATURE_NOT_INSTALLED, and
     * ttsVoices leaves such voices out.
     */
    private static Voice voice(String name, Locale l, int quality, int latency, boolean net,
                               boolean installed) {
        return new Voice(name, l, quality, latency, net, installed ? Collections.<String>emptySet()
                : Collections.singleton(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED));
    }

    @Test
    public void startShowsTheBundledPageWithTheBridge() throws Exception {
        Page p = new Page();
        // The activity loads the page bundled under assets/www rather than a remote URL.
        assertEquals("file:///android_asset/www/index.html", shadowOf(p.web).getLastLoadedUrl());
        assertNotNull(p.bridge);
        assertTrue((p.activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Exactly one Wi-Fi lock is held once start-up finishes.
        assertEquals(1, lockCount(p));
        // The engine is created with an init listener, but nothing calls it until a test does.
        assertNotNull(tts().getOnInitListener());
        assertEquals("QQ Kids", p.activity.getPackageManager()
                .getApplicationLabel(p.activity.getApplicationInfo()).toString());
        assertEquals(R.style.AppTheme, p.activity.getPackageManager()
                .getActivityInfo(p.activity.getComponentName(), 0).getThemeResource());
        TypedArray bg = p.activity.getTheme()
                .obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
        // The window background taken from AppTheme must resolve to this exact opaque colour.
        assertEquals(0xff103478, bg.getColor(0, 0));
        bg.recycle();
        try (InputStream in = p.activity.getAssets().open("www/index.html")) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The bundled page text must refer to both QQNet and QQNative.
            assertTrue(page.contains("QQNet") && page.contains("QQNative"));
        }
    }

    @Test
    public void storageKeepsValuesAcrossRestarts() {
        Page p = new Page();
        p.bridge.save("room_name", "우리 방");
        assertEquals("우리 방", p.bridge.load("room_name"));
        // An unknown key reads back as null, not an empty string.
        assertNull(p.bridge.load("absent"));
        // After a full teardown a fresh Page still reads the value, so storage outlives the
        // activity instance instead of living in its memory.
        p.controller.pause().stop().destroy();
        assertEquals("우리 방", new Page().bridge.load("room_name"));
    }

    @Test
    public void vibrateVibratesForTheGivenTime() {
        Page p = new Page();
        p.bridge.vibrate(60);
        assertEquals(60, shadowOf(p.activity.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void ttsStateFollowsTheEnginesAnswer() throws Exception {
        // No language was registered, so a successful init still reports nolang and ttsReady stays
        // false.
        Page nolang = new Page();
        tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        nolang.await("_ev(\"tts_state\",\"nolang\")");
        assertFalse(nolang.bridge.ttsReady());

        Page fail = new Page();
        // An ERROR init result is reported to the page as fail.
        tts().getOnInitListener().onInit(TextToSpeech.ERROR);
        fail.await("_ev(\"tts_state\",\"fail\")");

        // With Korean registered as available, the next page's successful init reports ready.
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN);
        Page ready = new Page();
        ready.bridge.speak("너무 일찍", 1f, 1f, 0, "early");
        // Speaking before init produces no speech at all.
        assertNull(tts().getLastSpokenText());
        tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ready.await("_ev(\"tts_state\",\"ready\")");
        assertTrue(ready.bridge.ttsReady());
    }

    @Test
    public void speakQueuesOrFlushesAndReportsTheUtterance() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN);
        Page p = new Page();
        tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The fourth argument picks the queue mode: 1 gives QUEUE_ADD here, and 2 gives
        // QUEUE_FLUSH below. The last argument is the utterance id echoed back in the events.
        p.bridge.speak("하나", 1.5f, 0.8f, 1, "u1");
        assertEquals("하나", tts().getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_ADD, tts().getQueueMode());
        // tts_start and tts_done both carry the id u1 back to the page.
        p.await("_ev(\"tts_start\",\"u1\")");
        p.await("_ev(\"tts_done\",\"u1\")");
        p.bridge.speak("둘", 1f, 1f, 2, "u2");
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts().getQueueMode());
        p.bridge.stopSpeak();
        assertTrue(tts().isStopped());
    }

    @Test
    public void voicesListInstalledKoreanOnesAndTheChoiceIsKept() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN);
        Locale ko = Locale.KOREAN;
        // Four voices: installed local and network Korean voices, a very-high-quality Korean voice
        // that is not installed, and an installed English one.
        ShadowTextToSpeech.addVoice(voice("ko-local", ko, Voice.QUALITY_NORMAL, 300, false, true));
        ShadowTextToSpeech.addVoice(voice("ko-net", ko, Voice.QUALITY_HIGH, 100, true, true));
        ShadowTextToSpeech.addVoice(voice("ko-missing", ko, Voice.QUALITY_VERY_HIGH, 0, false, false));
        ShadowTextToSpeech.addVoice(voice("en", Locale.ENGLISH, Voice.QUALITY_VERY_HIGH, 0, false, true));
        Page p = new Page();
        tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // With these four, the default pick is ko-net: the not-installed Korean voice and the
        // English voice are passed over even though they are rated very high.
        assertEquals("ko-net", tts().getCurrentVoice().getName());

        JSONArray list = new JSONArray(p.bridge.ttsVoices());
        // Only the two installed Korean voices are listed.
        assertEquals(2, list.length());
        HashSet<String> labels = new HashSet<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject v = list.getJSONObject(i);
            labels.add(v.getString("label"));
            // The cur flag is true for the current voice and false for every other entry.
            assertEquals(v.getString("name").equals("ko-net"), v.getBoolean("cur"));
        }
        // Labels are numbered in no fixed order, so either number is accepted. The network voice's
        // label carries the (인터넷) ★ suffix.
        assertTrue(labels.contains("목소리 1") || labels.contains("목소리 2"));
        assertTrue(labels.contains("목소리 1 (인터넷) ★") || labels.contains("목소리 2 (인터넷) ★"));

        // The choice takes effect at once and is stored, so the next page's engine starts with
        // ko-local after init.
        p.bridge.ttsSetVoice("ko-local");
        assertEquals("ko-local", tts().getCurrentVoice().getName());
        new Page();
        tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("ko-local", tts().getCurrentVoice().getName());

        // An empty name clears the stored choice, and the next page falls back to the default
        // ko-net.
        p.bridge.ttsSetVoice("");
        new Page();
        tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("ko-net", tts().getCurrentVoice().getName());
    }

    @Test
    public void aVoiceNotInstalledIsPickedOnlyWhenNoOtherIs() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN);
        ShadowTextToSpeech.addVoice(voice("ko-missing", Locale.KOREAN, Voice.QUALITY_HIGH, 0, false, false));
        Page p = new Page();
        tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The only voice is not installed, yet it is still chosen, because nothing else is
        // available; it is still left out of the list.
        assertEquals("ko-missing", tts().getCurrentVoice().getName());
        assertEquals("[]", p.bridge.ttsVoices());
    }

    @Test
    public void ttsSettingsOpensTheSettingsScreenElseTheVoiceDataInstall() {
        Page p = new Page();
        p.bridge.ttsSettings();
        // ttsSettings starts the activity from a main-thread task, so the looper must be drained
        // before the started intent is visible.
        p.drain();
        assertEquals("com.android.settings.TTS_SETTINGS",
                shadowOf(p.activity).getNextStartedActivity().getAction());

        // checkActivities makes startActivity fail for intents no registered activity resolves.
        // The settings screen now fails, and the bridge falls back to the voice-data install
        // intent, which the lines below make resolvable.
        shadowOf(p.activity.getApplication()).checkActivities(true);
        ComponentName install = new ComponentName("com.example.tts", "com.example.tts.Install");
        ShadowPackageManager pm = shadowOf(p.activity.getPackageManager());
        pm.addActivityIfNotPresent(install);
        IntentFilter filter = new IntentFilter("android.speech.tts.engine.INSTALL_TTS_DATA");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(install, filter);
        p.bridge.ttsSettings();
        p.drain();
        assertEquals("android.speech.tts.engine.INSTALL_TTS_DATA",
                shadowOf(p.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void lifecycleReachesThePageAndStopsEverything() throws Exception {
        Page p = new Page();
        // Pausing stops speech and tells the page through QQApp.onPause, if the page defines it.
        p.controller.pause();
        assertTrue(tts().isStopped());
        p.await("window.QQApp&&QQApp.onPause&&QQApp.onPause()");
        p.controller.resume();
        p.await("window.QQApp&&QQApp.onResume&&QQApp.onResume()");
        // Back is handed to the page's QQApp.onBack if it exists, otherwise to QQNative.exitApp.
        p.activity.onBackPressed();
        p.await("window.QQApp&&QQApp.onBack?QQApp.onBack():QQNative.exitApp()");
        // exitApp finishes the activity from a posted task, hence the drain.
        p.bridge.exitApp();
        p.drain();
        assertTrue(p.activity.isFinishing());

        // Hosting started even after finishing is still torn down by destroy, along with the
        // speech engine and the Wi-Fi lock.
        int port = p.bridge.hostStart(47900, "room");
        p.controller.pause().stop().destroy();
        assertTrue(tts().isShutdown());
        assertEquals(0, lockCount(p));
        Page.awaitClosed(port);
    }

    @Test
    public void keyboardStaysInlineAndKeepsItsOptions() {
        Page p = new Page();
        EditorInfo ei = new EditorInfo();
        ei.imeOptions = EditorInfo.IME_ACTION_GO;
        // The WebView ORs the no-extract and no-fullscreen flags into imeOptions and keeps the
        // action GO the caller set.
        p.web.onCreateInputConnection(ei);
        assertEquals(EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN, ei.imeOptions);
    }
}
