/*
 * Receives the threads and milliseconds left during KeyDevice.sendCommand polling.
 */
package ekey.device;

import java.util.List;

public interface ProgressListener {
    public void onProgress(List threads, int remainingMs);
}
