/*
 * Drives MainActivity through the harness and checks what the page and the user get: the asset
 * page with the DD bridge, images and text saved through MediaStore, the clipboard, the stored
 * library count, the file chooser, native JavaScript dialogs, the order of back-key steps, the
 * self-check and log dialogs, and the crash log. Each test calls launch itself. Bridge calls go
 * through dd, which invokes the bridge object's methods by reflection. Work posted to the main
 * looper runs only when idle or waitFor drains it, so assertions come after those calls.
 */
package com.zalsaro.beadpattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppHarness {

    @Test public void startLoadsPageWithBridgeShimPanelAndSilentCheck() throws Exception {
        launch();
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("DD"));
        // onPageFinished is called by hand here; the script it evaluates must mention
        // DD_SYNC_RECV.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/index.html");
        assertTrue(lastJs().contains("DD_SYNC_RECV"));
        assertTrue(Diag.readLog(act).contains("启动 · v1.0.0 (code 1)"));
        // The startup update check runs on its own thread. The test waits for its stored result
        // and then expects no toast, so the check made at start stays silent.
        waitFor(() -> !Store.getLastCheckResult(app).isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
        tap("我的");
        for (String row : new String[]{"同步图纸到云端", "检查更新", "手动安装更新包", "自检结果", "故障日志", "关于"})
            assertNotNull(row, find(row));
    }

    @Test public void savesImageToGallery() throws Exception {
        launch();
        // Values 0 to 2999 wrap as bytes and give a varied payload. It is sent as two 1500-byte
        // Base64 chunks without line breaks, and the saved file must match it byte for byte.
        byte[] png = new byte[3000];
        for (int i = 0; i < png.length; i++) png[i] = (byte) i;
        dd("imgStart", "图纸.png", "image/png");
        dd("imgChunk", Base64.encodeToString(png, 0, 1500, Base64.NO_WRAP));
        dd("imgChunk", Base64.encodeToString(png, 1500, 1500, Base64.NO_WRAP));
        assertEquals("OK:相册/Pictures/盯叮当", dd("imgEnd"));
        Uri uri = only(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "图纸.png", "Pictures/盯叮当");
        assertArrayEquals(png, read(uri));
        // A second end with no chunks in between must fail, so ending clears the collected data.
        assertEquals("ERR:没有收到图片数据", dd("imgEnd"));
    }

    @Test public void savesAndCopiesBeadList() throws Exception {
        launch();
        // The name is trimmed before saving; a blank name falls back to 拼豆清单.txt.
        assertEquals("OK:内部存储/Download/盯叮当/清单/a.txt", dd("saveTextFile", " a.txt ", "C01 × 3"));
        assertEquals("C01 × 3", new String(read(only(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "a.txt", "Download/盯叮当/清单")), StandardCharsets.UTF_8));
        assertEquals("OK:内部存储/Download/盯叮当/清单/拼豆清单.txt", dd("saveTextFile", " ", "x"));
        dd("copyText", "C02 × 4");
        assertEquals("C02 × 4", clip());
    }

    @Test public void libraryIsStoredAndCounted() throws Exception {
        launch();
        String lib = "[{\"id\":\"a\",\"name\":\"猫\"},{\"id\":\"b\",\"name\":\"狗\"}]";
        dd("saveSaved", lib);
        // The library string comes back unchanged, and both the panel and the self check count its
        // two entries.
        assertEquals(lib, dd("getSaved"));
        tap("我的");
        assertTrue(panelHead().contains("本地图纸库：2 张"));
        assertTrue(Diag.selfCheck(act).contains("① 本地图纸库: 2 张"));
    }

    @Test public void fileChooserAnswersThePageOnceEachTime() throws Exception {
        launch();
        // WebView's own parsing of the picker's answer, which Robolectric lacks
        Class<?> statics = Class.forName("android.webkit.WebViewFactoryProvider$Statics");
        Class<?> provider = Class.forName("android.webkit.WebViewFactoryProvider");
        Object st = Proxy.newProxyInstance(statics.getClassLoader(), new Class<?>[]{statics},
                (p, m, a) -> m.getName().equals("parseFileChooserResult") ? new Uri[]{((Intent) a[1]).getData()} : null);
        Field f = Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance");
        f.setAccessible(true);
        f.set(null, Proxy.newProxyInstance(provider.getClassLoader(), new Class<?>[]{provider}, (p, m, a) -> st));
        try {
            chooseTwice();
        } finally {
            // Resets the static provider so later tests in the same JVM do not see the fake.
            f.set(null, null);
        }
    }

    private void chooseTwice() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> cb = answers::add;
        // The page's request must be accepted and turned into a chooser intent started for a
        // result.
        assertTrue(chrome.onShowFileChooser(web, cb, null));
        Intent chooser = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(act).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, answers.get(0));
        // A second request after the first was answered must start a new chooser. The cancelled
        // result reaches the page as null, giving two answers, one for each request.
        chrome.onShowFileChooser(web, cb, null);
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test public void promptAlertAndConfirmAreNativeDialogs() throws Exception {
        launch();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<JsResult> done = new ArrayList<>();
        JsPromptResult prompt = new JsPromptResult(done::add);
        // Each JavaScript dialog must open a native AlertDialog. The prompt's positive button
        // returns its default text, the confirm's negative button cancels, and the alert's
        // positive button confirms.
        assertTrue(chrome.onJsPrompt(web, "", "给这张图纸起个名字", "图纸 1", prompt));
        assertEquals("给这张图纸起个名字", title(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("图纸 1", prompt.getStringResult());
        JsResult confirm = new JsPromptResult(done::add);
        chrome.onJsConfirm(web, "", "删除图纸「猫」？", confirm);
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());
        JsResult alert = new JsPromptResult(done::add);
        chrome.onJsAlert(web, "", "先选一张照片", alert);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, done.size());
        assertTrue(alert.getResult());
    }

    @Test public void panelRowsCloseItAndBackKeyClosesPanelThenBigImageThenApp() throws Exception {
        launch();
        tap("我的");
        // The panel head starts with the version, a library count of zero and a space that has not
        // been requested.
        assertTrue(panelHead().startsWith("当前版本：v1.0.0\n本地图纸库：0 张\n云端空间：（未申请"));
        // Tapping a row closes the panel before its dialog opens, so 我的 is tapped again before the
        // back-key steps.
        tap("关于");
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("盯叮当拼豆图纸 v1.0.0"));
        assertEquals("关于", title(dialog()));
        tap("我的");
        // The first back press closes the panel. The second asks the page to leave its big-image
        // view and acts on the quoted string the script returns: "VIEW" keeps the activity, and
        // "NO" finishes it.
        act.onBackPressed();
        assertNull(find("同步图纸到云端"));
        act.onBackPressed();
        assertTrue(lastJs().contains("S.viewing=false"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"VIEW\"");
        assertFalse(act.isFinishing());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"NO\"");
        assertTrue(act.isFinishing());
    }

    @Test public void selfCheckAndLogDialogsCopyAndRefresh() throws Exception {
        launch();
        // A stored sync result and a logged error must show in both dialogs, together with the
        // startup log line.
        Store.setSyncResult(app, "同步完成：上传 1 张");
        Diag.err("保存清单文件失败：磁盘满");
        for (String row : new String[]{"自检结果", "故障日志"}) {
            tap("我的");
            tap(row);
            AlertDialog d = dialog();
            assertEquals(row, title(d));
            String text = body(d);
            assertTrue(text.contains("盯叮当拼豆图纸 · build 1 (v1.0.0)"));
            assertTrue(text.contains("空间码: （未申请）"));
            assertTrue(text.contains("保存清单文件失败：磁盘满"));
            assertTrue(text.contains("启动 · v1.0.0"));
            if (row.equals("自检结果")) {
                assertTrue(text.contains("① 本地图纸库: 0 张"));
                assertTrue(text.contains("③ 上次检查更新: "));
                assertTrue(text.contains("④ 上次同步: 同步完成：上传 1 张"));
            }
            // Positive copies exactly the shown text. Neutral rebuilds the dialog as a new
            // instance that includes a line logged after the first one opened.
            press(d, AlertDialog.BUTTON_POSITIVE);
            assertEquals(text, clip());
            Diag.log("刷新之前的新一行");
            press(d, AlertDialog.BUTTON_NEUTRAL);
            assertNotSame(d, dialog());
            assertEquals(row, title(dialog()));
            assertTrue(body(dialog()).contains("刷新之前的新一行"));
        }
    }

    @Test public void crashHandlerKeepsStackAndPassesOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passed = new ArrayList<>();
        // The collector is installed before launch, so the app's crash handler, set up at launch,
        // has it as the earlier handler to pass crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed.add(e));
        try {
            launch();
            Thread t = new Thread(() -> { throw new IllegalStateException("图纸坏了"); }, "bead-worker");
            t.start();
            // join also waits for the thread's uncaught-exception handling, so the log already
            // holds the thread name, the exception class and message, and stack frames from this
            // test class.
            t.join();
            String log = Diag.readLog(act);
            assertTrue(log.contains("启动 · v1.0.0"));
            assertTrue(log.contains("!! 崩溃线程=bead-worker :: java.lang.IllegalStateException : 图纸坏了"));
            assertTrue(log.contains("\tat com.zalsaro.beadpattern.MainActivityTest"));
            assertEquals("图纸坏了", passed.get(0).getMessage());
        } finally {
            // Restored so later tests keep the JVM's own handler.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /**
     * Dialog text is read from the TextView inside the dialog's ScrollView.
     */
    private static String body(AlertDialog d) {
        ScrollView sv = (ScrollView) shadowOf(d).getView();
        return ((TextView) sv.getChildAt(0)).getText().toString();
    }

    private String clip() {
        ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }
}
