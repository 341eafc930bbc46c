/*
 * Checks for and downloads app updates. check reads a small JSON version manifest at
 * Store.getUpdateUrl ({"name", "code", "url", "size", "notes"}; url may be relative to the manifest
 * and defaults to bead-latest.apk beside it) and compares its code with the installed versionCode.
 * download fetches the APK into updateDir as bead-latest.apk.part and renames it to bead-latest.apk
 * once complete; a part left behind (by a cancel or a dropped connection) is continued with an
 * HTTP Range request. Both run on their own worker thread and call back on that thread, so callers
 * hop to the UI thread themselves.
 */
package com.zalsaro.beadpattern;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** 检查更新、断点续传下载安装包。 */
public final class Update {

    /**
     * The finished package and its partial download share updateDir; the part has its own name, so
     * finishedApk never takes a half-written file for a finished one.
     */
    private static final String APK = "bead-latest.apk";
    private static final String PART = APK + ".part";

    /** Set by cancelDownload; the running download checks it after every read. */
    private static volatile boolean cancelled;

    private Update() {}

    /** 版本清单里的一个版本。 */
    public static class Info {
        public String name = "";
        /**
         * Compared with the installed versionCode; only a larger code counts as a new version.
         */
        public int code;
        public String url = "";
        /** 字节数，0 或负数表示未知。 */
        public long size;
        public String notes = "";
    }

    /**
     * check finishes through these on its worker thread: onNew when the manifest code is above the
     * installed one, onNone otherwise, and onFail with a readable reason on any error.
     */
    public interface CheckCb {
        void onNew(Info info);
        void onNone();
        void onFail(String reason);
    }

    /**
     * download calls onProgress after each chunk is written, then ends in onDone or onFail, all on
     * the download thread.
     */
    public interface ProgressCb {
        /** pct 为 -1 表示总大小未知。 */
        void onProgress(int pct, long got, long total);
        void onDone(File apk);
        void onFail(String reason);
    }

    /** 已安装的版本名（清单里的 versionName）。 */
    public static String localName(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Throwable t) { return "?"; }
    }

    /** 已安装的版本号（清单里的 versionCode）。 */
    @SuppressWarnings("deprecation")
    public static int localCode(Context ctx) {
        try {
            // Any failure yields 0, so every manifest with a positive code then counts as new.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Throwable t) { return 0; }
    }

    /** 更新包所在目录；外部存储不可用时为 null。 */
    public static File updateDir(Context ctx) {
        return ctx.getExternalFilesDir("update");
    }

    /** 上次没下完的部分有多少字节（没有则 0）。 */
    public static long downloadedBytes(Context ctx) {
        File dir = updateDir(ctx);
        File part = dir == null ? null : new File(dir, PART);
        return part != null && part.exists() ? part.length() : 0;
    }

    /** 已经完整下好的安装包（大小已知时须相符），否则 null。 */
    public static File finishedApk(Context ctx, Info info) {
        File dir = updateDir(ctx);
        if (dir == null) return null;
        File apk = new File(dir, APK);
        // An empty file never counts. With a known size the length must match exactly, so size
        // 5242880 needs a 5242880-byte file, while a size of 0 or below accepts any nonempty file.
        if (!apk.exists() || apk.length() == 0) return null;
        return info.size <= 0 || apk.length() == info.size ? apk : null;
    }

    /** 在子线程读版本清单，比本机版本号新才算有新版本。 */
    public static void check(Context ctx, CheckCb cb) {
        new Thread(() -> {
            try {
                String url = Store.getUpdateUrl(ctx).trim();
                HttpURLConnection c = connect(url);
                try {
                    int code = c.getResponseCode();
                    // Any status but 200 ends in onFail with this message, through the Throwable
                    // catch below.
                    if (code != 200) throw new Exception("服务器返回 HTTP " + code);
                    JSONObject j = new JSONObject(read(c.getInputStream()));
                    Info info = new Info();
                    // name and code are required: getString and getInt throw JSONException when
                    // they are missing, which maps to the format message. url, size and notes are
                    // optional.
                    info.name = j.getString("name");
                    info.code = j.getInt("code");
                    // 相对地址按清单所在位置解析
                    info.url = new URL(new URL(url), j.optString("url", APK)).toString();
                    info.size = j.optLong("size", 0);
                    info.notes = j.optString("notes", "");
                    if (info.code > localCode(ctx)) cb.onNew(info); else cb.onNone();
                } finally { c.disconnect(); }
            } catch (JSONException e) {
                cb.onFail("版本清单格式不对");
            } catch (IOException e) {
                cb.onFail("连不上更新服务器（" + e.getMessage() + "）");
            } catch (Throwable t) {
                cb.onFail(String.valueOf(t.getMessage()));
            }
        }, "bead-update-check").start();
    }

    /** 在子线程下载安装包；有上次没下完的部分就用 Range 接着下。 */
    public static void download(Context ctx, Info info, ProgressCb cb) {
        // Cleared before the thread starts, so a cancel left over from an earlier download does
        // not stop this one.
        cancelled = false;
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                File dir = updateDir(ctx);
                if (dir == null) throw new Exception("存储不可用");
                File part = new File(dir, PART);
                long got = part.exists() ? part.length() : 0;
                c = connect(info.url);
                // openConnection has not sent anything yet, so this header still reaches the
                // request that getResponseCode makes. For example, 3000 bytes kept gives
                // bytes=3000-.
                if (got > 0) c.setRequestProperty("Range", "bytes=" + got + "-");
                int code = c.getResponseCode();
                // 206 才是接着下；200 说明服务器给的是整个文件，从头再来
                boolean resume = got > 0 && code == 206;
                // A 206 to a request without Range, or any other status such as 416, fails here.
                if (code != 200 && !resume) throw new Exception("服务器返回 HTTP " + code);
                // On a fresh start the part is opened below without append, so any stale bytes are
                // truncated.
                if (!resume) got = 0;
                long len = c.getContentLengthLong();
                // A resumed body's length covers only the rest: 3000 bytes kept plus 7000 sent
                // makes a total of 10000. An unknown length gives -1.
                long total = len < 0 ? -1 : got + len;
                try (InputStream is = c.getInputStream();
                     OutputStream os = new FileOutputStream(part, resume)) {
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    while (!cancelled && (n = is.read(buf)) > 0) {
                        os.write(buf, 0, n);
                        got += n;
                        // The percentage uses long arithmetic: got 2500 of a total of 10000 gives
                        // 25. Without a positive total it reports -1.
                        cb.onProgress(total > 0 ? (int) (got * 100L / total) : -1, got, total);
                    }
                }
                // The part stays on disk, so the next download resumes from it.
                if (cancelled) {
                    cb.onFail("已取消 · 已下载 " + got + " 字节");
                    return;
                }
                // Only a known total is checked; with an unknown length, whatever arrived is
                // accepted.
                if (total > 0 && got != total) throw new Exception("下载不完整（" + got + "/" + total + "）");
                File apk = new File(dir, APK);
                // The old package is removed first so the rename has a free target. delete and
                // renameTo report failure only by their return value, which is turned into an
                // exception here.
                if (apk.exists() && !apk.delete()) throw new Exception("删不掉旧安装包");
                if (!part.renameTo(apk)) throw new Exception("安装包改名失败");
                cb.onDone(apk);
            } catch (Throwable t) {
                String m = t.getMessage();
                // Some exceptions carry no message, so the exception's own text is used instead.
                cb.onFail(m != null ? m : t.toString());
            } finally {
                // Runs on every path; its own errors are dropped so they cannot replace the
                // callback already made.
                if (c != null) try { c.disconnect(); } catch (Throwable ignore) {}
            }
        }, "bead-update-dl").start();
    }

    /** 停止正在进行的下载，已下的部分保留。 */
    public static void cancelDownload() {
        // This only sets the flag. The worker sees it at its next loop check and reports through
        // onFail.
        cancelled = true;
    }

    /**
     * Returns a connection that has not yet connected, so callers can still add headers.
     */
    private static HttpURLConnection connect(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // 与 Sync 相同：连接 8 秒、读取 20 秒超时
        c.setConnectTimeout(8000);
        c.setReadTimeout(20000);
        return c;
    }

    /**
     * Reads to the end of the stream, closes it and decodes the whole body as UTF-8.
     */
    private static String read(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] tmp = new byte[4096];
        int n;
        while ((n = is.read(tmp)) > 0) bos.write(tmp, 0, n);
        is.close();
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }
}
