package com.zalsaro.beadpattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends AppHarness {

    private byte[] publish(int code, int apkSize) throws Exception {
        byte[] apk = new byte[apkSize];
        new Random(7).nextBytes(apk);
        Files.write(new File(appDir, "bead-latest.apk").toPath(), apk);
        Files.write(new File(appDir, "version.json").toPath(), ("{\"name\":\"1." + code + ".0\",\"code\":" + code
                + ",\"size\":" + apkSize + ",\"notes\":\"修好了存图\"}").getBytes(StandardCharsets.UTF_8));
        return apk;
    }

    @Test public void newerVersionAtStartOpensTheDialog() throws Exception {
        publish(2, 1000);
        launch();
        waitFor(() -> dialog() != null);
        assertEquals("发现新版本 v1.2.0", title(dialog()));
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("修好了存图\n\n当前版本：v1.0.0\n新版本：v1.2.0"));
        assertEquals("发现新版本 v1.2.0", Store.getLastCheckResult(app));
    }

    @Test public void sameVersionFromThePanelIsUpToDate() throws Exception {
        publish(1, 1000);
        launch();
        waitFor(() -> !Store.getLastCheckResult(app).isEmpty());
        Store.setLastCheckResult(app, "");
        tap("我的");
        tap("检查更新");
        waitFor(() -> !Store.getLastCheckResult(app).isEmpty());
        assertEquals("已是最新版本 v1.0.0", Store.getLastCheckResult(app));
        assertEquals("已是最新版本 v1.0.0", ShadowToast.getTextOfLatestToast());
    }

    @Test public void unreachableOrBrokenManifestFails() throws Exception {
        Store.setUpdateUrl(app, "http://127.0.0.1:1/pd/app/version.json");
        launch();
        waitFor(() -> !Store.getLastCheckResult(app).isEmpty());
        assertTrue(Store.getLastCheckResult(app).startsWith("检查失败：连不上更新服务器"));
        assertTrue(Diag.readLog(act).contains("检查更新失败：连不上更新服务器"));
        Store.setUpdateUrl(app, url("/pd/app/version.json"));
        Files.write(new File(appDir, "version.json").toPath(), "<html>".getBytes(StandardCharsets.UTF_8));
        tap("我的");
        tap("检查更新");
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("检查失败"));
        assertEquals("检查失败：版本清单格式不对", Store.getLastCheckResult(app));
    }

    @Test public void cancelledDownloadResumesWithRange() throws Exception {
        byte[] apk = publish(2, 3 << 20);
        launch();
        Update.Info info = new Update.Info();
        info.url = url("/pd/app/bead-latest.apk");
        info.size = apk.length;
        List<String> end = new ArrayList<>();
        Update.download(act, info, new Update.ProgressCb() {
            @Override public void onProgress(int pct, long got, long total) { Update.cancelDownload(); }
            @Override public void onDone(File f) { end.add("done"); }
            @Override public void onFail(String r) { end.add(r); }
        });
        waitFor(() -> !end.isEmpty());
        assertTrue(end.get(0).startsWith("已取消"));
        long part = Update.downloadedBytes(act);
        assertTrue(part > 0 && part < apk.length);
        assertEquals(null, Update.finishedApk(act, info));
        // the host's copy now differs in the part already here: only a Range request ends equal
        byte[] changed = apk.clone();
        for (int i = 0; i < part; i++) changed[i] ^= 0x5A;
        Files.write(new File(appDir, "bead-latest.apk").toPath(), changed);
        List<File> done = new ArrayList<>();
        Update.download(act, info, new Update.ProgressCb() {
            @Override public void onProgress(int pct, long got, long total) {}
            @Override public void onDone(File f) { done.add(f); }
            @Override public void onFail(String r) { end.add(r); }
        });
        waitFor(() -> !done.isEmpty());
        assertArrayEquals(apk, Files.readAllBytes(done.get(0).toPath()));
        assertEquals(done.get(0), Update.finishedApk(act, info));
        assertEquals(0, Update.downloadedBytes(act));
    }

    @Test public void updateNowDownloadsThenHandsTheApkToTheInstaller() throws Exception {
        byte[] apk = publish(2, 200_000);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        launch();
        waitFor(() -> dialog() != null);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent install = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri uri = install.getData();
        assertEquals("content://com.zalsaro.beadpattern.fileprovider/bead-latest.apk", uri.toString());
        assertEquals("application/vnd.android.package-archive", act.getContentResolver().getType(uri));
        assertArrayEquals(apk, read(uri));
        // a second 立即更新 installs the finished file without downloading again
        new File(appDir, "bead-latest.apk").delete();
        tap("我的");
        tap("检查更新");
        waitFor(() -> "发现新版本 v1.2.0".contentEquals(title(dialog())) && dialog().isShowing());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(uri, shadowOf(act).getNextStartedActivity().getData());
    }

    @Test public void manualInstallCopiesTheApkToDownloads() throws Exception {
        byte[] apk = publish(1, 50_000);
        launch();
        tap("我的");
        tap("手动安装更新包");
        waitFor(() -> dialog() != null && "安装包已存到下载目录".contentEquals(title(dialog())));
        assertArrayEquals(apk, read(only(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "盯叮当拼豆图纸-v1.0.0.apk", "Download/盯叮当")));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("没找到文件管理，请自己打开它，进「下载」目录", ShadowToast.getTextOfLatestToast());
    }
}
