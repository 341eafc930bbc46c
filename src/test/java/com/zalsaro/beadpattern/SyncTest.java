/*
 * Runs the page's sync through the bridge against the stub cloud server. It checks the library
 * returned to the page, the counts in the toast, the stored space and the failure paths. P1 and P2
 * are small pattern records with ids p1 and p2, and sync returns the quoted argument of the
 * callback script.
 */
package com.zalsaro.beadpattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SyncTest extends AppHarness {

    private static final String P1 = "{\"id\":\"p1\",\"name\":\"猫咪\",\"grid\":40,\"colors\":2,"
            + "\"usage\":[{\"code\":\"C01\",\"color\":\"#FFFFFF\",\"count\":1000},{\"code\":\"C06\",\"color\":\"#111111\",\"count\":600}]}";
    private static final String P2 = "{\"id\":\"p2\",\"name\":\"小花\",\"grid\":20,\"colors\":1,"
            + "\"usage\":[{\"code\":\"C18\",\"color\":\"#C81E1E\",\"count\":400}]}";

    /** Syncs the given library through the bridge and returns what reached DD_SYNC_RECV or DD_SYNC_FAIL. */
    private String sync(String library) throws Exception {
        // Empties the last evaluated script so the waitFor below matches only this sync's
        // callback.
        web.evaluateJavascript("", null); // forget the script of the sync before
        dd("syncSaved", library);
        idle();
        waitFor(() -> lastJs().contains("DD_SYNC_"));
        String js = lastJs();
        // Takes the text between the first (' and ');}, which is the argument passed to
        // DD_SYNC_RECV or DD_SYNC_FAIL.
        return js.substring(js.indexOf("('") + 2, js.indexOf("');}"));
    }

    @Test public void syncRegistersUploadsBringsBackAndUpdates() throws Exception {
        launch();
        // The first sync registers a space, uploads both records and returns both.
        assertEquals(2, new JSONArray(sync("[" + P1 + "," + P2 + "]")).length());
        assertTrue(lastJs().contains("DD_SYNC_RECV"));
        assertEquals("同步完成：上传 2 张，更新 0 张，从云端带回 0 张", ShadowToast.getTextOfLatestToast());
        String code = Store.getSpaceCode(app);
        assertEquals(8, code.length());
        tap("我的");
        assertTrue(panelHead().contains("云端空间：" + Store.prettyCode(code)));

        // An empty local library gets both records back, p1 first, with their usage intact.
        JSONArray back = new JSONArray(sync("[]"));
        assertEquals(2, back.length());
        assertEquals("p1", back.getJSONObject(0).getString("id"));
        assertEquals("小花", back.getJSONObject(1).getString("name"));
        assertEquals(400, back.getJSONObject(1).getJSONArray("usage").getJSONObject(0).getInt("count"));

        // Renaming p1 counts as an update, and p2, missing locally, comes back.
        sync("[" + P1.replace("猫咪", "大猫") + "]");
        assertEquals("同步完成：上传 0 张，更新 1 张，从云端带回 1 张", ShadowToast.getTextOfLatestToast());
        back = new JSONArray(sync("[]"));
        assertEquals(2, back.length());
        assertEquals("大猫", back.getJSONObject(0).getString("name"));
    }

    @Test public void wrongTokenFailsAndStoresNoSyncTime() throws Exception {
        Store.setCloudToken(app, "wrong");
        launch();
        // A token the server rejects fails the sync and leaves the sync time at 0.
        assertEquals("token 不对", sync("[" + P1 + "]"));
        assertTrue(lastJs().contains("DD_SYNC_FAIL"));
        assertEquals("同步失败：token 不对", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Store.getSyncAt(app));
    }

    @Test public void brokenLocalLibraryStopsBeforeAnySave() throws Exception {
        launch();
        // Local JSON that cannot be parsed aborts the sync before any save. The next empty sync
        // brings back 0, so nothing reached the server.
        assertEquals("本地图纸库数据损坏，同步已中止", sync("[{\"id\":\"p1\","));
        sync("[]");
        assertEquals("同步完成：上传 0 张，更新 0 张，从云端带回 0 张", ShadowToast.getTextOfLatestToast());
    }

    @Test public void unknownSpaceClearsTheStoredSpace() throws Exception {
        Store.setSpaceSecret(app, "gone");
        Store.setSpaceCode(app, "AB12CD34");
        launch();
        // The server does not know this space, so the stored secret and code are cleared, and the
        // next sync starts a new space and uploads p1.
        assertEquals("空间不存在，请重新申请", sync("[" + P1 + "]"));
        assertEquals("", Store.getSpaceSecret(app));
        assertEquals("", Store.getSpaceCode(app));
        sync("[" + P1 + "]");
        assertEquals("同步完成：上传 1 张，更新 0 张，从云端带回 0 张", ShadowToast.getTextOfLatestToast());
    }
}
