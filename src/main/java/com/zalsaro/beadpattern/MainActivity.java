/*
 * Hosts the bead-pattern web page from the app's assets in a full-screen WebView and supplies the
 * native services that page cannot reach itself. A JavaScript bridge named DD lets the page save
 * images and text files, keep its pattern library in preferences and start a cloud sync. A
 * floating panel placed over the page starts update checks, manual installs, diagnostics and the
 * about box. Update handling runs as a chain of fallbacks: download, then the system installer,
 * then a copy into Downloads, then a browser download. Results and dialogs are always moved onto
 * the UI thread before they touch views.
 */
package com.zalsaro.beadpattern;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONArray;

public class MainActivity extends Activity {
    private WebView web;
    private FrameLayout root;
    private MyPanel panel;

    /**
     * Pending answer for the page's file input; set in onShowFileChooser and consumed exactly once
     * in onActivityResult or on a launch failure, then reset to null.
     */
    private ValueCallback<Uri[]> fileCb;
    /**
     * Request code for the picture chooser. REQ_WRITE results are swallowed in onActivityResult
     * and never reach the page.
     */
    private static final int REQ_FILE = 2001;
    private static final int REQ_WRITE = 2002;
    private static final int REQ_MENU = 3001;

    /**
     * Private preferences file; the key "saved" holds the page's pattern library as a JSON array
     * string, read by getSaved and localPatternCount and written by saveSaved.
     */
    private SharedPreferences sp;
    /**
     * Image bytes gathered by imgStart/imgChunk/imgEnd; null means no image save is in progress.
     */
    private ByteArrayOutputStream sink;
    /**
     * File name used for the next gallery write; imgStart replaces it, falling back to this
     * default when the page passes a blank name.
     */
    private String pendingName = "拼豆图纸.png";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        sp = getSharedPreferences("dd_bead", MODE_PRIVATE);
        Diag.install(this);
        Diag.log("启动 · v" + Update.localName(this) + " (code " + Update.localCode(this) + ")");

        web = new WebView(this);
        root = new FrameLayout(this);
        setContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Opaque ARGB colour, so the view shows the page's background instead of flashing white
        // before the page loads.
        web.setBackgroundColor(0xFFFBF9F6);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        // 禁用系统原生缩放和缩放控件
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        // Wide viewport, overview mode and zoom are all off, and text zoom is pinned at 100 so the
        // system font size cannot rescale the page's layout.
        s.setUseWideViewPort(false);
        s.setLoadWithOverviewMode(false);
        s.setTextZoom(100);
        // Wrapped in try so a failure here cannot abort startup; any network traffic goes through
        // native code instead.
        try { s.setBlockNetworkLoads(true); } catch (Throwable ignore) {} // 页面本身不联网

        web.setWebChromeClient(new Chrome());
        web.setWebViewClient(new Client());
        // Exposes Bridge to scripts as window.DD; it is registered before loadUrl so the first
        // page load already sees it.
        web.addJavascriptInterface(new Bridge(), "DD");
        // When this load finishes, Client.onPageFinished injects the shim script.
        web.loadUrl("file:///android_asset/index.html");

        // 悬浮面板：各项功能由面板里的按钮触发
        panel = new MyPanel(this, new MyPanel.Action() {
            @Override public void onSync() { doSync(); }
            @Override public void onCheckUpdate() { checkUpdate(true); }
            @Override public void onManualInstall() { manualInstall(); }
            @Override public void onSelfCheck() { Diag.showSelfCheck(MainActivity.this); }
            @Override public void onLog() { Diag.showLogDialog(MainActivity.this); }
            @Override public void onAbout() { showAbout(); }
        }, new MyPanel.Status() {
            @Override public String[] lines() { return myStatusLines(); }
        });
        // The panel is attached after the WebView to the same FrameLayout, so it draws on top of
        // the page.
        panel.attach(root);

        // 启动时在后台线程静默检查更新，有新版本才弹框
        new Thread(() -> checkUpdate(false)).start();
    }

    /**
     * Runs on every finished page load; if the asset cannot be read it shows a toast and the page
     * runs without the shim.
     */
    private void injectShim(WebView w) {
        String js;
        try { js = readAsset("apk-shim.js"); } catch (Throwable t) { toast("适配层读取失败：" + t); return; }
        w.evaluateJavascript(js, null);
    }

    private String readAsset(String name) throws Exception {
        InputStream in = getAssets().open(name);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        in.close();
        return new String(bo.toByteArray(), "UTF-8");
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        // Results for REQ_WRITE are consumed here and go nowhere else.
        if (req == REQ_WRITE) {
            return;
        }
        if (req == REQ_FILE) {
            if (fileCb == null) return;
            Uri[] r = null;
            // A cancelled or empty result leaves r null; the WebView treats null as "nothing
            // picked", so the page's file input can be used again.
            if (res == RESULT_OK && data != null) {
                try { r = WebChromeClient.FileChooserParams.parseResult(res, data); }
                catch (Throwable ignored) { r = null; }
            }
            fileCb.onReceiveValue(r);
            // Cleared after answering because a ValueCallback may be answered only once.
            fileCb = null;
            return;
        }
        super.onActivityResult(req, res, data);
    }

    // ═══════════════════════ 存图 ═══════════════════════
    private static String quoteJs(String s) {
        if (s == null) return "''";
        StringBuilder bu = new StringBuilder("'");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'' || c == '\\') bu.append('\\').append(c);
            else if (c == '\n') bu.append("\\n");
            else if (c == '\r') bu.append("\\r");
            else if (c == '\t') bu.append("\\t");
            else if (c < 0x20) bu.append("\\u").append(String.format("%04x", (int) c));
            else bu.append(c);
        }
        bu.append('\'');
        return bu.toString();
    }

    /** 写入相册 Pictures/盯叮当。Android 10+ 走 MediaStore，低版本直接写文件并通知 Scanner */
    private String writeToGallery(String fileName, byte[] data) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/盯叮当");
            // IS_PENDING = 1 hides the new entry from other apps until the bytes are written; it
            // is reset to 0 after the stream closes.
            cv.put(MediaStore.Images.Media.IS_PENDING, 1);
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            // The exception carries its message back through imgEnd as an "ERR:" reply to the
            // page.
            if (uri == null) throw new Exception("相册写入被拒绝");
            try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                if (os == null) throw new Exception("拿不到写入流");
                os.write(data);
                os.flush();
            }
            cv.clear();
            cv.put(MediaStore.Images.Media.IS_PENDING, 0);
            getContentResolver().update(uri, cv, null, null);
            // Returns a path for display only, not a real filesystem path.
            return "相册/Pictures/盯叮当";
        }
        // Android 9- 走传统路径
        return writeLegacy(fileName, data);
    }

    /**
     * Writes straight into the public Pictures subfolder; FileOutputStream overwrites an existing
     * file with the same name. A media scan follows so galleries pick the file up, and a failed
     * scan is ignored.
     */
    private String writeLegacy(String fileName, byte[] data) throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "盯叮当");
        if (!dir.exists() && !dir.mkdirs()) throw new Exception("建不了目录 " + dir);
        File f = new File(dir, fileName);
        try (FileOutputStream fo = new FileOutputStream(f)) {
            fo.write(data); fo.flush();
        }
        try {
            MediaScannerConnection.scanFile(this, new String[]{ f.getAbsolutePath() },
                    new String[]{"image/png"}, null);
        } catch (Throwable ignored) {}
        return f.getAbsolutePath();
    }

    // ═══════════════════════ 检查更新 ═══════════════════════
    private void checkUpdate(boolean manual) {
        // The check time is stored before the request starts, so it is recorded even when the
        // check fails.
        Store.setLastCheckAt(this, System.currentTimeMillis());
        if (manual) toast("正在检查更新…");
        Update.check(this, new Update.CheckCb() {
            // Each callback hops to the UI thread before it touches preferences, dialogs or
            // toasts. A newer version opens the dialog even during a silent check.
            @Override public void onNew(final Update.Info info) {
                runOnUiThread(() -> {
                    Store.setLastCheckResult(MainActivity.this, "发现新版本 v" + info.name);
                    Diag.log("发现新版本 " + info.name + " code=" + info.code);
                    showUpdateDialog(info);
                });
            }
            // "Up to date" and failure results are always saved for the panel's status page, but
            // are shown as toasts only for a manual check.
            @Override public void onNone() {
                runOnUiThread(() -> {
                    String okText = "已是最新版本 v" + Update.localName(MainActivity.this);
                    Store.setLastCheckResult(MainActivity.this, okText);
                    if (manual) toast(okText);
                });
            }
            @Override public void onFail(final String r) {
                runOnUiThread(() -> {
                    Store.setLastCheckResult(MainActivity.this, "检查失败：" + r);
                    Diag.log("检查更新失败：" + r);
                    if (manual) toast("检查失败：" + r);
                });
            }
        });
    }

    private void showUpdateDialog(final Update.Info info) {
        // Size in MB with one decimal place, e.g. 3,670,016 bytes gives 3.5 MB; a size of zero or
        // less hides the size part.
        String size = info.size > 0 ? String.format(Locale.getDefault(),
                "%.1f MB", info.size / 1024f / 1024f) : "";
        String msg = (info.notes.isEmpty() ? "有新版本可用。" : info.notes)
                + "\n\n当前版本：v" + Update.localName(this)
                + "\n新版本：v" + info.name + (size.isEmpty() ? "" : "（" + size + "）")
                + "\n\n更新会覆盖安装，图纸库和设置都保留。";
        new AlertDialog.Builder(this)
                .setTitle("发现新版本 v" + info.name)
                .setMessage(msg)
                .setPositiveButton("立即更新", (d, w) -> startDownload(info))
                .setNegativeButton("以后再说", null)
                .show();
    }

    /** 已下完就直接装；否则带进度条下载，已下载的部分会接着下。 */
    private void startDownload(final Update.Info info) {
        // 已经下完 → 直接弹安装器，不重新下
        File done = Update.finishedApk(this, info);
        if (done != null) {
            Diag.log("复用已下载的安装包：" + done.length() + " 字节，不重下");
            installApk(done, info);
            return;
        }
        // The dialog cannot be dismissed by back or an outside tap; only its cancel button stops
        // the download, via Update.cancelDownload.
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setTitle("正在下载 v" + info.name);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMax(100);
        pd.setCancelable(false);
        pd.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", (d, w) -> {
            Update.cancelDownload();
            try { pd.dismiss(); } catch (Throwable ignore) {}
            toast("已取消 · 已下载的部分会保留，下次接着下");
        });
        pd.show();

        // Shows the progress of a resumed download at once, e.g. 2,000,000 of 8,000,000 bytes
        // gives (2,000,000 × 100) / 8,000,000 = 25%. The multiply by 100L happens in long, so
        // large byte counts do not overflow.
        long have = Update.downloadedBytes(this);      // 上次下到一半的进度
        if (have > 0 && info.size > 0) {
            int pct = (int) (have * 100L / info.size);
            pd.setProgress(pct);
            pd.setMessage("已下载 " + pct + "% · 接着下");
        }
        Update.download(this, info, new Update.ProgressCb() {
            @Override public void onProgress(final int pct, final long got, final long total) {
                runOnUiThread(() -> {
                    // A negative percentage is treated as "total unknown", and the bar is reset to
                    // zero.
                    if (pct >= 0) pd.setProgress(pct);
                    else { pd.setProgress(0); pd.setSecondaryProgress(0); }
                });
            }
            @Override public void onDone(final File apk) {
                runOnUiThread(() -> {
                    try { pd.dismiss(); } catch (Throwable ignore) {}
                    Diag.log("更新包已下载：" + apk.length() + " 字节");
                    installApk(apk, info);
                });
            }
            @Override public void onFail(final String r) {
                runOnUiThread(() -> {
                    try { pd.dismiss(); } catch (Throwable ignore) {}
                    // 用户主动取消不算故障，不走手动安装兜底
                    if (r != null && r.startsWith("已取消")) {
                        Diag.log(r); toast(r);
                    } else {
                        Diag.err("下载更新失败：" + r);
                        fallbackManual(info, "下载失败：" + r);
                    }
                });
            }
        });
    }

    /** 拉起系统安装器；没有安装权限时先引导去授权，拉起失败时降级到手动安装。 */
    private void installApk(File apk, Update.Info info) {
        Diag.log("准备拉起安装器：" + apk.getName() + " " + apk.length() + " 字节");
        boolean mayInstall;
        try {
            // If this permission query throws (for example where the platform lacks the method),
            // the code assumes install is allowed and lets the installer attempt decide.
            mayInstall = getPackageManager().canRequestPackageInstalls();
        } catch (Throwable e) {
            // 检测本身抛异常时直接尝试拉起安装器
            Diag.err("canRequestPackageInstalls 抛异常，按需要授权处理：" + e);
            mayInstall = true;
        }
        // Without permission the user is sent to the unknown-sources settings page for this
        // package and must tap update again afterwards; nothing is retried automatically.
        if (!mayInstall) {
            toast("请先允许「安装未知应用」，再回来点一次更新");
            try {
                startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
            } catch (Throwable e2) {
                Diag.err("打不开安装权限设置：" + e2);
                fallbackManual(info, "无法打开安装权限设置");
            }
            return;
        }
        try {
            // content:// Uri + VIEW，交给系统安装器处理
            Uri uri = new Uri.Builder()
                    .scheme("content")
                    .authority("com.zalsaro.beadpattern.fileprovider")
                    .appendPath(apk.getName())
                    .build();
            Intent i = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The ClipData repeats the URI so the read grant set by FLAG_GRANT_READ_URI_PERMISSION
            // reaches the receiving activity.
            i.setClipData(ClipData.newRawUri("bead-apk", uri));       // 显式 grant 给系统安装器
            startActivity(i);
            Diag.log("安装器已拉起");
        } catch (ActivityNotFoundException e) {
            fallbackManual(info, "这台手机没能直接调起安装界面");
        } catch (Throwable t) {
            Diag.err("拉起安装器失败：" + t);
            fallbackManual(info, "拉起安装器失败：" + t);
        }
    }

    /** 兜底：安装器拉不起来时，把安装包复制到系统「下载」目录，
     *  用户用文件管理器点开就能装，并弹框告诉是哪个文件、怎么点。 */
    private void fallbackManual(final Update.Info info, final String reason) {
        // No dialog is built for an activity that is finishing, because showing one there would
        // fail.
        if (isFinishing()) return;
        Diag.err("安装降级到「复制到下载目录」：" + reason);
        final String niceName = "盯叮当拼豆图纸-v" + info.name + ".apk";
        String savedAt;
        try {
            // On success this shows a dialog naming where the file went; if the copy fails it
            // falls through to the browser-download dialog.
            savedAt = copyToDownloads(info, niceName);
        } catch (Throwable t) {
            Diag.err("复制到下载目录也失败：" + t);
            fallbackBrowser(info, reason);   // 再不行就用浏览器下载
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("改用手动安装")
                .setMessage(reason + "\n\n安装包已经存到：\n" + savedAt + "\n\n"
                        + "打开「文件管理」→ 下载 → 找到 " + niceName + " → 点一下就能装。\n\n"
                        + "（这条路不依赖系统安装器，小米和鸿蒙都能成）")
                .setPositiveButton("打开文件管理", (d, w) -> openFileManager())
                .setNeutralButton("改用浏览器下载", (d, w) -> openBrowser(info))
                .setNegativeButton("知道了", null)
                .show();
    }

    /** 把已下载的安装包复制到系统「下载/盯叮当」目录，给一个用户看得懂的名字。返回在哪。 */
    private String copyToDownloads(Update.Info info, String niceName) throws Exception {
        // Always copies the fixed file bead-latest.apk from Update.updateDir. A missing or
        // zero-length file counts as "not downloaded" and throws.
        File src = null;
        File dir = Update.updateDir(this);
        if (dir != null) src = new File(dir, "bead-latest.apk");
        if (src == null || !src.exists() || src.length() == 0)
            throw new Exception("下载的安装包不见了");
        // On Android 10 and later the copy goes through a pending MediaStore Downloads entry, like
        // writeToGallery; older versions write the public Download subfolder directly and then
        // scan it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Downloads.DISPLAY_NAME, niceName);
            cv.put(MediaStore.Downloads.MIME_TYPE, "application/vnd.android.package-archive");
            cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/盯叮当");
            cv.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) throw new Exception("下载目录写入被拒绝");
            try (InputStream is = new FileInputStream(src);
                 OutputStream os = getContentResolver().openOutputStream(uri)) {
                if (os == null) throw new Exception("拿不到写入流");
                byte[] b = new byte[8192]; int n;
                while ((n = is.read(b)) > 0) os.write(b, 0, n);
                os.flush();
            }
            cv.clear(); cv.put(MediaStore.Downloads.IS_PENDING, 0);
            getContentResolver().update(uri, cv, null, null);
            // Returns a readable location for the dialog, not a real path.
            return "内部存储/Download/盯叮当/" + niceName;
        }
        // Android 9- 直接写公共下载目录
        File dir9 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "盯叮当");
        if (!dir9.exists() && !dir9.mkdirs()) throw new Exception("建不了目录 " + dir9);
        File dst = new File(dir9, niceName);
        try (InputStream is = new FileInputStream(src); FileOutputStream os = new FileOutputStream(dst)) {
            byte[] b = new byte[8192]; int n;
            while ((n = is.read(b)) > 0) os.write(b, 0, n);
            os.flush();
        }
        try { MediaScannerConnection.scanFile(this, new String[]{ dst.getAbsolutePath() },
                new String[]{"application/vnd.android.package-archive"}, null); } catch (Throwable ignored) {}
        return dst.getAbsolutePath();
    }

    /** 打开系统文件管理器（尽力找一个能看见「下载」的），找不到就给个引导 */
    private void openFileManager() {
        // Tries each package in order and launches the first one that has a launcher intent; a
        // package that is not installed or throws is skipped.
        String[] pkgs = {"com.android.fileexplorer", "com.mi.android.globalFileexplorer",
                "com.huawei.hidisk", "com.sec.android.app.myfiles", "com.google.android.documentsui",
                "com.android.documentsui"};
        for (String p : pkgs) {
            try {
                Intent i = getPackageManager().getLaunchIntentForPackage(p);
                if (i != null) { i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(i); return; }
            } catch (Throwable ignore) {}
        }
        toast("没找到文件管理，请自己打开它，进「下载」目录");
    }

    private void openBrowser(Update.Info info) {
        // Hands the APK URL to whatever app handles VIEW, usually a browser; it shows a toast if
        // none exists.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.url))); }
        catch (Throwable e) { toast("没有可打开的浏览器"); }
    }

    private void fallbackBrowser(final Update.Info info, final String reason) {
        // Last fallback in the chain; like fallbackManual, it skips the dialog when the activity
        // is finishing.
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle("改用浏览器更新")
                .setMessage(reason + "\n\n点「打开下载」用浏览器下载安装包，下载完点一下就能装，不用再从电脑传文件。")
                .setPositiveButton("打开下载", (d, w) -> openBrowser(info))
                .setNegativeButton("取消", null)
                .show();
    }

    private void manualInstall() {
        // Builds an Info by hand: the name is the installed version, so the saved file name
        // carries the current version number.
        final Update.Info info = new Update.Info();
        info.name = Update.localName(this);
        // Derives the APK URL from the update URL: a URL ending in /version.json gets that segment
        // replaced with /bead-latest.apk, and any other URL is left unchanged.
        info.url = Store.getUpdateUrl(this).replaceAll("/version\\.json$", "/bead-latest.apk");
        // 优先用已下好的；没下过再现下
        File dir = Update.updateDir(this);
        File tmp = dir == null ? null : new File(dir, "bead-latest.apk");
        // A non-empty bead-latest.apk already on disk is reused, and copied on a background thread
        // because the copy does file I/O.
        if (tmp != null && tmp.exists() && tmp.length() > 0) {
            toast("正在把安装包存到「下载」目录…");
            new Thread(() -> {
                try {
                    String at = copyToDownloads(info, "盯叮当拼豆图纸-v" + info.name + ".apk");
                    runOnUiThread(() -> showManualResult(at, info));
                } catch (Throwable t) {
                    Diag.err("手动安装：复制失败 " + t);
                    runOnUiThread(() -> fallbackBrowser(info, "存不进下载目录，改用浏览器下载"));
                }
            }, "manual-copy").start();
            return;
        }
        toast("正在下载安装包…");
        // Download with no progress display. onDone copies on whatever thread delivers it, and
        // only the dialogs are posted to the UI thread.
        new Thread(() -> Update.download(this, info, new Update.ProgressCb() {
            @Override public void onProgress(int p, long d, long t) {}
            @Override public void onDone(File apk) {
                try {
                    String at = copyToDownloads(info, "盯叮当拼豆图纸-v" + info.name + ".apk");
                    runOnUiThread(() -> showManualResult(at, info));
                } catch (Throwable t) {
                    Diag.err("手动安装：复制失败 " + t);
                    runOnUiThread(() -> fallbackBrowser(info, "存不进下载目录"));
                }
            }
            @Override public void onFail(String r) {
                runOnUiThread(() -> fallbackBrowser(info, "下载失败：" + r));
            }
        }), "manual-dl").start();
    }

    private void showManualResult(String at, Update.Info info) {
        new AlertDialog.Builder(this)
                .setTitle("安装包已存到下载目录")
                .setMessage("位置：\n" + at + "\n\n打开「文件管理」→ 下载 → 找到 "
                        + "盯叮当拼豆图纸-v" + info.name + ".apk → 点一下就能装。\n\n"
                        + "（这条路不依赖系统安装器，小米和鸿蒙都能成）")
                .setPositiveButton("打开文件管理", (d, w) -> openFileManager())
                .setNegativeButton("知道了", null)
                .show();
    }

    /** 面板「我的」页要展示的运行状态文案。 */
    private String[] myStatusLines() {
        String code = Store.getSpaceCode(this);
        return new String[]{
            "当前版本：v" + Update.localName(this),
            "本地图纸库：" + localPatternCount() + " 张",
            "云端空间：" + (code.isEmpty() ? "（未申请，同步时自动创建）" : Store.prettyCode(code)),
            "上次检查更新：" + Diag.lastCheckText(this),
            "上次同步：" + (Store.getSyncResult(this).isEmpty() ? "（没同步过）" : Store.getSyncResult(this)),
        };
    }

    /** 触发一次同步：让页面把它手里的图纸交给原生侧同步 */
    private void doSync() {
        toast("正在同步图纸…");
        // The script takes the page's S.saved array, or an empty array, and passes it as JSON to
        // DD.syncSaved when present, otherwise to DD_SYNC_SEND. Script errors are swallowed, so a
        // missing array still starts a sync with [].
        web.evaluateJavascript(
                "(function(){try{var a=(window.S&&window.S.saved)||[];"
              + "if(window.DD&&DD.syncSaved){DD.syncSaved(JSON.stringify(a));}else{"
              + "  if(window.DD_SYNC_SEND){window.DD_SYNC_SEND(JSON.stringify(a));}}"
              + "}catch(e){}})()", null);
    }

    private int localPatternCount() {
        try {
            String j = sp.getString("saved", "");
            // The length check skips parsing for "" and "[]"; e.g. "[{},{}]" gives 2. Unparsable
            // JSON counts as 0.
            if (j != null && j.length() > 2) return new JSONArray(j).length();
        } catch (Throwable ignore) {}
        return 0;
    }

    private void showAbout() {
        new AlertDialog.Builder(this)
                .setTitle("关于")
                .setMessage("盯叮当拼豆图纸 v" + Update.localName(this)
                        + "\n\n上传照片即出拼豆图纸，出图逐格与小程序一致。"
                        + "\n\n· 联网只用于「检查更新」与「图纸同步」两条显式动作"
                        + "\n· 照片与算法全程在本机，页面不加载任何远程资源"
                        + "\n· 图纸库同步后可换手机继续用")
                .setPositiveButton("确定", null)
                .show();
    }

    @Override public void onBackPressed() {
        // Back first closes the panel. Next, the script closes the large-image view and restores
        // the saved view. The activity finishes only when no large image was open.
        if (panel != null && panel.isOpen()) { panel.close(); return; }
        // 有大图就关大图，没大图才退出
        web.evaluateJavascript(
                "(function(){try{if(window.S&&S.viewing){S.viewing=false;if(S.viewBak){S.view=S.viewBak;S.viewBak=null;}render();return 'VIEW';}}catch(e){}return 'NO';})()",
                v -> { if (v == null || !v.contains("VIEW")) finish(); });
    }

    /**
     * Toast failures are swallowed so that a status message can never crash the caller.
     */
    private void toast(String s) { try { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {} }

    @Override protected void onDestroy() {
        try {
            if (web != null) {
                // The bridge is removed and the view detached from its parent before destroy, so
                // the WebView is destroyed while no longer attached.
                web.removeJavascriptInterface("DD");
                ViewGroup p = (ViewGroup) web.getParent();
                if (p != null) p.removeView(web);
                web.destroy();
            }
        } catch (Throwable ignored) {}
        super.onDestroy();
    }

    // ═══════════════════════ WebViewClient ═══════════════════════
    private class Client extends WebViewClient {
        @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
            // Only bundled asset pages load inside the WebView. Every other URL is consumed here
            // and opened nowhere.
            if (url != null && url.startsWith("file:///android_asset/")) return false;
            return true;
        }
        @Override public void onPageFinished(WebView v, String url) { injectShim(v); }
    }

    // ═══════════════════════ WebChromeClient（含文件选择） ═══════════════════════
    private class Chrome extends WebChromeClient {
        @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                                                  FileChooserParams params) {
            // A chooser already pending is answered with null first, so the earlier request does
            // not wait forever.
            if (fileCb != null) fileCb.onReceiveValue(null);
            fileCb = cb;
            Intent i = null;
            // If the page's own chooser intent cannot be built, a plain picker for openable images
            // is used instead.
            try { i = params.createIntent(); } catch (Throwable ignored) {}
            if (i == null) {
                i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
            }
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try { startActivityForResult(Intent.createChooser(i, "选一张照片"), REQ_FILE); return true; }
            catch (Throwable t) { fileCb = null; cb.onReceiveValue(null); toast("打不开图片选择器：" + t); return false; }
        }

        /**
         * Shows the prompt as a native dialog. Every exit (OK, cancel, back) answers r exactly
         * once, and returning true tells the WebView the prompt is being handled.
         */
        @Override public boolean onJsPrompt(WebView v, String url, String msg, String def, JsPromptResult r) {
            final EditText et = new EditText(MainActivity.this);
            et.setInputType(InputType.TYPE_CLASS_TEXT);
            et.setText(def == null ? "" : def);
            et.setSelection(et.getText().length());
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(msg).setView(et)
                    .setPositiveButton("确定", (d, w) -> r.confirm(et.getText().toString()))
                    .setNegativeButton("取消", (d, w) -> r.cancel())
                    .setOnCancelListener(d -> r.cancel())
                    .show();
            return true;
        }

        /**
         * Dismissing the alert without pressing the button still answers it via cancel, so the
         * page's script does not stay blocked.
         */
        @Override public boolean onJsAlert(WebView v, String url, String msg, JsResult r) {
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(msg)
                    .setPositiveButton("知道了", (d, w) -> r.confirm())
                    .setOnCancelListener(d -> r.cancel()).show();
            return true;
        }

        @Override public boolean onJsConfirm(WebView v, String url, String msg, JsResult r) {
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(msg)
                    .setPositiveButton("确定", (d, w) -> r.confirm())
                    .setNegativeButton("取消", (d, w) -> r.cancel())
                    .setOnCancelListener(d -> r.cancel()).show();
            return true;
        }
    }

    // ═══════════════════════ JS ↔ Java 桥 ═══════════════════════
    private class Bridge {
        @JavascriptInterface public void toast(final String s) {
            runOnUiThread(() -> Toast.makeText(MainActivity.this, s, Toast.LENGTH_SHORT).show());
        }

        @JavascriptInterface public void copyText(final String t) {
            try {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("拼豆清单", t));
            } catch (Throwable ignored) {}
        }

        @JavascriptInterface public String saveTextFile(String name, String txt) {
            // A blank or null name falls back to the default list name; null text is saved as an
            // empty file, encoded as UTF-8.
            String fileName = (name == null || name.trim().isEmpty()) ? "拼豆清单.txt" : name.trim();
            if (txt == null) txt = "";
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                    cv.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
                    cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/盯叮当/清单");
                    cv.put(MediaStore.Downloads.IS_PENDING, 1);
                    Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                    if (uri == null) return "ERR:下载目录写入被拒绝";
                    try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                        if (os == null) return "ERR:拿不到写入流";
                        os.write(txt.getBytes("UTF-8"));
                        os.flush();
                    }
                    cv.clear();
                    cv.put(MediaStore.Downloads.IS_PENDING, 0);
                    getContentResolver().update(uri, cv, null, null);
                    return "OK:内部存储/Download/盯叮当/清单/" + fileName;
                }

                // Android 9- 兼容路径：直接写公共下载目录
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "盯叮当/清单");
                if (!dir.exists() && !dir.mkdirs()) return "ERR:建不了目录 " + dir;
                File f = new File(dir, fileName);
                try (FileOutputStream fo = new FileOutputStream(f)) {
                    fo.write(txt.getBytes("UTF-8"));
                    fo.flush();
                }
                try {
                    MediaScannerConnection.scanFile(MainActivity.this, new String[]{ f.getAbsolutePath() }, new String[]{"text/plain"}, null);
                } catch (Throwable ignored) {}
                return "OK:" + f.getAbsolutePath();
            } catch (Throwable t) {
                Diag.err("保存清单文件失败：" + t);
                return "ERR:" + t;
            }
        }

        @JavascriptInterface public void showPanel() {
            runOnUiThread(() -> { if (panel != null) panel.toggle(); });
        }

        /**
         * Returns the stored library JSON as is, or "" if the page has never saved.
         */
        @JavascriptInterface public String getSaved() { return sp.getString("saved", ""); }

        @JavascriptInterface public void saveSaved(String json) {
            // apply writes asynchronously; a null library is stored as "".
            sp.edit().putString("saved", json == null ? "" : json).apply();
        }

        // ── 存图 ──
        @JavascriptInterface public void imgStart(String name, String mime) {
            sink = new ByteArrayOutputStream(4 * 1024 * 1024);
            pendingName = (name == null || name.trim().isEmpty()) ? "拼豆图纸.png" : name.trim();
        }

        /**
         * Chunks arriving before imgStart are dropped. Each chunk is decoded on its own, so it
         * must be complete base64 (every 4 characters give 3 bytes); a chunk that fails to decode
         * is silently dropped.
         */
        @JavascriptInterface public void imgChunk(String b64) {
            if (sink == null) return;
            try {
                byte[] b = Base64.decode(b64, Base64.DEFAULT);
                sink.write(b, 0, b.length);
            } catch (Throwable ignored) {}
        }

        @JavascriptInterface public String imgEnd() {
            if (sink == null) return "ERR:没有收到图片数据";
            byte[] all = sink.toByteArray();
            // The sink is cleared before the write, so a failed save still leaves no stale data
            // for the next image.
            sink = null;
            if (all.length == 0) return "ERR:图片是空的";
            try {
                String at = writeToGallery(pendingName, all);
                return "OK:" + at;
            } catch (Throwable t) { return "ERR:" + t; }
        }

        /**
         * Fixed longest-side value reported to the page.
         */
        @JavascriptInterface public int maxSide() { return 4096; }

        // ── 图纸库同步 ──
        @JavascriptInterface public void syncSaved(final String json) {
            // A null payload is sent as an empty JSON array.
            final String payload = (json == null) ? "[]" : json;
            runOnUiThread(() -> {
                Diag.log("开始同步图纸库（本地 " + payload.length() + " 字节）");
                Sync.sync(MainActivity.this, payload, new Sync.Result() {
                    @Override public void onOk(String merged, String stat) {
                        Diag.log("同步成功：" + stat);
                        // The merged library is passed back as a quoteJs literal, to DD_SYNC_RECV
                        // if the page defines it, otherwise to DD.onSyncDone if that exists.
                        web.evaluateJavascript(
                                "(function(){try{if(window.DD_SYNC_RECV){window.DD_SYNC_RECV("
                              + quoteJs(merged) + ");}else if(window.DD&&window.DD.onSyncDone){"
                              + "window.DD.onSyncDone(" + quoteJs(merged) + ");}}catch(e){}})()",
                                null);
                        toast(stat);
                    }
                    @Override public void onFail(String reason) {
                        Diag.err("同步失败：" + reason);
                        // The failure reason reaches the page only if it defines DD_SYNC_FAIL; a
                        // toast is shown either way.
                        web.evaluateJavascript(
                                "(function(){try{if(window.DD_SYNC_FAIL){window.DD_SYNC_FAIL("
                              + quoteJs(reason) + ");}"
                              + "}catch(e){}})()", null);
                        toast("同步失败：" + reason);
                    }
                });
            });
        }
    }
}
