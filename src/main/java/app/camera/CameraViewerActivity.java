/*
 * Plays a live camera stream with LibVLC and lists cameras from a JSON config. onCreate builds the
 * list before the player: a cached config is applied synchronously, then a fresh one is fetched in
 * the background. This order means any cached vlc_args are already set when the player is built.
 * Configs are keyed by "version", refill the adapter and are written back to the cache file.
 * Selecting a camera restarts the player on its "rtsp" URL; before any selection a bundled loading
 * clip plays.
 */
package app.camera;

import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

import app.util.FileUtils;
import app.util.JsonFormatter;
import br.com.briverio.condomino.R;

public abstract class CameraViewerActivity extends AppCompatActivity implements CameraSelectListener, MediaPlayer.EventListener {
   /**
    * Raw text of the last applied config; while it is non-null the cache file is not read again.
    */
   private String cachedContent;
   /**
    * The selected camera's map; null until the first selection, which makes startPlayback show the
    * loading clip.
    */
   private Map config;
   private LibVLC libVlc = null;
   private MediaPlayer mediaPlayer = null;
   private TextView titleText;
   /**
    * Set from a config's "vlc_args" but read only when the player is built in onCreate, so args
    * from the later fresh config take effect at the next onCreate.
    */
   private List vlcArgs = new ArrayList();
   private String version;
   private VLCVideoLayout videoLayout = null;

   private void loadCachedConfig(CameraListAdapter adapter) {
      if (this.cachedContent == null) {
         File cacheFile = this.getCacheFile();
         if (cacheFile.exists()) {
            try {
               byte[] bytes = FileUtils.readBytes(cacheFile);
               if (bytes != null && bytes.length > 0) {
                  TreeMap parsed = new TreeMap();
                  String content = new String(bytes);
                  // A cache that fails to parse is skipped; the fresh config below replaces it.
                  if (JsonFormatter.parseToMap(content, parsed)) {
                     this.applyConfig(adapter, content, parsed);
                  }
               }
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

      // The fresh fetch starts whether or not a cached config was applied.
      this.startCacheLoad(adapter);
   }

   private void setupPlayer() {
      ArrayList args = new ArrayList();
      // An empty or absent list falls back to the default options below.
      if (this.vlcArgs != null && this.vlcArgs.size() > 0) {
         args.addAll(this.vlcArgs);
      } else {
         args.add("-vvv");
         args.add("--vout=android-display");
         args.add("--network-caching=10");
         args.add("--drop-late-frames");
         args.add("--skip-frames");
         args.add("--live-caching=10");
      }

      this.libVlc = new LibVLC(this, args);
      this.mediaPlayer = new MediaPlayer(this.libVlc);
      this.mediaPlayer.setEventListener(this);
      this.videoLayout = this.findViewById(R.id.videoLayout);
   }

   final synchronized void applyConfig(CameraListAdapter adapter, final String content, Map parsed) {
      // A config with the version already applied is ignored.
      if (this.version == null || !this.version.equals(parsed.get("version"))) {
         // Example: with "3" applied, a parsed "3" is skipped and "4" replaces the list; a config
         // without "version" is always applied and leaves version null.
         this.version = (String)parsed.get("version");
         // Without "vlc_args" the earlier list is kept.
         if (parsed.containsKey("vlc_args")) {
            this.vlcArgs = (List)parsed.get("vlc_args");
         }

         this.cachedContent = content;
         adapter.clearItems();
         // The "itens" entry must be a list of maps, each becoming one row.
         Iterator iterator = ((List)parsed.get("itens")).iterator();

         while(iterator.hasNext()) {
            adapter.addItem((Map)iterator.next());
         }

         adapter.notifyDataSetChanged();
         // Persist the raw config off the main thread.
         (new Thread() {
            @Override
            public void run() {
               TrafficStats.setThreadStatsTag((int)Thread.currentThread().getId());
               File cacheFile = CameraViewerActivity.this.getCacheFile();
               FileUtils.writeBytes(content.getBytes(), cacheFile.getAbsolutePath());
            }
         }).start();
      }
   }

   private void startPlayback() {
      // With no camera selected, the bundled loading clip plays at best-fit scale.
      if (this.config == null) {
         try {
            Media media = new Media(this.libVlc, this.getAssets().openFd("videos/loading.avi"));
            this.mediaPlayer.setMedia(media);
            this.mediaPlayer.setAspectRatio(null);
            this.mediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);
            media.release();
            this.mediaPlayer.attachViews(this.videoLayout, null, false, false);
            this.mediaPlayer.play();
         } catch (IOException e) {
            e.printStackTrace();
         }
      } else {
         Media media = new Media(this.libVlc, Uri.parse((String)this.config.get("rtsp")));
         // Audio stays on only when "audio" is exactly "YES"; any other value mutes the stream.
         if (this.config.containsKey("audio") && "YES".equals(this.config.get("audio"))) {
            Log.i("CameraViewerAct", "Audio ativo.");
         } else {
            media.addOption(":no-audio");
         }

         media.addOption(":network-caching=0");
         this.mediaPlayer.setMedia(media);
         String videoScale = (String)this.config.get("video_scale");
         if (videoScale == null) {
            this.mediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);
         } else {
            // "video_scale" must match a ScaleType constant name exactly, since Enum.valueOf
            // throws for any other string.
            MediaPlayer.ScaleType scaleType = MediaPlayer.ScaleType.valueOf(videoScale);
            this.mediaPlayer.setVideoScale(scaleType);
         }

         if (this.config.containsKey("aspect_ratio")) {
            String aspectRatio = (String)this.config.get("aspect_ratio");
            this.mediaPlayer.setAspectRatio(aspectRatio);
         }

         if (this.config.containsKey("scale")) {
            // "scale" is accepted as any Number and applied as a float.
            Number scale = (Number)this.config.get("scale");
            this.mediaPlayer.setScale(scale.floatValue());
         }

         media.release();
         this.mediaPlayer.attachViews(this.videoLayout, null, false, false);
         this.mediaPlayer.play();
      }

   }

   /**
    * onCameraSelected calls this before startPlayback, so the views are detached before being
    * attached again.
    */
   private void stopPlayback() {
      this.mediaPlayer.stop();
      this.mediaPlayer.detachViews();
   }

   private void setupListView() {
      this.titleText = this.findViewById(R.id.title);
      this.titleText.setText("Selecione uma câmera para visualizar");
      RecyclerView cameraList = this.findViewById(R.id.cameraList);
      CameraListAdapter adapter = new CameraListAdapter();
      LinearLayoutManager layoutManager = new LinearLayoutManager(this);
      layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
      cameraList.setLayoutManager(layoutManager);
      adapter.setListener(this);
      cameraList.setAdapter(adapter);
      this.loadCachedConfig(adapter);
   }

   @Override
   public void onCameraSelected(Map camera) {
      // The camera map itself becomes the playback config, so its "rtsp", "audio", "video_scale",
      // "aspect_ratio" and "scale" keys drive startPlayback.
      this.config = camera;
      this.titleText.setText((String)camera.get("title"));
      this.stopPlayback();
      this.startPlayback();
   }

   /**
    * The stream state is only logged; the video layout shows the picture itself.
    */
   @Override
   public void onEvent(MediaPlayer.Event event) {
      Log.d("CameraViewerAct", "Evento do player: " + event.type);
   }

   protected File getCacheFile() {
      // One fixed file name in the cache directory is both the read and the write target.
      String path = this.getCacheDir().getAbsolutePath() + File.separator + "cameraviewer_v1.cached";
      return new File(path);
   }

   /**
    * Subclasses supply the config text; it is called on CacheLoaderThread, off the main thread.
    */
   protected abstract String getConfigSource();

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.camera_viewer);
      this.setupListView();
      this.setupPlayer();
      this.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            CameraViewerActivity.this.finish();
         }
      });
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // The player is released before the LibVLC instance it was built from.
      this.mediaPlayer.release();
      this.libVlc.release();
   }

   @Override
   protected void onStart() {
      super.onStart();
      // Playback runs only between onStart and onStop; coming back restarts the selected camera or
      // the loading clip.
      this.startPlayback();
   }

   @Override
   protected void onStop() {
      super.onStop();
      this.stopPlayback();
   }

   protected void startCacheLoad(CameraListAdapter adapter) {
      (new CacheLoaderThread(this, adapter)).start();
   }
}
