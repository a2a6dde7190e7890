/*
 * Binds attachment SyncItems to photo_list_item rows. Each row shows a fixed "FOTO" label, the
 * description, the sync status text and a thumbnail decoded from the item's name used as a file
 * path. Tapping a thumbnail opens ImageViewerActivity with that path and description.
 */
package app.occurrence.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.briverio.aicore.activity.ImageViewerActivity;

import java.util.List;

import app.model.SyncItem;
import br.com.briverio.condomino.R;
import app.util.BitmapUtils;

public class PhotoListAdapter extends ArrayAdapter<SyncItem> {

	public PhotoListAdapter(Context context, List<SyncItem> items) {
		super(context, R.layout.photo_list_item, R.id.photoTypeText,
				items);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the items' database ids.
		SyncItem item = getItem(position);
		return item.getDbId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = super.getView(position, convertView, parent);
		}

		TextView typeTxt = convertView.findViewById(R.id.photoTypeText);

		TextView nameTxt = (TextView) convertView
				.findViewById(R.id.photoNameText);

		TextView statusTxt = (TextView) convertView
				.findViewById(R.id.photoStatusText);

		SyncItem item = getItem(position);

		if (item != null) {
			typeTxt
					.setText("FOTO");
			nameTxt.setText(item.getDescription());
			statusTxt.setText(item.getSyncStatusText());

			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.photoImage);

			// A recycled row drops the photo and listener of the item it showed before.
			if (imageView != null) {
				imageView.setImageDrawable(null);
				imageView.setOnClickListener(null);
			}
			// The thumbnail and its tap handler are set only when the name is non-null and
			// decoding at size 200 returns a bitmap. Otherwise the row keeps the image cleared
			// above and does not respond to taps.
			if (imageView != null && item.getName() != null) {
				Bitmap thumb = BitmapUtils.decodeThumbnailPath(
						item.getName(), 200);
				if (thumb != null) {
					imageView.setImageBitmap(thumb);
					// Captured in final locals because the anonymous listener can only use
					// effectively final variables.
					final String path = item.getName();
					final String desc = item.getDescription();
					imageView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							ImageViewerActivity.start(getContext(), path, desc);
						}
					});
				}
			}

		}
		return convertView;
	}

}
