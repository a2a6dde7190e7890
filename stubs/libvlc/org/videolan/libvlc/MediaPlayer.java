/*
 * Stand-in for LibVLC's MediaPlayer. It plays nothing: it keeps the media and display settings it
 * is given and reports to its listener, on the main thread, the events a player goes through
 * (Opening and Playing on play, Stopped on stop, EncounteredError when there is no media).
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;

import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int Opening = 0x102;
        public static final int Playing = 0x104;
        public static final int Stopped = 0x106;
        public static final int EncounteredError = 0x10a;

        public final int type;

        public Event(int type) {
            this.type = type;
        }
    }

    public enum ScaleType {
        SURFACE_BEST_FIT, SURFACE_FIT_SCREEN, SURFACE_FILL, SURFACE_16_9, SURFACE_4_3, SURFACE_ORIGINAL
    }

    private final LibVLC libVlc;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private Media media;
    private String aspectRatio;
    private ScaleType videoScale = ScaleType.SURFACE_BEST_FIT;
    private float scale;
    private VLCVideoLayout videoLayout;
    private boolean playing;
    private boolean released;

    public MediaPlayer(LibVLC libVlc) {
        this.libVlc = libVlc;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setVideoScale(ScaleType videoScale) {
        this.videoScale = videoScale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * The real player draws into the layout's surfaces; this one only remembers it.
     */
    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean enableSubtitles, boolean useTextureView) {
        this.videoLayout = layout;
    }

    public void detachViews() {
        this.videoLayout = null;
    }

    public void play() {
        if (media == null) {
            report(Event.EncounteredError);
            return;
        }
        playing = true;
        report(Event.Opening);
        report(Event.Playing);
    }

    public void stop() {
        if (playing) {
            playing = false;
            report(Event.Stopped);
        }
    }

    public void release() {
        playing = false;
        released = true;
        listener = null;
    }

    private void report(final int type) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventListener current = listener;
                if (current != null) {
                    current.onEvent(new Event(type));
                }
            }
        });
    }
}
