package vpn.flashapp.vpn.android.common.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FlashExecutors {
  
  /**
   * A simple general-purpose cached thread pool. You can
   * use this to execute asynchronous tasks that are relatively
   * short-lived.
   */
  public static final Executor CACHED_EXECUTOR = Executors.newCachedThreadPool();
  
}
