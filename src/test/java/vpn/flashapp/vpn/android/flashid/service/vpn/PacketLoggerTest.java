package vpn.flashapp.vpn.android.flashid.service.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

public class PacketLoggerTest {

    @Test
    public void writesPcapRecordsToTheCaptureFile() throws Exception {
        File dir = new File("/sdcard");
        File capture = new File(dir, "onavo.cap");
        boolean madeDir = dir.mkdirs();
        boolean madeFile = !capture.exists();
        try {
            long before = capture.length();
            byte[] packet = {0x45, 0, 0, 20, 1, 2, 3, 4};
            PacketLogger.log(packet, false);
            PacketLogger.log(packet, true);

            byte[] all = Files.readAllBytes(capture.toPath());
            if (madeFile) {
                assertArrayEquals(new byte[] {(byte) 0xd4, (byte) 0xc3, (byte) 0xb2, (byte) 0xa1, 2, 0, 4, 0},
                        Arrays.copyOf(all, 8));
                before = 24;
            }
            ByteBuffer records = ByteBuffer.wrap(all, (int) before, all.length - (int) before)
                    .order(ByteOrder.LITTLE_ENDIAN);
            records.position(records.position() + 8);
            assertEquals(22, records.getInt());
            assertEquals(22, records.getInt());
            byte[] good = new byte[22];
            records.get(good);
            assertEquals(0, good[0]);
            assertArrayEquals(packet, Arrays.copyOfRange(good, 14, 22));
            // A bad packet is recorded by its marked header alone.
            records.position(records.position() + 8);
            assertEquals(22, records.getInt());
            assertEquals(22, records.getInt());
            assertEquals(1, records.get());
            assertEquals(14 - 1, records.remaining());
        } finally {
            if (madeFile) {
                capture.delete();
            }
            if (madeDir) {
                dir.delete();
            }
        }
    }
}
