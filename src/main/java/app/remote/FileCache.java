/*
 * Keeps local copies of remote files under the app's cache directory, in a subdirectory named by
 * the caller, with each file named from the MD5 of its URL. getCachedFile returns a copy already
 * on disk; when there is none, it starts an AsyncTask that runs downloadFile and returns null, so
 * the caller must ask again later. downloadFile posts the local copy's size and hash, keeps the
 * file on a 304 reply and overwrites it on a 200.
 */
package app.remote;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import app.util.FileUtils;
import app.util.TextHelper;

public class FileCache {
    private final String cacheSubdir;
    private Context context;

    /**
     * Creates a FileCache instance.
     *
     * @param context application context
     */
    public FileCache(Context context) {
        this.cacheSubdir = RemoteServer.getServerUrl(context);
        this.context = context;
    }

    private void downloadInBackground(final String cacheSubdir, final String url) {
        AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
            // Runs off the main thread, and any exception is printed and turned into false.
            protected Boolean doInBackground(String... params) {
                try {
                    return downloadFile(cacheSubdir, url);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        };
        task.execute(url);
    }

    private String buildCachedPath(String remote, String url) throws MalformedURLException {
        String path = TextHelper.md5(url);
        // URL.getFile gives the path plus any query, and the part after the last slash becomes a
        // suffix: for a path of /a/b.png?v=1, the name is the MD5 hex followed by .b.png?v=1.
        String ext = new URL(url).getFile();
        if (ext != null) {
            path += "." + ext.substring(ext.lastIndexOf('/') + 1, ext.length());
        }
        // mkdirs makes the directory before the path is handed out, and its result is ignored, so
        // an existing directory is fine.
        String dir = context.getCacheDir() + File.separator + remote;
        (new File(dir)).mkdirs();
        return dir + File.separator + path;
    }

    private boolean downloadFile(String cacheSubdir, String remoteUrl) throws MalformedURLException {
        String cachedPath = buildCachedPath(cacheSubdir, remoteUrl);

        // With no local copy, size 0 and an empty hash are sent.
        long size = 0;
        String hash = "";
        File target = new File(cachedPath);
        if (target.exists()) {
            size = target.length();
            hash = FileUtils.md5Hex(cachedPath);
        }

        MultipartRequest req = new MultipartRequest(remoteUrl, "UTF-8");
        req.addFormField("fsize", String.valueOf(size));
        req.addFormField("fhash", hash);

        try {
            InputStream in = req.executeForStream();
            // A 304 reply leaves the existing file as it is and counts as success.
            if (req.getStatusCode() == 304) {
                //File is not modified
                return true;
            }
            if (req.getStatusCode() == 200) {
                // A 200 reply body replaces the file through writeStream, whose result is
                // returned; any other status gives false.
                boolean res = FileUtils.writeStream(in, cachedPath);
                return res;
            }
            int status = req.getStatusCode();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public File getCachedFile(String context, String remoteFilepath) {
        try {
            String cachedFilepath = buildCachedPath(context, remoteFilepath);

            File cachedFile = new File(cachedFilepath);
            // A copy on disk is returned without contacting the server.
            if (cachedFile.exists()) {
                return cachedFile;
            }

            // Each call made while the file is missing starts another download task, and this call
            // still returns null.
            downloadInBackground(context, remoteFilepath);

        } catch (MalformedURLException e) {
            // With a malformed URL, nothing is downloaded and null is returned.
            e.printStackTrace();
        }

        return null;
    }
}
