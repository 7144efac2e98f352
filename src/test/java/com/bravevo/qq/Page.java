package com.bravevo.qq;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the page's part: starts MainActivity as the launcher does, calls the QQNative bridge it
 * registered, and keeps each JavaScript call that it evaluates, in order.
 */
final class Page {
    final ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final QQWebView web =
            (QQWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    final MainActivity.Bridge bridge =
            (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("QQNative");
    final List<String> js = new ArrayList<>();

    /** Runs the main thread's due tasks one at a time, keeping what each one evaluated. */
    void drain() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        ShadowWebView w = shadowOf(web);
        while (!looper.isIdle()) {
            looper.runOneTask();
            if (w.getLastEvaluatedJavascript() != null) {
                js.add(w.getLastEvaluatedJavascript());
                ReflectionHelpers.setField(w, "lastEvaluatedJavascript", null);
            }
        }
    }

    /** Waits up to ten seconds for an evaluated call that contains part, and returns it. */
    String await(String part) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            drain();
            for (String s : js) if (s.contains(part)) return s;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        fail("no call with " + part + " in " + js);
        return null;
    }

    /**
     * Waits up to two seconds for port to refuse connections on loopback: a server closed while its
     * accept is blocked frees the port only once that thread wakes.
     */
    static void awaitClosed(int port) throws Exception {
        for (long end = System.currentTimeMillis() + 2000; ; Thread.sleep(20)) {
            try {
                new Socket("127.0.0.1", port).close();
            } catch (ConnectException expected) {
                return;
            }
            if (System.currentTimeMillis() > end) fail("port " + port + " still open");
        }
    }
}
