/*
 * Shows the current authorizer's daily password and QR access code, and wires the buttons for the
 * QR detail screen, the scanner, the cameras and the e-key screen. The authorizer is resolved
 * lazily, from the hosting activity's "autorizador_uuid" extra or else from the first stored
 * access. The QR message is then built lazily from that authorizer. refreshAccess clears both
 * cached fields and redraws the views. Scanner results return through scannerLauncher to
 * onScanResult, which opens a scanned link in WebActivity only when it points at the access's
 * server.
 */
package app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.crypto.KeyGenerator;
import app.model.AccessDataSource;
import app.model.AccessMessage;
import app.model.Condomino;
import app.model.DataSourceHolder;
import app.util.ViewUtils;

import br.com.briverio.activities.CameraViewerCondominoActivity;
import br.com.briverio.activities.ExibirMinhaLiberacaActivity;
import br.com.briverio.activities.WebActivity;
import br.com.briverio.condomino.R;
import br.com.briverio.ekeyclient.EKeyActivity;
import br.com.briverio.scanner.ScannerActivity;

import java.util.Date;

public class MyAccessFragment extends Fragment {
    /**
     * Cached result of getAuthorizer; null means not looked up yet, and refreshAccess sets it back
     * to null.
     */
    private Condomino authorizer;
    /**
     * Cached QR message built from the cached authorizer; it is reset together with authorizer.
     */
    private AccessMessage qrCode;

    /**
     * Looks up the access whose uuid is in the hosting activity's intent extra "autorizador_uuid",
     * falling back to the first stored access when the extra is absent or matches nothing. The
     * result is cached, so later calls skip the repository until refreshAccess clears it. It can
     * still return null when nothing is stored.
     */
    private Condomino getAuthorizer() {
        if (authorizer == null) {
            Bundle extras = getActivity().getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("autorizador_uuid")) {
                    String autorizadorUid = getActivity().getIntent().getStringExtra("autorizador_uuid");
                    authorizer = getRepository().findAccessByUuid(autorizadorUid);
                }
            }
            if (authorizer == null) {
                authorizer = getRepository().findFirstAccess();
            }
        }
        return authorizer;
    }

    /**
     * Built lazily. refreshAccess clears it together with authorizer, so each refresh builds the
     * code for the current authorizer and date.
     */
    private AccessMessage getQrCode() {
        if (qrCode == null) {
            // Two code sources: with a numeric QR code, KeyGenerator derives the code from the
            // person id and person code; otherwise the authorizer builds a code for today's date.
            // Both paths wrap the code in an AccessMessage of type "Q" stamped with the current
            // time.
            if (getAuthorizer().hasQrCodeNumerico()) {
                String qrcCode = KeyGenerator.generate(getAuthorizer().getPessoaId(), getAuthorizer().getCodigoPessoa(), 5, 1);
                qrCode = new AccessMessage(getAuthorizer(), "Q", qrcCode, new Date());
            } else {
                String qrcCode = getAuthorizer().buildCodeForDate(new Date());
                qrCode = new AccessMessage(getAuthorizer(), "Q", qrcCode, new Date());
            }
        }
        return qrCode;
    }

    /**
     * Fetched on each call from the holder, using this fragment's current context.
     */
    private AccessDataSource getRepository() {
        return DataSourceHolder.getInstance(this.getContext());
    }


    /**
     * Each side is raised to at least 400 on its own, so 0x0 from an image not yet laid out
     * becomes 400x400, and 300x900 becomes 400x900.
     */
    private Bitmap createQrBitmap(int width, int height) {
        if (width < 400 || height < 400){
            // Mínimo de 400px x 400px.
            width = Math.max(width, 400);
            height = Math.max(height, 400);
        }
        return getQrCode().buildQrImage(false, width, height);
    }

    /**
     * Registered as a field initializer, so registration happens while the fragment is being
     * created, before it is started, as the Activity Result API requires. Every result, whatever
     * its code, is passed on to onScanResult.
     */
    ActivityResultLauncher<Intent> scannerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
        new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                onScanResult(result.getResultCode(), result.getData());
            }
        });

    private void onScanResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Condomino authorizer = getRepository().findFirstAccess();

            String scanResult = data.getStringExtra("scan_result");

            if (scanResult.startsWith("http://") || scanResult.startsWith("https://")) {
                String servidorUrl = authorizer.getServidorUrl(this.getActivity());
                // Rewrites links with the fixed check-in prefix onto this server's
                // "/publico/agenda/checkin/" path, e.g. prefix + "abc" becomes servidorUrl +
                // "/publico/agenda/checkin/abc".
                scanResult = scanResult.replace("https://portal.example/checkin/", servidorUrl + "/publico/agenda/checkin/");
                // The trailing slash makes the prefix test match whole path segments, so a host
                // name that merely begins with the same text does not pass.
                String servidorBase = servidorUrl.endsWith("/") ? servidorUrl : servidorUrl + "/";
                // Links to any other server are dropped without opening anything.
                if (!scanResult.startsWith(servidorBase)) {
                    return;
                }
                Intent intent = new Intent(this.getActivity(), WebActivity.class);
                intent.putExtra("url", scanResult);
                intent.putExtra("autorizador_id", authorizer.getUuid());
                startActivity(intent);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_access, container, false);
    }

    /**
     * Each new view triggers a fresh lookup instead of showing values cached before the view was
     * recreated.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Force refresh autorizador
        refreshAccess();
    }

    /**
     * Clearing authorizer and qrCode first makes the lookup and the code run again. Views are looked up through the
     * activity, so this returns early when detached, when there is no authorizer, or when the
     * layout has no QR image.
     */
    public void refreshAccess(){
        authorizer = null;
        qrCode = null;

        if (this.getActivity() == null) return;

        if (getAuthorizer() == null) return;

        final ImageView qrCodeImg = this.getActivity().findViewById(R.id.qrcode_img);
        if (qrCodeImg == null) return;

        final TextView passwordTxt = this.getActivity().findViewById(R.id.daily_password_txt);
        final View qrCodeButton = this.getActivity().findViewById(R.id.qrcode_reader_btn);

        Date date = new Date();

        // formata data-atual
        ViewUtils.setFormattedText(getActivity().getWindow().getDecorView(), R.id.daily_password_lbl, R.string.daily_password_fmt_lbl, date);

        // Active: fills the 8-character password, draws the QR code, enables the scanner and sets
        // the click handlers. Inactive: shows the inactive text, hides the QR image and disables
        // the scanner button.
        if (getAuthorizer().isActive()) {
            passwordTxt.setText(getAuthorizer().getGeneratedCodeWithLength(true, 8));

            // The image's current size is used; if it has not been measured yet, the sizes are 0
            // and createQrBitmap raises them to 400.
            Bitmap bitmap = createQrBitmap(qrCodeImg.getWidth(),
                    qrCodeImg.getHeight());
            qrCodeImg.setImageBitmap(bitmap);
            qrCodeImg.setVisibility(View.VISIBLE);
            qrCodeButton.setEnabled(true);
            qrCodeImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Read at click time, and the uuid is passed under the same "autorizador_uuid"
                    // key that getAuthorizer reads in the opened screen.
                    Condomino authorizer = getRepository().findFirstAccess();

                    String autorizadorUid = authorizer.getUuid();

                    Intent intent = new Intent(MyAccessFragment.this.getActivity(), ExibirMinhaLiberacaActivity.class);
                    intent.putExtra("autorizador_uuid", autorizadorUid);
                    startActivity(intent);
                }
            });
            qrCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // abre o ScannerActivity
                    Intent intent = new Intent(MyAccessFragment.this.getActivity(), ScannerActivity.class);
                    intent.putExtra("format", "portal.example");
                    // The scan result comes back through scannerLauncher into onScanResult.
                    scannerLauncher.launch(intent);
                }
            });

            View cameraButton = this.getActivity().findViewById(R.id.cameras_viewer_btn);
            // Reads the authorizer field, which getAuthorizer has already filled above. A missing
            // "cameras_visualizacao_permitir" flag counts as false, which hides the button.
            if (authorizer.getBoolean("cameras_visualizacao_permitir", false)) {
                cameraButton.setVisibility(View.VISIBLE);
                cameraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(MyAccessFragment.this.getActivity(), CameraViewerCondominoActivity.class);
                        startActivity(intent);
                    }
                });
            } else {
                cameraButton.setVisibility(View.GONE);
            }
        } else {
            passwordTxt.setText(R.string.autorizador_inativo);
            qrCodeImg.setVisibility(View.GONE);
            qrCodeButton.setEnabled(false);
        }

        // Set whatever the authorizer's state is, and started through the host activity rather
        // than through the fragment.
        this.getActivity().findViewById(R.id.ekey_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MyAccessFragment.this.getActivity(), EKeyActivity.class);
                MyAccessFragment.this.getActivity().startActivity(intent);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

}
