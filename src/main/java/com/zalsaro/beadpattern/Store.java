/*
 * Keeps the app's settings and cloud-sync state in one private SharedPreferences file, read and
 * written through static getter/setter pairs that each reopen the file via sp. Absent keys fall
 * back to built-in defaults for the update and cloud URLs and the token, to empty strings for
 * other text, and to 0 for timestamps, so getters never return null for a missing key. Setters use
 * apply, which updates the in-memory values at once and writes to disk in the background.
 */
package com.zalsaro.beadpattern;

import android.content.Context;
import android.content.SharedPreferences;

/** 应用设置与云端同步状态的本地存储。 */
public class Store {
    /**
     * The preference file name; changing it leaves every previously stored value unreachable.
     */
    private static final String PREF = "dd_bead_v2";
    private static final String K_UPDATE_URL = "update_url";
    private static final String K_LAST_CHECK = "last_check_at";
    private static final String K_LAST_RES = "last_check_res";

    // 云端同步相关
    private static final String K_CLOUD_URL = "cloud_url";
    private static final String K_CLOUD_TOKEN = "cloud_token";
    private static final String K_SPACE_CODE = "space_code";
    private static final String K_SPACE_SECRET = "space_secret";
    private static final String K_SYNC_AT = "sync_at";
    private static final String K_SYNC_RES = "sync_res";
    private static final String K_CLOUD_PULL = "cloud_pull";
    // 内置默认云端 token（用户未设置时使用）
    public static final String DEFAULT_CLOUD_URL = "https://cloud.example/pd/api.php";
    public static final String DEFAULT_CLOUD_TOKEN = "YOUR_CLOUD_TOKEN";
    public static final String DEFAULT_UPDATE_URL = "https://cloud.example/pd/app/version.json";

    /**
     * getSharedPreferences returns the same cached instance per name within a process, so calling
     * it on every access is cheap.
     */
    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** 内置默认更新地址（版本清单）。优先用用户设置值，否则用默认。 */
    public static String getUpdateUrl(Context c) {
        // The default applies only when the key was never written; an explicitly stored empty
        // string comes back as is.
        return sp(c).getString(K_UPDATE_URL, DEFAULT_UPDATE_URL);
    }

    public static void setUpdateUrl(Context c, String url) {
        sp(c).edit().putString(K_UPDATE_URL, url).apply();
    }

    public static long getLastCheckAt(Context c) {
        // 0 means no update check has been recorded yet.
        return sp(c).getLong(K_LAST_CHECK, 0L);
    }

    public static void setLastCheckAt(Context c, long t) {
        sp(c).edit().putLong(K_LAST_CHECK, t).apply();
    }

    public static String getLastCheckResult(Context c) {
        return sp(c).getString(K_LAST_RES, "");
    }

    public static void setLastCheckResult(Context c, String s) {
        sp(c).edit().putString(K_LAST_RES, s).apply();
    }

    // ---------- 云端同步 ----------

    /** 内置默认云端地址；若用户在设置里填了自定义才用自定义。 */
    public static String getCloudUrl(Context c) {
        // A stored empty URL is returned unchanged rather than replaced by the default, and
        // Sync.post then throws on it.
        return sp(c).getString(K_CLOUD_URL, DEFAULT_CLOUD_URL);
    }

    public static void setCloudUrl(Context c, String url) {
        sp(c).edit().putString(K_CLOUD_URL, url).apply();
    }

    /** 云端密钥：用户设置里填的若非空则用；否则用内置默认。 */
    public static String getCloudToken(Context c) {
        String v = sp(c).getString(K_CLOUD_TOKEN, "");
        // Unlike the URL getters, a blank or whitespace-only token falls back to the default, and
        // a non-blank one is trimmed, e.g. "  abc " yields "abc".
        return (v == null || v.trim().isEmpty()) ? DEFAULT_CLOUD_TOKEN : v.trim();
    }

    public static void setCloudToken(Context c, String token) {
        sp(c).edit().putString(K_CLOUD_TOKEN, token).apply();
    }

    /** 格式化空间码：8 位时显示为 XXXX-XXXX。 */
    public static String prettyCode(String code) {
        if (code == null) return "";
        code = code.trim().toUpperCase();
        // Example: " ab12cd34" is trimmed and upper-cased to "AB12CD34" and becomes "AB12-CD34"; a
        // code of any other length comes back upper-cased without a dash.
        if (code.length() == 8) return code.substring(0, 4) + "-" + code.substring(4);
        return code;
    }

    /** 空间码（展示给用户）。 */
    public static String getSpaceCode(Context c) {
        // Empty until Sync registers a space; Sync decides whether to register by the secret, not
        // by this code.
        return sp(c).getString(K_SPACE_CODE, "");
    }

    public static void setSpaceCode(Context c, String code) {
        sp(c).edit().putString(K_SPACE_CODE, code).apply();
    }

    /** 空间密钥。 */
    public static String getSpaceSecret(Context c) {
        // Sync treats an empty (after trim) secret as having no space and registers one; Sync.post
        // clears it when the server asks for a space.
        return sp(c).getString(K_SPACE_SECRET, "");
    }

    public static void setSpaceSecret(Context c, String s) {
        sp(c).edit().putString(K_SPACE_SECRET, s).apply();
    }

    public static long getSyncAt(Context c) {
        // 0 means no successful sync has been recorded.
        return sp(c).getLong(K_SYNC_AT, 0L);
    }

    public static void setSyncAt(Context c, long t) {
        sp(c).edit().putLong(K_SYNC_AT, t).apply();
    }

    public static String getSyncResult(Context c) {
        return sp(c).getString(K_SYNC_RES, "");
    }

    public static void setSyncResult(Context c, String s) {
        sp(c).edit().putString(K_SYNC_RES, s).apply();
    }

    /** 云端拉取结果。 */
    public static String getCloudPull(Context c) {
        return sp(c).getString(K_CLOUD_PULL, "");
    }

    public static void setCloudPull(Context c, String s) {
        // null is stored as empty so getCloudPull never returns null.
        sp(c).edit().putString(K_CLOUD_PULL, s == null ? "" : s).apply();
    }
}
