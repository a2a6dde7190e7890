/*
 * Edits an incident together with its photos. A photo is either captured by the camera into a
 * MediaStore entry or picked from the gallery; it is then copied into an app storage directory,
 * and the copy's path is kept in photoAdapter and shown as a grid thumbnail. Saving copies the
 * form and one attachment per path into the incident and passes it to the subclass's
 * saveOccurrence. The photo paths and the pending capture Uri go into the saved state and are read
 * back in onCreate, so results that arrive after recreation still find them.
 */
package app.occurrence.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import app.model.BaseEntity;
import app.model.CoreDataSource;
import app.model.DataSourceListener;
import app.model.IdLabel;
import app.model.Incident;
import app.model.SyncItem;
import br.com.briverio.condomino.R;
import app.util.BitmapUtils;
import app.util.FileUtils;
import app.util.StorageDirs;
import app.util.ViewUtils;

public abstract class OccurrenceEditActivity extends Activity implements
	DataSourceListener {

	private GridView gridView;

	/**
	 * Holds the absolute paths of the copied photos in the order they were added. It is both the
	 * grid's data and the source of the attachments on save.
	 */
	private ArrayAdapter photoAdapter;

	/**
	 * Content Uri of the MediaStore row created for the current camera capture; the result for
	 * request 1005 reads the file path from it.
	 */
	private Uri tempImageUri;

	private Incident occurrence;

	/** Attachments added by the last save, replaced by the next one. */
	private List<SyncItem> savedPhotos = new ArrayList<SyncItem>();

	private ProgressDialog progressDialog = null;

	protected abstract CoreDataSource getRepository();

	protected abstract boolean saveOccurrence(Incident incident);

	/**
	 * Adds the path of the copy, not of the source, so the grid and the saved attachments refer to
	 * the file in the app directory.
	 */
	private void addPhoto(String path) {

		String dest = savePhoto(path);
		
		photoAdapter.add(dest);

		photoAdapter.notifyDataSetChanged();

	}

	private String savePhoto(String path) {

		File or = new File(path);

		File desDir = StorageDirs.getStorageDir(this.getApplicationContext(),
				"ocorrencias_fotos");

		File des = null;

		try {

			// The copy is named "foto_" plus the current local time to the second plus ".jpg",
			// inside the "ocorrencias_fotos" storage directory.
			DateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss");

			des = new File(desDir.getCanonicalPath() + File.separator + "foto_"
					+ dateFormatter.format(new Date()) + ".jpg");

			FileUtils.copyFile(or, des);

			// The source is removed after copying. If that fails, it is scheduled for deletion at
			// VM exit and the failure is logged.
			if (!or.delete()) {
				or.deleteOnExit();
				Log.i("OcorrenciaEditarAbsAct",
						"Não foi possivel deletar o arquivo: " + or.getCanonicalPath());
			}
			
			// Only reached when the copy succeeded. On an IOException, or still points at the
			// source file, so the source path is returned and added instead.
			or = des;

		} catch (IOException e) {
			e.printStackTrace();
		}
		

		return or.getAbsolutePath();
	}

	/**
	 * On API 23 and later, both storage and camera must be granted at runtime. If either is
	 * missing, a request with code 10 is issued and false is returned, so the capture does not
	 * start in this call; onRequestPermissionsResult starts it once granted. From API 29 on, the
	 * MediaStore insert needs no storage permission.
	 */
	private boolean checkPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean writePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
					|| checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
			boolean cameraPermission = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

			if (writePermission && cameraPermission)
				return true;

			requestPermissions(new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.CAMERA }, 10);
			Toast.makeText(this,
					"Aguardando permissão de acesso à memória do aparelho.",
					Toast.LENGTH_LONG).show();

			return false;

		}

		return true;
	}

	protected void onTakePhotoClick() {

		takePhoto();

	}

	/**
	 * Picks an existing image; onActivityResult reads it under request code 1004.
	 */
	protected void onPickPhotoClick() {
		Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		if (pickIntent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(pickIntent, 1004);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// takePhoto checks the permissions again and asks once more if one is still missing.
		if (requestCode == 10 && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			takePhoto();
		}
	}

	/**
	 * Inserting an empty MediaStore row first gives the camera app a target Uri through
	 * EXTRA_OUTPUT. The full-size image is written there and located again when request 1005
	 * returns.
	 */
	private void takePhoto() {

		if (!checkPermissions())
			return;

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "temp.jpg");

		tempImageUri = getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);

		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(takePictureIntent, 1005);
		}
	}

	/**
	 * Built once and cached, so repeated saves on this screen update the same object. Without an
	 * "ocorrenciaId" extra, a new incident with a random UUID and an end date of now is created;
	 * otherwise the repository looks it up by that UUID.
	 */
	private Incident getOccurrence() {
		if (occurrence == null) {
			String id = this.getIntent().getStringExtra("ocorrenciaId");
			if (id == null) {
				occurrence = new Incident(getRepository(), UUID.randomUUID()
						.toString());
				occurrence.setEndDate(new Date());
			}

			else {
				occurrence = getRepository().findIncidentByUuid(id);
			}
		}
		return occurrence;
	}

	/**
	 * Fills the type spinner from the repository's incident types. onSaveClick later reads the
	 * selected IdLabel, using its label as the type description and its id as the priority.
	 */
	private void populateCategories() {
		Spinner ocoTipos = findViewById(R.id.occurrenceTypeSpinner);
		List<IdLabel> itens = getRepository().loadIncidentTypes();
		ArrayAdapter<IdLabel> adp = new ArrayAdapter<IdLabel>(this,
				R.layout.spinner_item, itens);
		adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ocoTipos.setAdapter(adp);

	}

	/**
	 * Copies the form into the incident, sets status "N" and an occurrence date of now, and
	 * attaches one image/jpeg SyncItem per photo path. The screen closes only if saveOccurrence
	 * reports success. The attachments of a refused save are replaced on the next one, so they
	 * are not doubled.
	 */
	protected void onSaveClick() {

		Incident oc = getOccurrence();

		oc.setContent(ViewUtils.getTextValue(this, R.id.occurrenceContentInput));
		oc.setInvolvedNames(ViewUtils.getTextValue(this, R.id.involvedNamesInput));
		Spinner tipoOcorrencia = findViewById(R.id.occurrenceTypeSpinner);
		IdLabel sel = (IdLabel) tipoOcorrencia.getSelectedItem();
		oc.setTypeDescription(sel.getLabel());
		oc.setPriority(sel.getId());
		oc.setOccurrenceDate(new Date());
		oc.setStatus("N");

		oc.getItems().removeAll(savedPhotos);
		savedPhotos.clear();
		for (int i = 0; i < photoAdapter.getCount(); i++) {
			SyncItem img = new SyncItem(oc.getUuid());
			img.setName((String) photoAdapter.getItem(i));
			img.setCode("image/jpeg");
			img.setDescription("Fotografia");
			img.setCreatedDate(new Date());
			oc.getItems().add(img);
			savedPhotos.add(img);
		}

		if (saveOccurrence(oc)) {
			finish();
		}
	}

	@Override
	public void onItemChanged(BaseEntity item) {

	}

	/**
	 * Both request codes end in addPhoto with a file-system path read from the MediaStore DATA
	 * column. A cancelled or failed result, or any other request code, adds nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != RESULT_OK)
			return;

		String selectedImagePath = null;

		switch (requestCode) {
		// For a picked image, the Uri comes from the returned intent, and the path is read from
		// the first row of a query on that Uri.
		case 1004:

			if (data == null)
				return;

			Uri selectedImageUri = data.getData();

			String[] projection = { MediaStore.Images.Media.DATA };

			Cursor cursor = getContentResolver().query(selectedImageUri,
					projection, null, null, null);

			cursor.moveToFirst();

			int columnIndex = cursor.getColumnIndex(projection[0]);
			selectedImagePath = cursor.getString(columnIndex);
			cursor.close();

			break;

		// For a capture, the path is read from the row behind tempImageUri, the Uri created in
		// takePhoto and restored after recreation, not from the returned intent.
		case 1005:
			projection = new String[] { MediaStore.Images.Media.DATA };

			cursor = managedQuery(tempImageUri, projection, null, null, null);

			columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

			cursor.moveToFirst();

			selectedImagePath = cursor.getString(columnIndex);

			break;

		default:
			return;
		}

		addPhoto(selectedImagePath);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.occurrence_edit);

		gridView = findViewById(R.id.itemList);

		// Adiciona a execução do click de salvar
		findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSaveClick();
			}
		});

		findViewById(R.id.addPhotoButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onPickPhotoClick();
			}
		});

		findViewById(R.id.takePhotoButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onTakePhotoClick();
			}
		});

		// Resource ids of 0 are passed because getView builds each ImageView itself instead of
		// inflating a layout.
		photoAdapter = new ArrayAdapter<String>(this, 0, 0,
				new ArrayList<String>()) {

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {

						ImageView imageView;

						if (convertView == null) {
							// if it's not recycled, initialize some attributes
							imageView = new ImageView(getContext());
							imageView.setLayoutParams(new AbsListView.LayoutParams(
									100, 100));
							imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
							imageView.setPadding(0, 0, 0, 0);
						}

						else {
							imageView = (ImageView) convertView;
						}

						String item = getItem(position);

						// Each thumbnail is decoded from the stored path at 100 by 100, matching
						// the cell size set above.
						Bitmap thumb = BitmapUtils.decodeThumbnailPathScaled(
								item, 100, 100, 0);

						imageView.setImageBitmap(thumb);
						return imageView;
					}
				};

		gridView.setAdapter(photoAdapter);

		populateCategories();

		// The camera opens automatically only on first creation, not when the activity is
		// recreated from saved state, which keeps the photos and the Uri of a capture still running.
		if (savedInstanceState == null) {
			onTakePhotoClick();
		} else {
			photoAdapter.addAll(savedInstanceState.getStringArrayList("photos"));
			tempImageUri = savedInstanceState.getParcelable("tempImageUri");
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The adapter's paths are copied into an ArrayList because putStringArrayList accepts only
		// that type; onCreate reads them back under the same "photos" key.
		ArrayList<String> photos = new ArrayList<String>();
		for (int i = 0; i < photoAdapter.getCount(); i++) {
			photos.add((String) photoAdapter.getItem(i));
		}
		outState.putStringArrayList("photos", photos);
		outState.putParcelable("tempImageUri", tempImageUri);
	}

}
