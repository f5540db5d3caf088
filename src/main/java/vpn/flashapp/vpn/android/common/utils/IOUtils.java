/*
 * Stream helpers for copying, gzip compression and text reading and writing. The readAndClose and
 * writeAndClose variants default to UTF-8 and always close the stream. toString neither closes the
 * stream nor throws: it returns null on a bad encoding or an I/O error. close ignores IOException
 * so it can be used in finally blocks.
 */
package vpn.flashapp.vpn.android.common.utils;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

public class IOUtils {

  /**
   * the default buffer size ({@value}).
   */
  private static int DEFAULT_BUFFER_SIZE = 1024 * 4;

  public static void close(Closeable c) {
      if (c != null) {
          try {
              c.close();
          } catch (IOException ex) {}
      }
  }

  /**
   * Copies in 4096-char chunks until read returns -1 and returns the total number of chars, e.g.
   * 10,000 chars take three reads of 4096, 4096 and 1808. Neither stream is closed.
   */
  public static long copyLarge(Reader input, Writer output) throws IOException {
      char[] buffer = new char[DEFAULT_BUFFER_SIZE];
      long count = 0;
      int n = 0;
      while (-1 != (n = input.read(buffer))) {
          output.write(buffer, 0, n);
          count += n;
      }
      return count;
  }
  
  public static byte[] gzip(final byte[] uncompressedData) throws IOException {
    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
    final GZIPOutputStream gzipOutputStream = new GZIPOutputStream(bos);
    try {
        ByteStreams.copy(ByteStreams.newInputStreamSupplier(uncompressedData), gzipOutputStream);
        // finish writes the gzip trailer into bos. Without it, toByteArray would return truncated
        // data.
        gzipOutputStream.finish();
        return bos.toByteArray();
    } finally {
        gzipOutputStream.close();
    }
  }
  
  public static void pump(InputStream src, OutputStream dest) throws IOException {
    byte[] b = new byte[DEFAULT_BUFFER_SIZE];
    int n = 0;
    // The loop ends on -1 at end of stream, and also on a read of 0 bytes. Neither stream is
    // closed or flushed.
    while ((n = src.read(b)) > 0) {
        dest.write(b, 0, n);
    }
  }
  
  public static String readAndClose(InputStream is) {
    return readAndClose(is, "UTF-8");
  }
  
  public static String readAndClose(InputStream is, String encoding) {
    try {
      // A decoding or read error gives null, and the stream is closed either way.
      return toString(is, encoding);
    } finally {
      close(is);
    }
  }
  
  /**
   * Read the given file, close the stream and encode as UTF-8.
   * @param filepath path to file
   * @return file contents
   * @throws FileNotFoundException if file is not found
   */
  public static String readFile(String filepath) throws FileNotFoundException {
    // A missing file throws before any reading. After that, failures give null rather than an
    // exception.
    return readAndClose(new FileInputStream(filepath));
  }
  
  public static String toString(InputStream is, String encoding) {
    try {
        InputStreamReader isr = new InputStreamReader(is, encoding);
        StringWriter sw = new StringWriter();
        copyLarge(isr, sw);
        return sw.toString();
    } catch (UnsupportedEncodingException ex) {
        return null;
    } catch (IOException ex) {
        return null;
    }
  }
  
  public static void writeAndClose(OutputStream os, String content) throws IOException {
    writeAndClose(os, content, "UTF-8");
  }
  
  public static void writeAndClose(OutputStream os, String content, String encoding) throws IOException {
    // If creating the writer fails, the raw stream is still closed. Otherwise the writer is flushed,
    // so a failed write throws, and closing it closes os.
    Closeable writer = os;
    try {
      OutputStreamWriter osw = new OutputStreamWriter(os, encoding);
      writer = osw;
      osw.write(content);
      osw.flush();
    } finally {
      close(writer);
    }
  }
}
