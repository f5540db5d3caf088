/*
 * Reports free space on a volume, and lists file sizes in a tree down to a fixed depth as
 * "path,length" lines.
 */
package vpn.flashapp.vpn.android.common.utils;

import android.os.StatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DiskUtils {

  public static long getAvailableBytesOnDisk(File path) {
    final StatFs statFs = new StatFs(path.getAbsolutePath());
    // Both factors are cast to long before multiplying, so 1,000,000 blocks × 4096 bytes =
    // 4,096,000,000 does not overflow int.
    return (long)statFs.getAvailableBlocks() * (long)statFs.getBlockSize();
  }
  
  public static String getDiskUsages(File root) {
    StringBuilder usageBuilder = new StringBuilder();
    List<File> filesRecursive = getFilesRecursive(root, 4);
    for (File f : filesRecursive) {
      // Directories are collected too but skipped here, so only regular files produce lines.
      if (f.isFile()) {
        usageBuilder.append(f.getPath()).append(",").append(f.length()).append("\n");
      }
    }
    return usageBuilder.toString();
  }
  
  public static List<File> getFilesRecursive(File root, int maxdepth) {
    List<File> result = new ArrayList<File>();
    getFilesRecursive(root, maxdepth, result);
    return result;
  }
  
  private static void getFilesRecursive(File current, int maxdepth, List<File> result) {
    // The root is added at maxdepth, and each level down uses one less. With 4 the root and four
    // levels below it are included, and depth -1 stops.
    if (maxdepth < 0) {
      return;
    }
    
    result.add(current);
    
    File[] children = current.listFiles();
    // listFiles returns null for plain files and for unreadable directories, which ends recursion
    // there.
    if (children != null) {
      for (File f : children) {
        getFilesRecursive(f, maxdepth - 1, result);
      }
    }
  }
}
