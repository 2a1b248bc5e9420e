/*
 * Hosts the single cached WebView that loads the bundled page and carries the Bridge. On first
 * creation it builds the WebView on a MutableContextWrapper and stores both in Bridge; later
 * instances detach it from its old parent and repoint the wrapper at themselves; an earlier
 * instance takes it back when it restarts, and one that no longer holds it leaves it alone on
 * destroy. On destroy it keeps the page alive on the application context while the bot runs,
 * otherwise it stops the service and destroys the WebView.
 */
package com.valvato.app;

import android.app.Activity;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class MainActivity extends Activity {

    @Override
    public void onBackPressed() {
        // Treat Back as Home while running.
        if (Bridge.running) {
            // The task goes to the background instead of finishing, so onDestroy does not run and
            // the page keeps going.
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window w = getWindow();
        w.setStatusBarColor(0xFF0B0819);
        w.setNavigationBarColor(0xFF0B0819);

        // Set before the view is attached so a pending Cleaner message sees the window and leaves
        // the page alone.
        Bridge.shown = true;
        WebView v = Bridge.page;
        if (v != null) {
            // Re-show the cached page.
            ViewParent p = v.getParent();
            // A view can have only one parent, so it is removed from the previous activity's
            // layout before reattaching.
            if (p != null) ((ViewGroup) p).removeView(v);
            // Points the page's context at this activity while it is on screen.
            Bridge.wrapper.setBaseContext(this);
        } else {
            MutableContextWrapper wrapper = new MutableContextWrapper(this);
            v = new WebView(wrapper);
            WebSettings s = v.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            // False keeps the important priority even while the WebView is not visible.
            v.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
            // Bridge must not leak this Activity; it carries the app context only.
            v.addJavascriptInterface(new Bridge(getApplicationContext()), "ValvaToAndroid");
            v.loadUrl("file:///android_asset/index.html");
            Bridge.page = v;
            Bridge.wrapper = wrapper;
        }
        setContentView(v);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        WebView v = Bridge.page;
        // Another instance took the page while this one was covered: take it back.
        if (v != null && Bridge.wrapper.getBaseContext() != this) {
            Bridge.shown = true;
            ViewParent p = v.getParent();
            if (p != null) ((ViewGroup) p).removeView(v);
            Bridge.wrapper.setBaseContext(this);
            setContentView(v);
        }
    }

    @Override
    protected void onDestroy() {
        // The page and the flags belong to the instance that holds the page now.
        if (Bridge.wrapper != null && Bridge.wrapper.getBaseContext() != this) {
            super.onDestroy();
            return;
        }
        Bridge.shown = false;
        WebView v = Bridge.page;
        if (v != null) {
            ViewParent p = v.getParent();
            if (p != null) ((ViewGroup) p).removeView(v);
            // When running, the page is only detached and kept for the next onCreate.
            if (Bridge.running) {
                // Bot still running: repoint the cached WebView at the app
                // context so it can be re-attached later.
                Bridge.wrapper.setBaseContext(getApplicationContext());
                super.onDestroy();
                return;
            }
        }
        // Idle: genuinely finishing — stop the service and reclaim.
        Bridge.page = null;
        Bridge.wrapper = null;
        // Reset so the state stays consistent with the stopService call below.
        Bridge.running = false;
        stopService(new Intent(this, JumpService.class));
        if (v != null) v.destroy();
        super.onDestroy();
    }
}
