/*
 * Holds file helpers: limiting permissions to the owner and cutting a name's extension.
 */
package vpn.flashapp.vpn.android.flashid.utils;

import java.io.File;

/**
 * JAVA File Utilities
 */
public class FileUtils {

    public static final String FILE_PREFIX = "file://";

    public static void makePrivate(File file) {

        boolean read = file.canRead();
        boolean write = file.canWrite();
        boolean execute = file.canExecute();

        // Each permission is first removed for everyone, then granted back to the owner only if
        // the owner had it before.
        file.setReadable(false, false);
        file.setReadable(read, true);

        file.setWritable(false, false);
        file.setWritable(write, true);

        file.setExecutable(false, false);
        file.setExecutable(execute, true);

    }

    public static String removeExtension(String fileName) {
        int index = fileName.lastIndexOf('.');

        // Cuts at the last dot: "a.b.txt" gives "a.b" and ".cfg" gives an empty string.
        return index >= 0 ? fileName.substring(0, index) : fileName;

    }

}
