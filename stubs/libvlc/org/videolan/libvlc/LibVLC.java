/*
 * Stand-in for LibVLC (org.videolan.libvlc), the native video renderer, which cannot run on this
 * JVM. It keeps the options it was created with and renders nothing; only the members the app's
 * camera viewer calls are here.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    private final Context context;
    private final List<String> options;
    private boolean released;

    public LibVLC(Context context, List<String> options) {
        this.context = context;
        this.options = options == null ? new ArrayList<String>() : new ArrayList<String>(options);
    }

    public void release() {
        released = true;
    }
}
