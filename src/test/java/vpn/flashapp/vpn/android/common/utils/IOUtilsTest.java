/*
 * Tests stream and file helpers: gzip output read back by the JDK, UTF-8 text round trips, a disk
 * usage listing, free-space figures from StatFs, extension stripping and owner-only permissions.
 */
package vpn.flashapp.vpn.android.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import vpn.flashapp.vpn.android.flashid.utils.FileUtils;

/** Streams and files: IOUtils, DiskUtils and FileUtils. */
@RunWith(RobolectricTestRunner.class)
public class IOUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void gzipIsReadBackByGzipInputStream() throws Exception {
        // Mixes multibyte characters with repeated ASCII so both the encoding and the compression
        // are exercised.
        byte[] data = "流量节省 compressed text, compressed text".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        IOUtils.pump(new GZIPInputStream(new ByteArrayInputStream(IOUtils.gzip(data))), back);
        assertEquals(new String(data, StandardCharsets.UTF_8), back.toString(StandardCharsets.UTF_8));
    }

    @Test
    public void writesAndReadsTextAsUtf8() throws Exception {
        File file = folder.newFile("a.txt");
        IOUtils.writeAndClose(new FileOutputStream(file), "飞速 VPN");
        assertEquals("飞速 VPN", IOUtils.readFile(file.getPath()));
        // An unknown charset name gives null instead of throwing.
        assertNull(IOUtils.readAndClose(new ByteArrayInputStream(new byte[1]), "no-such-charset"));
    }

    @Test
    public void diskUsagesListFilesToDepthFour() throws Exception {
        File deep = new File(folder.getRoot(), "1/2/3/4");
        assertTrue(deep.mkdirs());
        Files.write(new File(folder.getRoot(), "1/top.bin").toPath(), new byte[3]);
        Files.write(new File(deep, "too-deep.bin").toPath(), new byte[5]);
        // Lists only files, one "path,size" line each. The file inside 1/2/3/4 is beyond the walk,
        // so only top.bin appears.
        assertEquals(new File(folder.getRoot(), "1/top.bin").getPath() + ",3\n",
                DiskUtils.getDiskUsages(folder.getRoot()));

        // Registers 100 blocks in total, 20 free and 10 available. The expected result uses the
        // available count, not the free one.
        ShadowStatFs.registerStats(folder.getRoot(), 100, 20, 10);
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, DiskUtils.getAvailableBytesOnDisk(folder.getRoot()));
    }

    @Test
    public void fileHelpers() throws Exception {
        // Only the last extension is removed, and a name without a dot is unchanged.
        assertEquals("a.tar", FileUtils.removeExtension("a.tar.gz"));
        assertEquals("README", FileUtils.removeExtension("README"));

        File file = folder.newFile("private.txt");
        // Starts from all nine permission bits so that makePrivate must actually remove some.
        Files.setPosixFilePermissions(file.toPath(), Set.of(PosixFilePermission.values()));
        FileUtils.makePrivate(file);
        Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(file.toPath());
        // The owner keeps read and write, while group and others lose theirs.
        assertTrue(permissions.contains(PosixFilePermission.OWNER_READ));
        assertTrue(permissions.contains(PosixFilePermission.OWNER_WRITE));
        assertFalse(permissions.contains(PosixFilePermission.GROUP_READ));
        assertFalse(permissions.contains(PosixFilePermission.OTHERS_WRITE));
    }
}
