/*
 * Welcome screen for first use: shows the app version and styles the start button with a bundled
 * font. Start opens AtivarContaActivity and finishes this screen. The registration label hands off
 * to RegistrationNavigator.
 */
package br.com.briverio.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import br.com.briverio.condomino.R;

import app.util.ConnectionChecker;
import app.util.ViewUtils;

import api.RegistrationNavigator;

public class FirstAccessActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.hideTitleBar(this);

		setContentView(R.layout.activity_first_config);
		ViewUtils.setTextInActivity(this, R.id.versao_txt,ConnectionChecker.getVersionName(this));
		Button btnComecar = findViewById(R.id.btnComecar);
		// createFromAsset throws if this font path is missing from the assets.
		Typeface nunitoBoldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Nunito-Bold.ttf");
		btnComecar.setTypeface(nunitoBoldTypeface);
		btnComecar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FirstAccessActivity.this, AtivarContaActivity.class);
				startActivity(intent);
				// Finishing drops this screen from the back stack, so Back from activation does
				// not return here.
				finish();
			}
		});
		
		findViewById(R.id.criar_cadastro_lbl).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RegistrationNavigator.open(FirstAccessActivity.this);
			}
		});
	}
}
