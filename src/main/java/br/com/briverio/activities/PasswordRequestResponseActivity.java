/*
 * Shows a stored access request so the resident can approve or reject it, and closes once the
 * server accepts the answer. The request is looked up from the "password_request_id" extra through
 * the shared data source and kept in a field. When the store lacks it, onCreate asks the server
 * for it, and onItemChanged draws it when it arrives. The guest photo lives in a local file tied
 * to the request and is downloaded in the background when it is missing or when the picture is
 * tapped. Approve and reject show a blocking dialog, and the FileCallback methods dismiss it and
 * then either finish or show a toast.
 */
package br.com.briverio.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.briverio.aicore.activity.ImageViewerActivity;
import br.com.briverio.condomino.R;

import java.io.File;

import app.remote.FileCallback;

import ekey.api.RemoteServices;

import app.model.AccessDataSource;
import app.model.AccessRequest;
import app.model.BaseEntity;
import app.model.DataSourceHolder;
import app.model.DataSourceListener;

import app.util.ConnectionChecker;

public class PasswordRequestResponseActivity extends Activity implements FileCallback, DataSourceListener {
    /**
     * Filled by getRequest and replaced by onItemChanged; it stays null until the store or a
     * change event supplies the request.
     */
    private AccessRequest request;
    private ProgressBar loadingBar;
    private ImageView personPicture;
    /**
     * Created anew by each showProgress call and null before the first send, so both callbacks
     * check it before dismissing.
     */
    private ProgressDialog progressDialog;

    /**
     * Does nothing while the request is still unknown. On a connected device it first tries a
     * compressed download that only starts when no local photo exists, then draws whatever file is
     * present.
     */
    private void showRequest() {
        AccessRequest request = getRequest();
        if (request != null) {
            setViewText(R.id.guest_name_edt, request.getGuestName());
            setViewText(R.id.guest_phone_edt, request.getGuestPhone());
            setViewText(R.id.guest_document_edt, request.getGuestDocument());
            setViewText(R.id.guest_vehicle_plate_edt, request.getGuestPlate());
            setViewText(R.id.guest_visit_reason_edt, request.getInviteReason());
            setViewText(R.id.guest_observations_edt, request.getNotes());
            if (ConnectionChecker.isConnected(this)) {
                refreshPhoto(true, false);
            }
            showPhoto();
            // Any status other than "AGUARDANDO" means the request was already answered, so
            // approve and reject are hidden and the ignore button becomes a close button.
            if (!"AGUARDANDO".equals(request.getSyncStatus())) {
                Button btn = findViewById(R.id.allow_btn);
                btn.setVisibility(View.GONE);
                btn = findViewById(R.id.reject_btn);
                btn.setVisibility(View.GONE);
                btn = findViewById(R.id.ignore_btn);
                btn.setText(R.string.close);
            }
        }
    }

    private AccessDataSource getAppStore() {
        return DataSourceHolder.getInstance(this);
    }

    /**
     * The same path is used for downloading, displaying and the full-screen viewer. It needs a
     * resolved request, and the argument 1 is passed as it stands.
     */
    private String getPhotoPath() {
        return getRequest().getPicturePath(this, 1);
    }

    /**
     * A null result is not remembered as absent, so each call asks the store again until the
     * request turns up.
     */
    private AccessRequest getRequest() {
        if (request == null) {
            String requestCod = getIntent().getStringExtra("password_request_id");
            request = getAppStore().findAccessRequestByUuid(requestCod);
        }
        return request;
    }

    /**
     * Never touches the store, so approve and reject can work from the id alone even before the
     * request is loaded.
     */
    private String getRequestId() {
        return getIntent().hasExtra("password_request_id") ? getIntent().getStringExtra("password_request_id") : null;
    }

    /**
     * compress is passed through to the download. forced skips the local-file check, so a tap
     * always downloads again, while the automatic path downloads only when showPhoto finds no
     * file. showPhoto draws the current file or the placeholder either way.
     */
    private void refreshPhoto(boolean compress, boolean forced) {
        if (forced || !showPhoto()) {
            new AsyncTask<Boolean, Void, Boolean>() {
                // Runs off the UI thread. The authorizer stored for the request's unit is the
                // download key, and any non-negative result counts as success.
                protected Boolean downloadPhotoInBackground(Boolean... params) {
                    AccessDataSource store = getAppStore();
                    String key = store.findAccessUuidByUnit(request.getUnitId());
                    long response = new RemoteServices(PasswordRequestResponseActivity.this)
                            .downloadRequestPhoto(key, getRequestId(), getPhotoPath(), params[0]);
                    return response >= 0L;
                }

                @Override
                protected Boolean doInBackground(Boolean... params) {
                    return downloadPhotoInBackground(params);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    onPhotoDownloaded(result);
                }
                // The result flag is not read; success is judged by whether the file now exists.
                // Once a photo shows, the tap listener is removed so later taps do not download
                // again, but the long-press viewer stays.
                protected void onPhotoDownloaded(Boolean result) {
                    if (showPhoto()) {
                        personPicture.setOnClickListener(null);
                    }
                    loadingBar.setVisibility(View.GONE);
                }

                @Override
                protected void onPreExecute() {
                    loadingBar.setVisibility(View.VISIBLE);
                }
            }.execute(compress);
        }
    }

    private void setViewText(int viewId, String text) {
        ((TextView)(findViewById(viewId))).setText(text);
    }

    /**
     * Decodes at inSampleSize 4, so a 2000x1600 photo becomes 500x400 in memory. The returned flag
     * tells callers whether a file was found, and they use it to decide whether to download.
     */
    private boolean showPhoto() {
        boolean result;
        File file = new File(getPhotoPath());
        if (file.exists()) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 4;
            Bitmap bm = BitmapFactory.decodeFile(getPhotoPath(), opts);
            personPicture.setImageBitmap(bm);
            personPicture.setVisibility(View.VISIBLE);
            result = true;
        }
        else {
            personPicture.setImageResource(R.drawable.unknown_people);
            result = false;
        }
        return result;
    }

    /**
     * Not cancelable, so the user cannot leave while an answer is being sent. Approve and reject
     * share the same message and differ only in the title.
     */
    private void showProgress(int title) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(title);
        progressDialog.setMessage(getString(R.string.requisicao_acesso_aguardando_confirmacao_envio_resposta));
        progressDialog.show();
    }

    /**
     * Opens the downloaded photo. Without the file a toast shows instead.
     */
    private void openPhotoViewer() {
        if (new File(getPhotoPath()).exists()) {
            Intent intent = new Intent(this, ImageViewerActivity.class);
            intent.putExtra("img_file", getPhotoPath());
            intent.putExtra("img_title", request.getGuestName());
            startActivity(intent);
        } else {
            Toast.makeText(this, R.string.imagem_inexistente, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Success for either approve or reject: the answer was sent, so the screen closes. response
     * and key are not used.
     */
    @Override
    public void onFileReady(String response, String key) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        finish();
    }

    /**
     * Keeps the screen open so the user can try again. A null message falls back to the generic
     * send-error text.
     */
    @Override
    public void onFileError(String message, String key) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        String errorMessage = message;
        if (errorMessage == null) {
            errorMessage = getString(R.string.requisicao_acesso_erro_envio_resposta);
        }
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Sends the acceptance by id. The activity acts as both the context and the callback that ends
     * the dialog.
     */
    protected void approveRequest() {
        showProgress(R.string.requisicao_acesso_enviando_aprovacao);
        new RemoteServices(this).acceptAccessRequest(this, getRequestId(), this);
    }

    /**
     * Other entity types and other requests are ignored. A change to this request replaces the
     * cached one and redraws, which is how a request fetched in onCreate gets shown.
     */
    @Override
    public void onItemChanged(BaseEntity entity) {
        if (!(entity instanceof AccessRequest)) return;
        if (!entity.equals(getRequest())) return;
        request = (AccessRequest)entity;
        showRequest();
    }

    /**
     * Same path as approveRequest, but sends an empty reason string.
     */
    protected void rejectRequest() {
        showProgress(R.string.requisicao_acesso_enviando_rejeicao);
        new RemoteServices(this).denyAccessRequest(this, getRequestId(), "", this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are wired before any request is shown, because showRequest and showPhoto need
        // personPicture and loadingBar to be set.
        setContentView(R.layout.activity_password_request_response);
        personPicture = findViewById(R.id.person_picture_img);
        personPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forced, uncompressed download.
                refreshPhoto(false, true);
            }
        });
        personPicture.setOnLongClickListener(new View.OnLongClickListener(){

            @Override
            public boolean onLongClick(View v) {
                openPhotoViewer();
                // Returning false marks the long press as unhandled, so on release the view may
                // also run its click listener.
                return false;
            }

        });
        loadingBar = findViewById(R.id.loading_spn);

        Button allowBtn = findViewById(R.id.allow_btn);
        allowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                approveRequest();
            }
        });
        Button ignoreBtn = findViewById(R.id.ignore_btn);
        ignoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Button rejectBtn = findViewById(R.id.reject_btn);
        rejectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rejectRequest();
            }
        });
        // Without the extra nothing is shown. A request missing from the store is fetched from the
        // server, and it is drawn when it arrives through onItemChanged.
        if (getIntent().hasExtra("password_request_id")) {
            if (getRequest() == null) {
                String requestId = getIntent().getStringExtra("password_request_id");
                new RemoteServices(this).fetchRequestAsync(null, requestId);
            } else {
                showRequest();
            }
        }
        // Registering lets later changes to this request, including the fetched one, redraw the
        // screen.
        getAppStore().addListener(this);
    }
}
