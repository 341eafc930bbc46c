/*
 * The start, not a test: does what Android does when the user taps the icon, with Robolectric as
 * the host. Points Store at the local server of stubs/ when -DupdateUrl, -DcloudUrl, -DcloudToken
 * are given, builds MainActivity (create, start, resume), opens the "我的" panel and prints what
 * came up. Run by the README's start command (exec:exec@start), never by mvn test.
 */
package com.zalsaro.beadpattern;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        org.junit.runner.Result r = new JUnitCore().run(Start.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String v;
        if (!(v = System.getProperty("updateUrl", "")).isEmpty()) Store.setUpdateUrl(app, v);
        if (!(v = System.getProperty("cloudUrl", "")).isEmpty()) Store.setCloudUrl(app, v);
        if (!(v = System.getProperty("cloudToken", "")).isEmpty()) Store.setCloudToken(app, v);

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        android.webkit.WebView web = (android.webkit.WebView) root.getChildAt(0);
        System.out.println("page:   " + shadowOf(web).getLastLoadedUrl());
        System.out.println("bridge: DD " + (shadowOf(web).getJavascriptInterface("DD") != null ? "attached" : "missing"));

        // the silent update check at start: wait for its answer
        AppHarness.waitFor(() -> !Store.getLastCheckResult(app).isEmpty());
        System.out.println("update: " + Diag.lastCheckText(app));
        if (AppHarness.dialog() != null) System.out.println("dialog: " + AppHarness.title(AppHarness.dialog()));

        AppHarness.find(root, "我的").performClick();
        print(root);
    }

    /** Prints the panel's status lines and rows: each visible TextView with text, and each row's title. */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE || v instanceof android.webkit.WebView) return;
        if (v instanceof LinearLayout && v.isClickable()) {
            System.out.println("row:    " + ((TextView) ((LinearLayout) v).getChildAt(0)).getText());
        } else if (v instanceof TextView) {
            System.out.println("panel:  " + ((TextView) v).getText().toString().replace("\n", "\n        "));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
