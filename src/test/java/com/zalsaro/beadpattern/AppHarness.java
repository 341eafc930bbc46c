package com.zalsaro.beadpattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.CloudServer;

/** Starts the stubs/ server, points Store at it and launches MainActivity as Android does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    static final String TOKEN = "test-token";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    CloudServer server;
    File appDir;
    Context app;
    MainActivity act;
    WebView web;

    @Before public void startServer() throws Exception {
        // Diag installs once per process; each test's activity is a new "process" here
        Field f = Diag.class.getDeclaredField("installed");
        f.setAccessible(true);
        f.setBoolean(null, false);
        appDir = tmp.newFolder("app");
        server = CloudServer.start(0, TOKEN, appDir);
        app = RuntimeEnvironment.getApplication();
        Store.setUpdateUrl(app, url("/pd/app/version.json"));
        Store.setCloudUrl(app, url("/pd/api.php"));
        Store.setCloudToken(app, TOKEN);
    }

    @After public void stopServer() { server.stop(); }

    String url(String path) { return "http://127.0.0.1:" + server.port() + path; }

    MainActivity launch() {
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = (WebView) root().getChildAt(0);
        return act;
    }

    ViewGroup root() { return (ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0); }

    /** Calls a method of the object the page sees as window.DD. */
    Object dd(String name, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("DD");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    String lastJs() { return shadowOf(web).getLastEvaluatedJavascript(); }

    /** Taps the visible view showing that text (a panel row for its title). */
    void tap(String text) {
        View v = find(text);
        assertTrue("no view " + text, v != null);
        v.performClick();
        idle();
    }

    /** The visible view showing that text (a panel row for its title), or null. */
    View find(String text) { return find(root(), text); }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return v.isClickable() ? v : (View) v.getParent();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = find(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** The panel's status lines: the text under its title, above the rows. */
    String panelHead() {
        return ((TextView) ((ViewGroup) find("同步图纸到云端").getParent()).getChildAt(1)).getText().toString();
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    static CharSequence title(AlertDialog d) { return shadowOf(d).getTitle(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Lets background threads finish, running what they post to the main thread. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The one MediaStore entry of that name, checked to sit in that folder and be unpended. */
    Uri only(Uri table, String name, String folder) {
        try (Cursor c = act.getContentResolver().query(table,
                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING},
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{name}, null)) {
            assertTrue(c.moveToFirst());
            assertTrue(c.getString(1).startsWith(folder));
            assertEquals(0, c.getInt(2));
            return Uri.withAppendedPath(table, String.valueOf(c.getLong(0)));
        }
    }

    byte[] read(Uri uri) throws Exception {
        try (InputStream in = act.getContentResolver().openInputStream(uri)) { return in.readAllBytes(); }
    }
}
