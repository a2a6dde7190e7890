/*
 * Activates a resident's access on this device from an administration protocol and PIN, by one of
 * two routes. The QR route validates the typed fields, launches ScannerActivity with request code
 * 500, checks that the scanned code carries the same protocol, and previews the parsed account.
 * The online route previews the account returned by RemoteServices.activateAuthorizer. The QR
 * preview stores its code in scannedCode and the online preview clears it, so confirmActivation
 * either parses the stored code again or calls the server a second time, in both cases passing
 * true. A confirmed account is saved locally and the screen is replaced by HomeActivity.
 */
package br.com.briverio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.briverio.condomino.R;
import br.com.briverio.condomino.ui.HomeActivity;
import br.com.briverio.custom.AIEditText;
import br.com.briverio.scanner.ScannerActivity;

import app.model.Condomino;
import app.database.tables.SqliteDataStore;
import app.util.ConnectionChecker;
import app.util.TextHelper;

import ekey.api.ActivationListener;
import api.RegistrationNavigator;
import ekey.api.RemoteServices;

import activation.ActivationCodes;

import app.ui.DialogUtils;
import ui.MaskTextWatcher;

public class AtivarContaActivity extends Activity {

	/**
	 * Shared by both server calls: assigned in onStart and dismissed in onFinish, but only the
	 * online-preview call sets it back to null afterwards.
	 */
	protected ProgressDialog progressDialog;
	/**
	 * Code from the last accepted QR scan; non-null selects the offline confirmation path, and an
	 * online preview resets it to null.
	 */
	private String scannedCode = null;
	private EditText protocolNumberEdit;

	private void confirmActivation() {
		String qrCode = scannedCode;
		// Offline path: the stored code is parsed again with the current protocol and PIN, now
		// passing true, and the result is persisted; a null parse result is ignored by
		// saveAndOpenHome.
		if (qrCode != null) {
			Condomino condomino = ActivationCodes.parse(qrCode, getProtocolNumber(), getPin(), true);
			saveAndOpenHome(condomino);
		}
		// Reached only when no code was scanned; on the offline path a successful save has already
		// finished the activity.
		if (scannedCode == null) {
			if (!validateActivationInputs()) return;
			RemoteServices rs = new RemoteServices(this);
			// The protocol must have exactly two dash-separated parts, e.g. "1234-ABCD123" splits
			// into "1234" and "ABCD123"; a value with no dash or with two dashes gives a length
			// other than 2 and is rejected.
			String[] split = getProtocolNumber().split("-");
			if (split.length != 2) {
				showError("O protocolo de ativação através da Internet deve ser informado exatamente como indicado (Ex: 1234-ABCD123).");
				return;
			}
			// Same call as in activateOnline but passing true, and the result goes straight to
			// saveAndOpenHome instead of the preview form.
			rs.activateAuthorizer(split[0], split[1], getPin(), true, new ActivationListener() {
				@Override
				public void onStart() {
					progressDialog = ProgressDialog.show(AtivarContaActivity.this, "Sincronização", "Sincronizando com o servidor...");
				}
				@Override
				public void onResult(Condomino condomino) {
					saveAndOpenHome(condomino);
				}
				@Override
				public void onError(String message) {
					Toast.makeText(AtivarContaActivity.this, message, Toast.LENGTH_LONG).show();
				}
				@Override
				public void onFinish() {
					DialogUtils.dismiss(progressDialog);
				}
			});
		}
	}

	private void setViewVisible(int viewId, boolean visible) {
		findViewById(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Lets a link prefill the protocol and PIN from its query parameters; an absent or empty
	 * parameter leaves that field as it is.
	 */
	private void handleDeepLink() {
		Intent intent = getIntent();
		Uri data = intent.getData();

		if (data != null) {
			String protocol = data.getQueryParameter("protocol");
			String password = data.getQueryParameter("pin");

			if (!TextHelper.isNullOrEmpty(protocol)) {
				setFieldText(R.id.edit_protocol_number, protocol);
			}
			if (!TextHelper.isNullOrEmpty(password)) {
				setFieldText(R.id.edit_protocol_pin, password);
			}

			// Activation starts automatically only when both values arrived, and activateOnline
			// still validates the fields before calling the server.
			if (!TextHelper.isNullOrEmpty(protocol) && !TextHelper.isNullOrEmpty(password)) {
				activateOnline();
			}
		}
	}

	/**
	 * Shared result handler for both previews: a null account hides the details form and reports a
	 * wrong password; otherwise the form shows the account's name, tower and unit and records
	 * qrCode, which is null for the online route.
	 */
	private void applyAuthorizedAccount(Condomino authorized, String qrCode) {
		if (authorized == null) {
			setViewVisible(R.id.autorizador_form, false);
			showError("Não foi possível ativar seu acesso. Verifique a senha informada.");
		} else {
			scannedCode = qrCode;
			setFieldText(R.id.edit_nome_completo, authorized.getNome());
			setFieldText(R.id.edit_nome_predio_torre, authorized.getTorreNome());
			setFieldText(R.id.edit_numero_apartamento_config, authorized.getUnidadeIdentificacao());
			setViewVisible(R.id.autorizador_form, true);
		}
	}

	private String getPin() {
		return readInputText(R.id.edit_protocol_pin);
	}

	private String getProtocolNumber() {
		return readInputText(R.id.edit_protocol_number);
	}

	/**
	 * Returns null both for a missing field and for whitespace-only text, but returns non-blank
	 * text untrimmed, so callers treat null as not filled in.
	 */
	private String readInputText(int viewId) {
		AIEditText textField = findViewById(viewId);
		if(textField != null && textField.getText() != null) {
			String text = textField.getText().toString();
			if(text != null && !text.trim().equals("")) {
				return text;
			}
		}
		return null;
	}

	private void activateOnline() {
		hideKeyboard();
		if (!validateActivationInputs()) return;

		RemoteServices remote = new RemoteServices(this);
		String[] parts = getProtocolNumber().split("-");
		if (parts.length !=2) {
			showError("O protocolo de ativação através da Internet deve ser informado exatamente como indicado (Ex: 1234-ABCD123).");
			return;
		}
		// The result here only feeds the preview form; nothing is saved until the user confirms.
		remote.activateAuthorizer(parts[0], parts[1], getPin(), false, new ActivationListener() {

			@Override
			public void onStart() {
				progressDialog = ProgressDialog.show(AtivarContaActivity.this, "Autorizando...", "Comunicando com o servidor central...");
			}
			@Override
			public void onResult(Condomino condomino) {
				applyAuthorizedAccount(condomino, null);
			}
			@Override
			public void onError(String message) {
				Toast.makeText(AtivarContaActivity.this, message, Toast.LENGTH_LONG).show();
			}
			@Override
			public void onFinish() {
				DialogUtils.dismiss(progressDialog);
				progressDialog = null;
			}
		});
	}

	/**
	 * Saves through SqliteDataStore and only when saveAccess reports success opens HomeActivity
	 * and finishes this screen; a null account or a failed save leaves the user here with no
	 * message.
	 */
	private void saveAndOpenHome(Condomino condomino) {
		if (condomino == null) {
			return;
		}
		boolean success = SqliteDataStore.getInstance(AtivarContaActivity.this).saveAccess(condomino);
		if(success) {
			Intent intent = new Intent(this, HomeActivity.class);
			startActivity(intent);
			finish();
		}
	}

	private void setFieldText(int viewId, String text) {
		((AIEditText) findViewById(viewId)).setText(text);
	}

	private void showError(String err) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Configuração inválida").setMessage(err);
		builder.show();
	}

	private void showAppVersion() {
		TextView text = findViewById(R.id.app_version_txt);
		text.setText("v" + ConnectionChecker.getVersionName(this));
	}

	/**
	 * Checks the protocol before the PIN, so only the first missing field is reported; with both
	 * empty, only the protocol message appears.
	 */
	private boolean validateActivationInputs() {
		String error = null;
		if (readInputText(R.id.edit_protocol_number) == null) {
			error = "Informe o protocolo conforme fornecido pela administração.";
		} else if (readInputText(R.id.edit_protocol_pin) == null) {
			error = "Informe a sua senha (PIN) de ativação.";
		}
		if (error != null) {
			showError(error);
			return false;
		}
		return true;
	}

	// Hides keyboard from the screen
	public void hideKeyboard() {
		// The window token comes from the focused view, so with no focused view nothing is hidden.
		if(getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 500 matches the request code used when the scan button launches ScannerActivity;
		// cancelled scans are ignored.
		if (requestCode == 500 && resultCode == RESULT_OK) {
			String qrCode = data.getStringExtra("scan_result");
			String error = null;
			// A scanned code is accepted only if it is valid, contains a protocol, and that
			// protocol equals the typed one exactly; each failure sets one message shown below.
			if (ActivationCodes.isValidCode(qrCode)) {
				String qrProtocol = ActivationCodes.extractProtocol(qrCode);
				if (qrProtocol == null) {
					error = "Informe o protocolo conforme fornecido pela administração.";
				} else if (!qrProtocol.equals(getProtocolNumber())) {
					error = "Este código de ativação pertence a outro protocolo (" + qrProtocol + "). Verifique os dados de ativação.";
				} else {
					// Parsed with false for the preview; confirmActivation parses the same code
					// again with true.
					Condomino authorized = ActivationCodes.parse(qrCode, getProtocolNumber(), getPin(), false);
					applyAuthorizedAccount(authorized, qrCode);
					// Returning here skips showError, since error is still null on success.
					return;
				}
			} else {
				error = "A imagem informada é inválida, e não é compativel com este sistema.";
			}
			showError(error);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activate_account);
		// The details form stays hidden until a preview succeeds.
		setViewVisible(R.id.autorizador_form, false);

		Button btnScan = findViewById(R.id.btnReadQrCode);
		btnScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				// Protocol and PIN must be filled before scanning because the scan result is
				// matched against them.
				if(!validateActivationInputs()) return;
				Intent intent = new Intent(AtivarContaActivity.this,ScannerActivity.class);
				intent.putExtra("format", "activate");
				startActivityForResult(intent, 500);
			}
		});

		protocolNumberEdit = findViewById(R.id.edit_protocol_number);
		// The mask pattern contains the dash that both online routes split on.
		protocolNumberEdit.addTextChangedListener(new MaskTextWatcher("####-######"));

		Button btnOnline = findViewById(R.id.btn_activate_online);
		btnOnline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activateOnline();
			}
		});

		Button btnConfirm = findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmActivation();
			}
		});

		View createAccountBtn = findViewById(R.id.criar_cadastro_lbl);
		createAccountBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RegistrationNavigator.open(AtivarContaActivity.this);
			}
		});
		showAppVersion();
		// Runs after all listeners and views are set up, because it may start an online activation
		// immediately.
		handleDeepLink();
	}
}
