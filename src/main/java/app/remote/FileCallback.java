/*
 * Callback pair reporting, per remote and cached path, readiness or failure.
 */
package app.remote;

public interface FileCallback {
    void onFileReady(String remoteFilepath, String cachedFilepath);

    void onFileError(String remoteFilepath, String cachedFilepath);
}
