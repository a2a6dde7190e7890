/*
 * Fetches the camera config text off the main thread, then posts a ConfigApplyTask to the main
 * looper, which parses and applies it.
 */
package app.camera;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;

class CacheLoaderThread extends Thread {
   final CameraViewerActivity activity;
   final CameraListAdapter adapter;

   CacheLoaderThread(CameraViewerActivity activity, CameraListAdapter adapter) {
      this.activity = activity;
      this.adapter = adapter;
   }

   @Override
   public void run() {
      TrafficStats.setThreadStatsTag((int)Thread.currentThread().getId());
      // getConfigSource runs on this background thread, so it may block.
      String content = this.activity.getConfigSource();
      // The parsed config is applied on the main thread.
      (new Handler(Looper.getMainLooper())).post(new ConfigApplyTask(this, content));
   }
}
