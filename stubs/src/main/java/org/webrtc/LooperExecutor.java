/*
 * org.webrtc.LooperExecutor: named by the SDK but in no served engine build, so written here with
 * real behaviour. Tasks run one at a time, in the order given, on the executor's own looper thread.
 */
package org.webrtc;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.concurrent.Executor;

public class LooperExecutor implements Executor {
  private static final String TAG = "LooperExecutor";

  private HandlerThread thread;
  private Handler handler;

  /**
   * Starts the looper thread; a second call while it runs does nothing.
   */
  public synchronized void requestStart() {
    if (thread != null) {
      Log.w(TAG, "Looper thread already started.");
      return;
    }
    thread = new HandlerThread(TAG);
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  /**
   * Stops the looper thread once the tasks already queued have run.
   */
  public synchronized void requestStop() {
    if (thread == null) {
      Log.w(TAG, "Looper thread already stopped.");
      return;
    }
    thread.quitSafely();
    thread = null;
    handler = null;
  }

  /**
   * Queues the task; one queued from inside another task runs after that task.
   */
  @Override
  public synchronized void execute(Runnable runnable) {
    if (handler == null) {
      Log.w(TAG, "Running looper executor without calling requestStart()");
      return;
    }
    handler.post(runnable);
  }
}
