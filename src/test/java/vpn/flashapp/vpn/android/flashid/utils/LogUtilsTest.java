/*
 * Checks that VpnApplication.logFileUtils writes entries to .ValviZo/Vpn/VpnLog.txt on external
 * storage. Each entry is a time of the form 00:00:00:000, six dashes, the text and \n\r. The test
 * polls until both first lines appear, then queues twenty more and stops the logger, expecting all
 * twenty in the file. A line logged after stop() must not reach it.
 */
package vpn.flashapp.vpn.android.flashid.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import vpn.flashapp.app.VpnApplication;

@RunWith(RobolectricTestRunner.class)
public class LogUtilsTest {

    @Test
    public void loggedLinesReachTheVpnLogFile() throws Exception {
        VpnApplication.logFileUtils.logContent("first line");
        VpnApplication.logFileUtils.logContent("second line");
        File log = new File(Environment.getExternalStorageDirectory(), ".ValviZo/Vpn/VpnLog.txt");
        String text = "";
        // Polls up to 50 times at 100 ms, about five seconds in all, and stops once both lines are
        // in the file.
        for (int i = 0; i < 50 && !(text.contains("first line\n\r") && text.contains("second line\n\r")); i++) {
            Thread.sleep(100);
            text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        }
        // (?s) lets the pattern span the line breaks; it allows exactly two entries and nothing
        // else, so the file must start empty.
        assertTrue(text, text.matches("(?s)(\\d\\d:\\d\\d:\\d\\d:\\d{3}------(first|second) line\n\r){2}"));

        // Entries still queued when the log stops are written out.
        for (int i = 0; i < 20; i++) {
            VpnApplication.logFileUtils.logContent("pending " + i);
        }
        Thread.sleep(300);
        VpnApplication.logFileUtils.stop();
        text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        for (int i = 0; i < 20; i++) {
            assertTrue(text, text.contains("------pending " + i + "\n\r"));
        }
        VpnApplication.logFileUtils.logContent("after stop");
        // The wait gives any writer still running time to append, so the check below shows the
        // entry was not written.
        Thread.sleep(400);
        assertFalse(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("after stop"));
    }
}
