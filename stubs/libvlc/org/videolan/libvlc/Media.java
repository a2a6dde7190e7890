/*
 * Stand-in for LibVLC's Media: remembers where the stream comes from (a stream address or an
 * asset file) and its options. Nothing is opened or decoded.
 */
package org.videolan.libvlc;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    private final LibVLC libVlc;
    private final Uri uri;
    private final AssetFileDescriptor assetFileDescriptor;
    private final List<String> options = new ArrayList<String>();
    private boolean released;

    public Media(LibVLC libVlc, Uri uri) {
        this.libVlc = libVlc;
        this.uri = uri;
        this.assetFileDescriptor = null;
    }

    public Media(LibVLC libVlc, AssetFileDescriptor assetFileDescriptor) {
        this.libVlc = libVlc;
        this.uri = null;
        this.assetFileDescriptor = assetFileDescriptor;
    }

    public void addOption(String option) {
        options.add(option);
    }

    public void release() {
        released = true;
    }
}
