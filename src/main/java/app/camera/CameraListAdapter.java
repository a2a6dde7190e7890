/*
 * Backs a horizontal RecyclerView of cameras, each a Map read by key: "title" for the label and an
 * optional "icon" URL. Rows bind by position from the items list. An icon is fetched on a worker
 * thread and shown only if the row still holds the same camera. Clicking a row's icon forwards its
 * map to the listener from setListener, which must be set before any click.
 */
package app.camera;

import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.remote.RemoteServer;
import app.util.TextHelper;
import br.com.briverio.condomino.R;

public class CameraListAdapter extends RecyclerView.Adapter<CameraListAdapter.CameraViewHolder> {
   private CameraSelectListener listener;
   /**
    * Edits here are not announced to the RecyclerView; the caller runs notifyDataSetChanged after
    * changing the list.
    */
   private List<Map> items = new ArrayList();

   @Override
   public int getItemCount() {
      return this.items.size();
   }

   @Override
   public void onBindViewHolder(CameraListAdapter.CameraViewHolder holder, int position) {
      this.bindItem(holder, position);
   }

   /**
    * Duplicates are found with Map.equals, so two entries with the same keys and values give one
    * row, not two.
    */
   public void addItem(Map item) {
      if (!this.items.contains(item)) {
         this.items.add(item);
      }

   }

   public void clearItems() {
      this.items.clear();
   }

   public void bindItem(CameraListAdapter.CameraViewHolder holder, int position) {
      holder.bind(this.items.get(position));
   }

   @Override
   public CameraListAdapter.CameraViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new CameraListAdapter.CameraViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.camera_item, parent, false));
   }

   public void setListener(CameraSelectListener listener) {
      this.listener = listener;
   }

   public class CameraViewHolder extends RecyclerView.ViewHolder {
      /**
       * The camera this row shows now; it is compared by identity when a download ends, so a
       * recycled row doesn't take another camera's icon.
       */
      private Map cameraData = null;
      private final ImageView icon;
      private final TextView title;

      public CameraViewHolder(View itemView) {
         super(itemView);
         this.title = itemView.findViewById(R.id.title);
         this.icon = itemView.findViewById(R.id.icon);
      }

      public void bind(final Map camera) {
         Uri uri;
         this.cameraData = camera;
         this.title.setText((String)camera.get("title"));
         if (camera.get("icon") != null) {
            uri = Uri.parse((String)camera.get("icon"));
         } else {
            uri = null;
         }

         if (uri != null) {
            // ImageView can't load an http URI: the icon is downloaded into the cache directory,
            // one file per URL, and shown from there if this row still holds the same camera.
            final String url = uri.toString();
            final String path = this.icon.getContext().getCacheDir() + File.separator + TextHelper.md5(url);
            (new Thread() {
               @Override
               public void run() {
                  // Locking on the adapter class lets only one icon download run at a time across
                  // all rows.
                  synchronized (CameraListAdapter.class) {
                     // A result of zero or less leaves the icon as it was.
                     if (RemoteServer.downloadFile(url, path, null) <= 0) return;
                  }
                  CameraViewHolder.this.icon.post(new Runnable() {
                     @Override
                     public void run() {
                        if (CameraViewHolder.this.cameraData == camera) CameraViewHolder.this.icon.setImageBitmap(BitmapFactory.decodeFile(path));
                     }
                  });
               }
            }).start();
         } else {
            // Rows without an icon get the bundled default image.
            this.icon.setImageResource(R.drawable.default_icon);
         }

         // Only the icon reacts to clicks, not the whole row.
         this.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               CameraListAdapter.this.listener.onCameraSelected(camera);
            }
         });
      }
   }
}
