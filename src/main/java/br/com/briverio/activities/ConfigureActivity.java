/*
 * Lets the user edit the first stored access: full name, unit identification and generation key,
 * read from three text fields. saveConfiguration checks the fields in that order and shows a
 * dialog for the first blank one. When all are present, it updates the stored record and saves it
 * through SqliteDataStore. The save button closes the screen only when that save reports success.
 */
package br.com.briverio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import br.com.briverio.condomino.R;
import br.com.briverio.custom.AIEditText;

import app.database.tables.SqliteDataStore;
import app.model.Condomino;
import app.util.ViewUtils;

public class ConfigureActivity extends Activity {

	private Condomino getSettings(){
		return SqliteDataStore.getInstance(this).findFirstAccess();
	}

	/**
	 * Returns the text of the given field, or null when it is missing or blank.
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

	private boolean saveConfiguration() {
		// Validates the form fields
		String fullName = readInputText(R.id.edit_nome_completo);


		// -1 means no validation error; any other value is the string resource shown in the
		// dialog.
		int errorMessageId = -1;
		if(fullName == null) {
			errorMessageId = R.string.fullname_required;
		} else {
			// Despite the variable name, this reads the apartment-number field and becomes the
			// unit identification.
			String tower = readInputText(R.id.edit_numero_apartamento_config);
			if (tower == null) {
				errorMessageId = R.string.tower_and_unit_required;
			} else {
				String passSeed = readInputText(R.id.edit_secret_key);
				if (passSeed == null) {
					errorMessageId = R.string.passseed_required;
				} else {
					// The existing first access is modified instead of a new one being created, so
					// at least one access must already be stored.
					Condomino settings = getSettings();
					settings.setNome(fullName);
					settings.setUnidadeIdentificacao(tower);
					settings.setGenerationKey(passSeed);
					// A failed save returns false without any dialog, so the screen stays open.
					return SqliteDataStore.getInstance(ConfigureActivity.this).saveAccess(settings);

				}
			}
		}

		// Creates a dialog to warn the user to fill the required fields.
		if (errorMessageId != -1) {
			showInvalidConfigDialog(errorMessageId);
		}
		return false;
	}

	private void showInvalidConfigDialog(int msgid) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.invalid_configuration)
		.setMessage(msgid);
		builder.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ViewUtils.applyWindowFlags(this, false);

		// Sets the view
		setContentView(R.layout.activity_configure);

		// Handles the button action
		Button btnPersist = findViewById(R.id.btnSave);
		btnPersist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes only on a true result, leaving the form open for corrections after a
				// validation error or failed save.
				if(saveConfiguration()) {
					finish();
				}
			}
		});
	}
}
