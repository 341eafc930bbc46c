/*
 * Runs a two-way sync of pattern records against a form-encoded POST endpoint on a background
 * thread and reports the outcome on the main thread. sync chains a register request (only when no
 * space secret is stored), one list request, one save per local pattern and one get per cloud-only
 * pattern, all sent through post, which appends the token and the current secret read from Store.
 * Patterns are matched by a string key: the local "id" field equals the cloud "pid", while the
 * cloud's numeric "id" addresses a record. Store is the shared state: the secret saved after
 * registering is picked up by every later post, and post can clear it.
 */
package com.zalsaro.beadpattern;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 云端同步：
 *   1. 没有空间密钥时向服务器申请空间（action=register），保存密钥与空间码。
 *   2. 拉取云端清单（action=list）。
 *   3. 上传本地所有图纸（含完整 usage），云端已有同 pid 的则更新。
 *   4. 把云端有而本地没有的图下载合并（按 pid 去重）。
 *   5. 写入同步时间、结果摘要。
 * 合并后的图纸列表 JSON 与摘要在主线程交给回调。
 */
public final class Sync {

    /**
     * Bound to the main looper so every callback runs on the UI thread whichever thread posts it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Sync() {}

    /**
     * Each sync call ends in exactly one of these, posted through MAIN.
     */
    public interface Result {
        void onOk(String newPatternsJson, String summary);
        void onFail(String msg);
    }

    /** 在子线程执行同步。localPatternsJson：本地图纸 JSON 数组（每条含 usage）。 */
    public static void sync(Context ctx, String localPatternsJson, Result cb) {
        // Android forbids network I/O on the main thread, so all requests run on this named worker
        // thread.
        new Thread(() -> {
            try {
                String body;

                // 1) 没有密钥则自动创建空间
                String secret = Store.getSpaceSecret(ctx).trim();
                // Registering first means post already attaches the new secret to the list and
                // save requests that follow.
                if (secret.isEmpty()) {
                    body = post(ctx, "action=register");
                    JSONObject r = new JSONObject(body);
                    if (!r.optBoolean("ok")) {
                        fail(cb, r.optString("error", "申请空间失败"));
                        return;
                    }
                    String code = r.optString("code", "");
                    secret = r.optString("secret", "");
                    // Neither value is saved unless both are present, so the next sync tries
                    // registering again.
                    if (secret.isEmpty() || code.isEmpty()) {
                        fail(cb, "服务器没返回空间码");
                        return;
                    }
                    Store.setSpaceSecret(ctx, secret);
                    Store.setSpaceCode(ctx, code);
                }

                // 2) 拉取云端清单
                body = post(ctx, "action=list");
                JSONObject lr = new JSONObject(body);
                if (!lr.optBoolean("ok")) {
                    fail(cb, lr.optString("error", "拉取云端清单失败"));
                    return;
                }
                // A missing "patterns" array is treated as an empty cloud.
                JSONArray cloudList = lr.optJSONArray("patterns");
                if (cloudList == null) cloudList = new JSONArray();

                // 把云端清单建成 pid -> 摘要映射，便于判断
                Map<String, Integer> cloudIdByPid = new HashMap<>();
                Map<String, JSONObject> cloudMetaByPid = new HashMap<>();
                for (int i = 0; i < cloudList.length(); i++) {
                    JSONObject o = cloudList.optJSONObject(i);
                    if (o == null) continue;
                    String pid = o.optString("pid", "");
                    if (pid.isEmpty()) continue;
                    cloudIdByPid.put(pid, o.optInt("id"));
                    cloudMetaByPid.put(pid, o);
                }

                // 3) 上传手机有而云端没有的图（含完整 usage），并更新已有同名 pid 的云端记录
                JSONArray localArr;
                try {
                    // A string of two or fewer characters after trimming, such as "[]" or "",
                    // counts as empty without parsing; a parse failure stops before any save
                    // request is sent.
                    localArr = (localPatternsJson == null || localPatternsJson.trim().length() <= 2)
                            ? new JSONArray() : new JSONArray(localPatternsJson);
                } catch (Throwable th) {
                    // 本地图纸库 JSON 损坏，直接中止，绝不覆盖云端
                    fail(cb, "本地图纸库数据损坏，同步已中止");
                    return;
                }
                int uploaded = 0, updated = 0;
                for (int i = 0; i < localArr.length(); i++) {
                    JSONObject lp = localArr.optJSONObject(i);
                    if (lp == null) continue;
                    String pid = lp.optString("id", "");
                    if (pid.isEmpty()) continue;

                    // cid 0 sends a save without id, creating a record; a positive cid updates it,
                    // e.g. local id "p1" listed with cloud id 7 sends
                    // "action=save&id=7&pid=p1&...".
                    int cid = cloudIdByPid.containsKey(pid) ? cloudIdByPid.get(pid) : 0;
                    StringBuilder sb = new StringBuilder("action=save");
                    if (cid > 0) sb.append("&id=").append(cid);
                    sb.append("&pid=").append(URLEncoder.encode(pid, "UTF-8"));
                    // Text fields are URL-encoded because they may contain & or =; grid and colors
                    // are plain integers.
                    sb.append("&name=").append(URLEncoder.encode(lp.optString("name", ""), "UTF-8"));
                    sb.append("&grid=").append(lp.optInt("grid", 0));
                    sb.append("&colors=").append(lp.optInt("colors", 0));
                    sb.append("&usage=").append(URLEncoder.encode(
                            lp.optJSONArray("usage") == null ? "[]" : lp.optJSONArray("usage").toString(), "UTF-8"));

                    String sr = post(ctx, sb.toString());
                    JSONObject srj = new JSONObject(sr);
                    // One failed save aborts the whole sync; saves already sent stay on the server
                    // and no sync time is written.
                    if (!srj.optBoolean("ok")) {
                        fail(cb, srj.optString("error", "同步图纸失败"));
                        return;
                    }
                    // Counts are based on the list fetched before the uploads started.
                    if (cid > 0) updated++; else uploaded++;
                }

                // 4) 下载云端有而手机没有的图，合并进本地
                JSONArray merged = new JSONArray();
                // 先放入本地原有（保持顺序）
                for (int i = 0; i < localArr.length(); i++) {
                    JSONObject lo = localArr.optJSONObject(i);
                    if (lo != null) merged.put(lo);
                }
                int downloaded = 0;
                for (int i = 0; i < cloudList.length(); i++) {
                    JSONObject meta = cloudList.optJSONObject(i);
                    if (meta == null) continue;
                    String pid = meta.optString("pid", "");
                    if (pid.isEmpty()) continue;
                    // hasPid is a linear scan, so this loop is local count times cloud count; the
                    // local copy wins since it was just saved to the cloud.
                    if (hasPid(localArr, pid)) continue; // 本地已有同名，跳过（云端已被覆盖为最新）
                    // 拉详情
                    String det = post(ctx, "action=get&id=" + meta.optInt("id"));
                    JSONObject dj = new JSONObject(det);
                    if (!dj.optBoolean("ok")) continue;
                    JSONObject p = dj.optJSONObject("pattern");
                    if (p == null) continue;
                    JSONObject np = new JSONObject();
                    // The cloud pid goes into the local "id" field, so the next sync matches it
                    // and updates rather than uploading a duplicate.
                    np.put("id", pid);
                    np.put("name", p.optString("name", ""));
                    np.put("grid", p.optInt("grid", 0));
                    np.put("colors", p.optInt("colors", 0));
                    np.put("usage", p.optJSONArray("usage") == null ? new JSONArray() : p.optJSONArray("usage"));
                    merged.put(np);
                    downloaded++;
                }

                // 写入同步时间与摘要，合并结果交给回调
                String summary = "同步完成：上传 " + uploaded + " 张，更新 " + updated
                        + " 张，从云端带回 " + downloaded + " 张";
                // Sync time and summary are stored only when every step succeeded.
                Store.setSyncAt(ctx, System.currentTimeMillis());
                Store.setSyncResult(ctx, summary);
                final String mergedStr = merged.toString();
                MAIN.post(() -> cb.onOk(mergedStr, summary));
            } catch (Throwable t) {
                // Catches network errors, non-200 responses and unparseable JSON bodies; when the
                // throwable has no message its toString is shown.
                String m = t.getMessage();
                fail(cb, "同步失败：" + (m != null ? m : t) + "（检查手机能否上网、服务器是否开启 HTTPS）");
            }
        }, "bead-sync").start();
    }

    private static boolean hasPid(JSONArray arr, String pid) {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // Compares against the local "id" field, which holds the pid.
            if (o != null && pid.equals(o.optString("id", ""))) return true;
        }
        return false;
    }

    private static void fail(Result cb, String msg) {
        MAIN.post(() -> cb.onFail(msg));
    }

    /** 发 POST 到云端接口，body 为 form data 拼接。带上 token 与当前空间密钥。 */
    private static String post(Context ctx, String formBody) throws Exception {
        String url = Store.getCloudUrl(ctx).trim();
        if (url.isEmpty()) throw new Exception("云端地址为空");
        String token = Store.getCloudToken(ctx).trim();
        String secret = Store.getSpaceSecret(ctx).trim();
        // The token is always appended; the space parameter only when a secret is stored, so the
        // first register request goes without it.
        String data = formBody + "&token=" + URLEncoder.encode(token, "UTF-8");
        if (!secret.isEmpty()) data += "&space=" + URLEncoder.encode(secret, "UTF-8");

        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            // Connect timeout 8 s, read timeout 20 s.
            c.setConnectTimeout(8000);
            c.setReadTimeout(20000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            byte[] out = data.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count, so Chinese names give
            // the right Content-Length.
            c.setFixedLengthStreamingMode(out.length);
            OutputStream os = c.getOutputStream();
            os.write(out);
            os.close();

            int code = c.getResponseCode();
            // Any non-200 status throws and ends the sync through its outer catch.
            if (code != 200) throw new Exception("服务器返回 HTTP " + code);

            InputStream is = c.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] tmp = new byte[4096];
            int n;
            while ((n = is.read(tmp)) > 0) bos.write(tmp, 0, n);
            is.close();
            // Decoding after all chunks are collected keeps multi-byte UTF-8 characters that span
            // two chunks intact.
            String resp = new String(bos.toByteArray(), StandardCharsets.UTF_8);
            // 若服务器明确要求空间（密钥失效），清掉本地空间密钥与空间码
            if (resp.contains("\"need\":\"space\"")) {
                Store.setSpaceSecret(ctx, "");
                Store.setSpaceCode(ctx, "");
            }
            return resp;
        } finally {
            // Runs even when writing or reading threw; errors from disconnect are ignored so they
            // cannot hide the original exception.
            if (c != null) try { c.disconnect(); } catch (Throwable ignore) {}
        }
    }
}
