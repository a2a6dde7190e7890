/*
 * Parses fetched config text on the main thread and passes it to applyConfig; text that fails to
 * parse is dropped, leaving the current list in place.
 */
package app.camera;

import java.util.TreeMap;

import app.util.JsonFormatter;

class ConfigApplyTask implements Runnable {
   final String config;
   final CacheLoaderThread thread;

   ConfigApplyTask(CacheLoaderThread thread, String config) {
      this.thread = thread;
      this.config = config;
   }

   @Override
   public void run() {
      TreeMap parsed = new TreeMap();
      if (!JsonFormatter.parseToMap(this.config, parsed)) {
         return;
      }

      this.thread.activity.applyConfig(this.thread.adapter, this.config, parsed);
   }
}
