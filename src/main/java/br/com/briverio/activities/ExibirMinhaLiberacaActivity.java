/*
 * Shows the resident's own access QR code full screen, built for the authorizer whose uuid comes
 * in the "autorizador_uuid" extra. getInvite loads that resident from the repository and builds a
 * challenge code, then wraps it in an AccessMessage of type "Q" dated now. When hasQrCodeNumerico
 * is true the code comes from KeyGenerator; otherwise it is derived from the date. onResume
 * redraws the bitmap at the view's size, clamped to at least 400 pixels per side. The same
 * main-thread handler hides the system UI after a delay.
 */
package br.com.briverio.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import br.com.briverio.condomino.R;

import java.util.Date;

import ui.SystemUiHider;

import app.util.ConnectionChecker;

import app.model.AccessDataSource;
import app.model.AccessMessage;
import app.model.Condomino;
import app.model.DataSourceHolder;

import app.crypto.KeyGenerator;

public class ExibirMinhaLiberacaActivity extends Activity {
	private SystemUiHider fullscreen;
	private AccessMessage invite;

	/**
	 * Cancels any queued hide before posting, so repeated touches keep moving the single deadline
	 * forward.
	 */
	private void resetHideTimer(int delayMillis){
		handler.removeCallbacks(hideRunnable);
		handler.postDelayed(hideRunnable, delayMillis);
	}
	
	private AccessMessage getInvite(){
		// The challenge is computed once per activity instance and reused by every later onResume
		// redraw.
		if(invite==null){
			BaseBundle bundle = getIntent().getExtras();
			if(bundle!=null && bundle.containsKey("autorizador_uuid")){
				//Exibindo convite personalizado
				String autorizadorId = getIntent().getStringExtra("autorizador_uuid");
				Condomino condomino = getRepository().findAccessByUuid(autorizadorId);
				if(condomino.hasQrCodeNumerico()){
					// Numeric QR residents get a generated key from their person id and person
					// code.
					String desafioStr =KeyGenerator.generate(condomino.getPessoaId(), condomino.getCodigoPessoa(), 5, 1);
					invite = new AccessMessage(condomino, "Q", desafioStr, new Date());
				} else {
					// Other residents get a code built from the current date.
					String desafioStr =condomino.buildCodeForDate(new Date());
					invite = new AccessMessage(condomino, "Q", desafioStr, new Date());
				}
			}
		}
		return invite;
	}
	
	private AccessDataSource getRepository(){
		return DataSourceHolder.getInstance(this);
	}
	
	private Bitmap buildQrBitmap(int width, int height){
		// Clamping means an unmeasured 0×0 view still gets a 400×400 bitmap, while an 800×600 view
		// keeps its size.
		width = Math.max(width, 400);
		height = Math.max(height, 400);
		Bitmap bm = getInvite().buildQrImage(false, width, height);
		return bm;
	}
	
	Handler handler = new Handler();
	Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			// Delayed hide() to hide the UI.
			fullscreen.hide();
		}
	};
	
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false lets the button's click handler still toggle the UI.
			resetHideTimer(15000);
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConnectionChecker.init(this);

		setContentView(R.layout.activity_minha_liberacao);

		final View controlsView = findViewById(R.id.fullscreen_content_controls);
		final View contentView = findViewById(R.id.fullscreen_content_layout);


		// Set up an instance of SystemUiHider to control the system UI for
		// this activity.
		fullscreen = SystemUiHider.getInstance(this, contentView, SystemUiHider.FLAG_HIDE_NAVIGATION);
		fullscreen.setup();

		fullscreen.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
			// Cached values.
			int mControlsHeight;
			int mShortAnimTime;

			@Override
			public void onVisibilityChange(boolean visible) {
				// Animate the in-layout UI controls at the bottom of the
				// screen.
				if(mControlsHeight == 0){
					// Read lazily on the first change, with 0 meaning not yet measured, so a later
					// change retries.
					mControlsHeight = controlsView.getHeight();
				}
				if (mShortAnimTime == 0) {
					mShortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
				}

				// Hiding slides the controls down by their own height; showing returns them to
				// place.
				controlsView.animate().translationY(visible ? 0 : mControlsHeight).setDuration(mShortAnimTime);
				if(visible){
					// Each reveal restarts the 15-second countdown to hide.
					resetHideTimer(15000);
				}
			}
		});
		View.OnClickListener fullscreenClick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				fullscreen.toggle();				
			}
		};
		// Set up the user interaction to manually show or hide the system UI.
		contentView.setOnClickListener(fullscreenClick);
		findViewById(R.id.toggle_fullscreen_button).setOnClickListener(fullscreenClick);
		
		((Button)findViewById(R.id.close_btn)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closing finishes the activity, returning to whichever screen launched it.
				finish();
			}
		});
		findViewById(R.id.toggle_fullscreen_button).setOnTouchListener(touchListener );
		// Keeps the display awake while the code is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Trigger the initial hide() shortly after the activity has been
		// created, to briefly hint to the user that UI controls
		// are available.
		resetHideTimer(100);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ImageView qrcodeImg = findViewById(R.id.imageQrCode);

		// Redrawing on every resume rebuilds the bitmap at the view's current size each time the
		// screen returns.
		qrcodeImg.setImageBitmap(buildQrBitmap(qrcodeImg.getWidth(),qrcodeImg.getHeight()));
	}

}
