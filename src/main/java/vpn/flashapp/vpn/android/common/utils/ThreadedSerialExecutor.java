/*
 * Runs submitted tasks one at a time, in submission order, on the shared thread pool in
 * FlashExecutors. Each task is wrapped so that when it ends the next one is started. mActive is
 * non-null while a task is running. Both methods lock this, so the queue and mActive change
 * together.
 */
package vpn.flashapp.vpn.android.common.utils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ThreadedSerialExecutor implements Executor {
    
    public static final Executor CACHED_EXECUTOR = Executors.newCachedThreadPool(); 

    final Queue<Runnable> mTasks = new LinkedList<Runnable>();
    Runnable mActive;

    public synchronized void execute(final Runnable r) {
    	try{
        mTasks.offer(new Runnable() {
            public void run() {
              try {
                r.run();
              } finally {
                // This runs in finally, so the chain moves on even when a task throws.
                scheduleNext();
              }
            }
        });
        // Only an idle executor starts work here. Otherwise the running task's wrapper picks up
        // the new one.
        if (mActive == null) {
            scheduleNext();
        }
    	}catch (Exception e){
    		//忽略调度异常
    	}
    }

    protected synchronized void scheduleNext() {
    	try{
        // When the queue is empty, poll sets mActive to null, which marks the executor as idle for
        // the next execute.
        if ((mActive = mTasks.poll()) != null) {
            FlashExecutors.CACHED_EXECUTOR.execute(mActive);
        }
    	}catch (Exception e){
    		//忽略调度异常
    	}
    }

}
