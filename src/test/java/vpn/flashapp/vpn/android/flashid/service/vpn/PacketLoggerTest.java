/*
 * Checks that PacketLogger.log appends pcap records to the newest .cap file under /sdcard. It logs
 * one 8-byte packet twice, first with false and then with true, picks the most recently modified
 * capture file and reads it as little-endian pcap. Each of the two records must have a timestamp
 * inside the call window, a captured and original length of 22, a first byte of 0 or 1 matching
 * the flag, and the packet at offset 14. Only a file or directory this run created is removed
 * afterwards.
 */
package vpn.flashapp.vpn.android.flashid.service.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PacketLoggerTest {

    @Test
    public void writesPcapRecordsToTheCaptureFile() throws Exception {
        File dir = new File("/sdcard");
        boolean madeDir = dir.mkdirs();
        // The names already present are kept so that the finally block deletes only a capture file
        // this run created.
        Set<String> older = new HashSet<>(Arrays.asList(dir.list()));
        File capture = null;
        try {
            byte[] packet = {0x45, 0, 0, 20, 1, 2, 3, 4};
            long before = System.currentTimeMillis();
            PacketLogger.log(packet, false);
            PacketLogger.log(packet, true);
            long after = System.currentTimeMillis();

            for (File file : dir.listFiles((d, name) -> name.endsWith(".cap"))) {
                if (capture == null || file.lastModified() > capture.lastModified()) {
                    capture = file;
                }
            }
            ByteBuffer records = ByteBuffer.wrap(Files.readAllBytes(capture.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(0xa1b2c3d4, records.getInt());
            // The pcap global header is 24 bytes long, so position 24 is the first record header.
            records.position(24);
            for (int marker = 0; marker < 2; marker++) {
                long seconds = records.getInt();
                int micros = records.getInt();
                assertTrue(micros < 1000000);
                // Milliseconds are rebuilt from the seconds and microseconds, so 5 s and 250999 µs
                // give 5250 ms. Because the division truncates, the value cannot pass the later
                // clock reading.
                long time = seconds * 1000 + micros / 1000;
                assertTrue(time + " not in " + before + ".." + after, time >= before && time <= after);
                assertEquals(22, records.getInt());
                assertEquals(22, records.getInt());
                byte[] record = new byte[22];
                records.get(record);
                assertEquals(marker, record[0]);
                assertArrayEquals(packet, Arrays.copyOfRange(record, 14, 22));
            }
            assertEquals(0, records.remaining());
        } finally {
            if (capture != null && !older.contains(capture.getName())) {
                capture.delete();
            }
            if (madeDir) {
                dir.delete();
            }
        }
    }
}
