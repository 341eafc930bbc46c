/*
 * Writes timestamped runtime events to logcat and to run_log.txt in the app's private files
 * directory, and installs a default uncaught-exception handler that logs the crash, writes its
 * stack trace to that file and then passes the crash on. It also builds plain-text diagnostic
 * reports from environment data, values read from Store and Update, the most recent recorded error
 * and the tail of the log file, and shows them in a dialog that can copy or rebuild its text. Two
 * pieces of shared state tie this together: appContext, set by bind() or install(), must be
 * present before log() writes anything to disk, and lastError, set by err(), appears in every
 * report.
 */
package com.zalsaro.beadpattern;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 诊断工具。
 *
 * <p>两件事：
 * <ol>
 *   <li><b>全局崩溃兜底</b>：没被捕获的异常记一行日志（含线程名），
 *       再把完整堆栈写进日志文件，然后交回原有处理器。</li>
 *   <li><b>运行日志</b>：关键事件带时间写进 logcat 和 app 私有目录下的日志文件。</li>
 * </ol>
 *
 * <p>日志只写 app 私有目录。
 */
public final class Diag {

    /**
     * Also the threshold in readLog: a file of 400 lines or fewer is returned whole, and a longer
     * one is cut to its last 400 lines.
     */
    private static final int MAX_KEEP = 400; // 日志弹窗最多显示的行数

    // 最近一次 err() 记下的错误
    private static volatile String lastError = "";

    /**
     * Holds the application context rather than an Activity; while it is null, appendLine returns
     * at once and log() reaches only logcat.
     */
    private static volatile Context appContext;
    /**
     * Makes install() run once; later calls return before a second handler could wrap the first.
     */
    private static volatile boolean installed;

    private Diag() {}

    /** 装崩溃兜底：记下崩溃并写入堆栈，再交给原有处理器（没有就结束进程）。 */
    public static void install(final Activity host) {
        if (installed) return;
        installed = true;
        bind(host);
        // The handler found at install time is captured so the crash is still passed on after it
        // has been recorded here.
        final Thread.UncaughtExceptionHandler prevHandler =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            try {
                // The crash line is logged first, so it is appended to the file before dumpFile
                // runs.
                log("!! 崩溃线程=" + thread.getName() + " :: " + describe(ex));
                // dumpFile appends, so run_log.txt keeps the earlier lines, the crash line and
                // then this stack trace.
                dumpFile(host, stackOf(ex));
            } catch (Throwable ignored) { /* 兜底里不再抛 */ }
            // With no earlier handler, the process is killed directly so it does not stay alive
            // after an uncaught exception.
            if (prevHandler != null) prevHandler.uncaughtException(thread, ex);
            else android.os.Process.killProcess(android.os.Process.myPid());
        });
    }

    /**
     * Prints the full trace, including any "Caused by" chains, into an in-memory buffer and
     * returns it as a string.
     */
    private static String stackOf(Throwable ex) {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        java.io.PrintStream ps = new java.io.PrintStream(bos);
        ex.printStackTrace(ps);
        ps.flush();
        return bos.toString();
    }

    private static String describe(Throwable ex) {
        String msg = ex.getMessage();
        return ex.getClass().getName() + (msg != null ? " : " + msg : "");
    }

    /**
     * Every read and write uses this one path, so readLog shows whatever log() and dumpFile last
     * left there.
     */
    private static File logFile(Context ctx) {
        File dir = ctx.getFilesDir(); // 私有目录
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, "run_log.txt");
    }

    private static void dumpFile(Context ctx, String trace) {
        try {
            FileOutputStream fos = new FileOutputStream(logFile(ctx), true);
            fos.write(trace.getBytes("UTF-8"));
            fos.close();
        } catch (Throwable ignored) {}
    }

    /** 记一行带时间的日志（logcat + 落盘），tag 为 BeadDiag。 */
    public static void log(String msg) {
        // A new formatter is built on every call, and each line gets a time of day without a date.
        String ts = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
        String line = ts + "  " + msg;
        try { Log.i("BeadDiag", line); } catch (Throwable ignored) {}
        appendLine(line);
    }

    /** 记一个「非致命但要看得见」的错，同时记为最近错误。 */
    public static void err(String msg) {
        // Only the latest message is kept; each err() call overwrites the one before, and
        // clearLastError resets it to empty.
        lastError = msg;
        log("!! " + msg);
    }

    /**
     * Declared synchronized so lines logged at the same moment from different threads do not
     * interleave inside the file.
     */
    private static synchronized void appendLine(String line) {
        try {
            Context ctx = appContext;
            if (ctx == null) return;
            File f = logFile(ctx);
            StringBuilder sb = new StringBuilder();
            // Size cap of 200 × 1024 = 204800 bytes. When the file is larger, the next write
            // replaces it with the truncation notice followed by the new line.
            boolean truncate = f.exists() && f.length() > 200 * 1024;
            if (truncate) {
                // 超过上限就清空重写，只留截断提示和这一行
                sb.append("(日志过长已截断)\n");
            }
            sb.append(line).append('\n');
            // Appends normally, but opens in overwrite mode when truncating, which is what drops
            // the old contents.
            FileOutputStream fos = new FileOutputStream(f, !truncate);
            fos.write(sb.toString().getBytes("UTF-8"));
            fos.close();
        } catch (Throwable ignored) {}
    }

    /** 绑定 Context，之后的日志才会落盘。 */
    public static void bind(Context ctx) {
        if (ctx == null) return;
        // The application context is kept so a finished Activity is not held in this static field.
        appContext = ctx.getApplicationContext();
    }

    /** 读日志文件，超过 MAX_KEEP 行只取最后一段。 */
    public static String readLog(Context ctx) {
        try {
            File f = logFile(ctx);
            if (!f.exists()) return "（暂无日志）";
            // The file's current length sizes the buffer, and the read loop stops at end of file
            // or when the buffer is full.
            int len = (int) f.length();
            byte[] buf = new byte[len];
            FileInputStream fis = new FileInputStream(f);
            int off = 0, n;
            while ((n = fis.read(buf, off, len - off)) > 0) off += n;
            fis.close();
            String all = new String(buf, 0, off, "UTF-8");
            // split drops trailing empty strings, so a file of 400 lines that ends in a newline
            // counts as 400 and is returned as it is.
            String[] lines = all.split("\n");
            if (lines.length <= MAX_KEEP) return all;
            StringBuilder tail = new StringBuilder();
            tail.append("（仅显示最后 ").append(MAX_KEEP).append(" 行）\n");
            // Example: for 450 lines, i runs from 50 to 449, which leaves exactly the last 400.
            for (int i = lines.length - MAX_KEEP; i < lines.length; i++) tail.append(lines[i]).append('\n');
            return tail.toString();
        } catch (Throwable t) { return "（读取失败：" + t + "）"; }
    }

    /** 环境信息：版本、安装时间、系统、接口地址、空间码。 */
    public static String envInfo(Context ctx) {
        StringBuilder sb = new StringBuilder();
        sb.append("盯叮当拼豆图纸 · build ").append(Update.localCode(ctx))
          .append(" (v").append(Update.localName(ctx)).append(")\n");
        sb.append("安装时间: ").append(installedAt(ctx)).append("\n");
        sb.append("系统: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append("\n");
        sb.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("版本清单: ").append(Store.getUpdateUrl(ctx)).append("\n");
        sb.append("云端接口: ").append(Store.getCloudUrl(ctx)).append("\n");
        // An empty space code is shown as "not yet requested", and any other code is formatted by
        // Store.prettyCode.
        sb.append("空间码: ").append(Store.getSpaceCode(ctx).isEmpty() ? "（未申请）" : Store.prettyCode(Store.getSpaceCode(ctx))).append("\n");
        return sb.toString();
    }

    /**
     * Reads the package's first install time, and returns "unknown" if the lookup or the
     * formatting throws.
     */
    private static String installedAt(Context ctx) {
        try {
            long t = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).firstInstallTime;
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(t));
        } catch (Throwable t) { return "未知"; }
    }

    /** 自检报告：环境信息、本地图纸数、云端空间、更新与同步状态、最近错误。 */
    public static String selfCheck(Context ctx) {
        StringBuilder sb = new StringBuilder();
        sb.append("=== 盯叮当拼豆图纸 自检 ===\n");
        sb.append(envInfo(ctx)).append("\n");

        // ① 本地图纸库（只报条数）
        try {
            SharedPreferences sp = ctx.getSharedPreferences("dd_bead", Context.MODE_PRIVATE);
            String s = sp.getString("saved", "");
            // A stored value of two characters or fewer, such as "" or "[]", counts as zero
            // without being parsed. Anything longer is parsed as a JSON array and its length is
            // reported.
            int saved = (s != null && s.length() > 2) ? new org.json.JSONArray(s).length() : 0;
            sb.append("① 本地图纸库: ").append(saved).append(" 张\n");
        } catch (Throwable t) {
            sb.append("① 本地图纸库: 读取失败 ").append(t).append("\n");
        }
        // ② 云端空间
        try {
            sb.append("② 云端空间: ").append(Store.getSpaceSecret(ctx).isEmpty() ? "未申请" : "已就绪").append("\n");
        } catch (Throwable t) { sb.append("② 云端空间: 查询异常\n"); }
        // ③ 上次检查更新 / ④ 上次同步
        sb.append("③ 上次检查更新: ").append(lastCheckText(ctx)).append("\n");
        sb.append("④ 上次同步: ").append(Store.getSyncResult(ctx).isEmpty()
                ? "（没同步过）" : Store.getSyncResult(ctx)).append("\n");

        sb.append("\n=== 最近错误 ===\n").append(lastError.isEmpty() ? "（无）" : lastError).append("\n");
        return sb.toString();
    }

    /** 上次检查更新的时间和结果。 */
    public static String lastCheckText(Context ctx) {
        long ts = Store.getLastCheckAt(ctx);
        if (ts <= 0) return "（没检查过）";
        String t = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(ts));
        String r = Store.getLastCheckResult(ctx);
        return t + (r.isEmpty() ? "" : " · " + r);
    }

    /** 弹出环境信息、最近错误和运行日志（可复制 / 刷新）。 */
    public static void showLogDialog(final Activity act) {
        // This report shows lastError even when it is empty, using the "(none)" text in that case.
        String body = envInfo(act) + "\n===== 最近错误 =====\n"
                + (lastError.isEmpty() ? "（无）" : lastError)
                + "\n\n===== 运行日志 =====\n" + readLog(act);
        showTextDialog(act, "故障日志", body);
    }

    /** 弹出自检报告和运行日志（可复制 / 刷新）。 */
    public static void showSelfCheck(final Activity act) {
        String body;
        // A failure inside selfCheck becomes the dialog text, so the log below it is still shown.
        try { body = selfCheck(act); }
        catch (Throwable t) { body = "自检本身失败：" + t; }
        body += "\n\n===== 运行日志 =====\n" + readLog(act);
        showTextDialog(act, "自检结果", body);
    }

    /** 通用文本弹窗，带复制和刷新。 */
    private static void showTextDialog(final Activity act, String title, final String body) {
        // Text is selectable so the user can copy part of it, while the Copy button copies the
        // whole body.
        android.widget.TextView tv = new android.widget.TextView(act);
        tv.setText(body);
        tv.setTextSize(11);
        tv.setPadding(36, 36, 36, 36);
        tv.setTextIsSelectable(true);
        android.widget.ScrollView sv = new android.widget.ScrollView(act);
        sv.addView(tv);
        new AlertDialog.Builder(act)
                .setTitle(title)
                .setView(sv)
                .setPositiveButton("复制", (d, w) -> {
                    try {
                        android.content.ClipboardManager cm =
                                (android.content.ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setPrimaryClip(android.content.ClipData.newPlainText("bead_log", body));
                        android.widget.Toast.makeText(act, "已复制到剪贴板", android.widget.Toast.LENGTH_SHORT).show();
                    } catch (Throwable ignored) {}
                })
                .setNeutralButton("刷新", (d, w) -> {
                    // The refresh button picks which builder to rerun by the dialog title, and
                    // opens a new dialog with freshly built text.
                    if ("自检结果".equals(title)) showSelfCheck(act);
                    else showLogDialog(act);
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    /** 清掉最近错误。 */
    public static void clearLastError() { lastError = ""; }

    public static String getLastError() { return lastError; }
}
