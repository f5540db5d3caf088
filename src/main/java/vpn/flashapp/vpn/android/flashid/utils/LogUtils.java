/*
 * Logs in two ways. The static err, debug and info methods all go to Log.e, and only while the
 * static debug flag is set. An instance instead appends timestamped lines to VpnLog.txt under
 * external storage. There, logContent starts a thread per message that waits 100 ms and enqueues
 * the line, while a writer thread started by start drains the shared queue into the file every 100
 * ms until stop. Lines logged before start wait in the queue and are written once the writer runs.
 */
package vpn.flashapp.vpn.android.flashid.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LogUtils {

    /**
     * Public and static, so any caller can switch the static logging on or off for the whole
     * process.
     */
    public static boolean debug = false;

    private SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss:SSS");
    /**
     * Shared by the LogRecord producers and the LogFile writer; as a concurrent queue it needs no
     * further locking.
     */
    private ConcurrentLinkedQueue<String> logQueue = new ConcurrentLinkedQueue<String>();
    private FileOutputStream out = null;
    private Thread writeFileThread = null;
    private LogFile logFile = null;

    public static void err(String tag, String msg) {
        if (LogUtils.debug) {
            Log.e(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (LogUtils.debug) {
            Log.e(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (LogUtils.debug) {
            Log.e(tag, msg);
        }
    }

    public void start() {
        try {
            // The stream opens in append mode and is kept until stop, so repeated start calls
            // reuse one file. If the directory is missing, opening fails, the exception is only
            // printed and no writer starts.
            if (out == null) {
                String path = Environment.getExternalStorageDirectory()
                        .getAbsolutePath();
                String fileName = path
                        + "/.ValviZo/Vpn/VpnLog" + ".txt";
                File file = new File(fileName);
                out = new FileOutputStream(file, true);
            }
            if (writeFileThread == null) {
                logFile = new LogFile(out, logQueue);
                writeFileThread = new Thread(logFile);
                writeFileThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        try {
            // The writer ends, then what is still queued is written before the file is closed, so
            // that start can open it again.
            if (writeFileThread != null) {
                // isRun is volatile, so the writer sees this and leaves its loop within one 100 ms
                // sleep. join waits for that before the rest is drained on this thread.
                logFile.isRun = false;
                writeFileThread.join();
                logFile.stop();
                writeFileThread = null;
            }
            if (out != null) {
                out.close();
                out = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void logContent(String content) {
        // Each call gets its own thread, so messages sent close together may reach the queue in a
        // different order from the calls. The timestamp is taken when the line is enqueued, not
        // here.
        new Thread(new LogRecord(logQueue, content)).start();
    }

    class LogFile implements Runnable {
        // 输出流
        private FileOutputStream out;
        private ConcurrentLinkedQueue<String> queue;
        private volatile boolean isRun = true;

        public LogFile(FileOutputStream out,
                       ConcurrentLinkedQueue<String> queue) {
            this.out = out;
            this.queue = queue;
        }

        @Override
        public void run() {
            // Writes every queued entry on each 100 ms pass.
            while (isRun) {
                while (!queue.isEmpty()) {
                    try {
                        // poll has already removed the entry, so an entry whose write throws is
                        // dropped.
                        out.write(queue.poll().getBytes());
                    } catch (IOException e) {

                        e.printStackTrace();
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }

        public void stop() {
            // Writes every remaining entry.
            this.isRun = false;

            while (!queue.isEmpty() && out != null) {
                try {
                    out.write(queue.poll().getBytes());
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    class LogRecord implements Runnable {
        private ConcurrentLinkedQueue<String> queue;
        private String contents;

        public LogRecord() {

        }

        public LogRecord(ConcurrentLinkedQueue<String> queue, String contents) {
            this.queue = queue;
            this.contents = contents;
        }



        @Override
        public void run() {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {

                e.printStackTrace();
            }
            // Each entry ends with "\n\r".
            // The format is shared by all records, so it is used by one at a time.
            synchronized (format) {
                queue.add(format.format(new Date()) + "------" + contents + "\n\r");
            }
        }
    }
}
