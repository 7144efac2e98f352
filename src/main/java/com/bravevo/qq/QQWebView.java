/*
 * Changes only keyboard behaviour: after the stock WebView fills in the editor info, it adds flags
 * that keep the IME inline.
 */
package com.bravevo.qq;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

/**
 * WebView that asks the IME to stay inline: no fullscreen mode and no
 * extract UI.
 */
public class QQWebView extends WebView {
    public QQWebView(Context ctx) { super(ctx); }
    @Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection c = super.onCreateInputConnection(outAttrs);
        // The flags are ORed in, keeping options the superclass already set.
        outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
        return c;
    }
}
