/*
 * Checks Diag's log size rules and Store's token and space-code formatting directly on the
 * Robolectric application, without launching the activity. The log tests write run_log.txt in the
 * files directory by hand.
 */
package com.zalsaro.beadpattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final File log = new File(app.getFilesDir(), "run_log.txt");

    @Test public void logDialogShowsTheLast400Lines() throws Exception {
        StringBuilder sb = new StringBuilder();
        // Exactly 400 lines come back unchanged; one extra line drops the oldest and puts a notice
        // line first.
        for (int i = 0; i < 400; i++) sb.append("行 ").append(i).append('\n');
        Files.write(log.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(sb.toString(), Diag.readLog(app));
        Files.write(log.toPath(), ("行 -1\n" + sb).getBytes(StandardCharsets.UTF_8));
        String shown = Diag.readLog(app);
        assertTrue(shown.startsWith("（仅显示最后 400 行）\n行 0\n"));
        assertTrue(shown.endsWith("行 399\n"));
        assertFalse(shown.contains("行 -1"));
    }

    @Test public void logPast200KbStartsOver() throws Exception {
        Diag.bind(app);
        // A 204800-byte file is not yet past the limit, so the first line is appended and pushes
        // it over. The next line finds it over the limit and restarts the file with the marker and
        // that line, two lines in all.
        Files.write(log.toPath(), new byte[200 * 1024]);
        Diag.log("还没满");
        assertTrue(log.length() > 200 * 1024);
        Diag.log("满了");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.startsWith("(日志过长已截断)\n"));
        assertTrue(text.endsWith("  满了\n"));
        assertEquals(2, text.split("\n").length);
    }

    @Test public void cloudTokenFallsBackWhenBlankAndIsTrimmed() {
        // Unset and blank tokens fall back to the default, and other tokens are trimmed.
        assertEquals(Store.DEFAULT_CLOUD_TOKEN, Store.getCloudToken(app));
        Store.setCloudToken(app, "   ");
        assertEquals(Store.DEFAULT_CLOUD_TOKEN, Store.getCloudToken(app));
        Store.setCloudToken(app, "  abc ");
        assertEquals("abc", Store.getCloudToken(app));
    }

    @Test public void spaceCodeIsShownInTwoHalves() {
        // An eight-character code is trimmed, upper-cased and split 4-4. A three-character code is
        // only upper-cased, and null gives empty text.
        assertEquals("AB12-CD34", Store.prettyCode(" ab12cd34"));
        assertEquals("ABC", Store.prettyCode("abc"));
        assertEquals("", Store.prettyCode(null));
    }
}
