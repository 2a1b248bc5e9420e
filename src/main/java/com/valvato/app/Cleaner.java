/*
 * Destroys the cached WebView on the main thread, but only if no window is shown and the bot is
 * not running at delivery time.
 */
package com.valvato.app;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

public class Cleaner extends Handler {
    public Cleaner(Looper l) { super(l); }
    @Override public void handleMessage(Message m) {
        if (Bridge.shown || Bridge.running) return;   // window on screen or bot running: never touch the webview
        WebView v = Bridge.page;
        if (v != null) {
            ViewParent p = v.getParent();
            // Detached first so no layout still holds a destroyed view.
            if (p != null) ((ViewGroup) p).removeView(v);
            Bridge.page = null;
            Bridge.wrapper = null;
            v.destroy();
        }
    }
}
