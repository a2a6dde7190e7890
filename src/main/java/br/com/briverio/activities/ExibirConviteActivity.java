/*
 * Shows one access invite as a full-screen QR code, with its date, unit and place, plus buttons to
 * navigate there and to share it. getInvite resolves the invite once from the launching intent and
 * caches it. updateInviteView draws the QR through buildQrBitmap. When that yields no bitmap, it
 * shows a refresh icon and refreshInvite asks the server to issue the invite on a background
 * thread, then clears the cache and redraws on the UI thread. A main-thread handler hides the
 * system UI after a delay, and each touch or reveal restarts that delay.
 */
package br.com.briverio.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.briverio.condomino.R;

import app.database.tables.SqliteDataStore;

import java.io.FileNotFoundException;
import java.util.Locale;

import ui.SystemUiHider;

import app.util.DateConversions;

import ekey.api.RemoteServices;

import app.model.AccessDataSource;
import app.model.AccessMessage;
import app.model.DataSourceHolder;
import app.model.GuestPass;

import invite.InviteSharer;

public class ExibirConviteActivity extends Activity {
	private AccessMessage invite;
	private GuestPass inviteRecord;
	private SystemUiHider fullscreen;

	/**
	 * Any pending hide is cancelled before posting, so only one hide is ever queued and each call
	 * pushes the deadline back rather than adding another.
	 */
	private void resetHideTimer(int delayMillis){
		handler.removeCallbacks(hideRunnable);
		handler.postDelayed(hideRunnable, delayMillis);
	}
	
	/**
	 * Only the first call reads the intent; clearing invite forces a rebuild. A stored record id
	 * under "senha" wins over a "convite" URL string, and the intent's data URI is the last
	 * resort.
	 */
	private AccessMessage getInvite(){
		if(invite==null){
			BaseBundle bundle = getIntent().getExtras();
			if(bundle!=null && bundle.containsKey("senha")){
				//Exibindo convite personalizado
				long senhaId = getIntent().getLongExtra("senha", 0);
				// inviteRecord is set only in this branch, so invites from a URL or data URI leave
				// it null and skip every pool check below.
				inviteRecord = SqliteDataStore.getInstance(this).findIssuedKeyById(senhaId);
				invite = new AccessMessage(inviteRecord);
			}else if(bundle !=null && bundle.containsKey("convite")){
				invite = AccessMessage.parseUrl(bundle.getString("convite"));
			}else{
				invite = AccessMessage.fromUri(getIntent().getData());
			}
		}
		return invite;
	}
	
	private AccessDataSource getRepository(){
		return DataSourceHolder.getInstance(this);
	}
	
	/**
	 * Returns null when the invite still needs a server update.
	 */
	private Bitmap buildQrBitmap(int width, int height){
		//Retorna null quando o convite depende de atualizacao do servidor
		getInvite();
		// Returns null only when the unit uses a pool and the record has no positive pool index. A
		// pool index of null or 0 gives null, while 3 lets the QR be built.
		if(inviteRecord!=null && inviteRecord.getUnit()!=null && inviteRecord.getUnit().usesPool() && !(inviteRecord.getPoolIndex()!=null && inviteRecord.getPoolIndex()>0)){
			return null;
		}else{
			Bitmap bm = getInvite().buildQrImage(false, width, height);
			return bm;
		}
	}

	private void openNavigation() {
		Location endLocation = getInvite().getLocation();
		// Coordinates are formatted with Locale.US so the separator is always a point, giving
		// "-23.550000,-46.633000" rather than a comma form. Without a location the place name is
		// used, and a short message built with limit 60 is appended in parentheses as a label.
		Uri gmmIntentUri = Uri.parse("google.navigation:q="+Uri.encode(endLocation!=null?String.format(Locale.US,"%f,%f",endLocation.getLatitude(),endLocation.getLongitude()):getInvite().getPlaceName())+" ("+Uri.encode(getInvite().buildShortMessage(60))+")");
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
		startActivity(mapIntent);
	}

	private void refreshInvite(){
		
		Animation animationPulse = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pulse);
		ImageView imgView = findViewById(R.id.imageQrCode);
		// The pulsing refresh icon stays until updateInviteView clears the animation after a
		// bitmap is built.
		imgView.setImageResource(R.drawable.refresh_server_ico);
	    imgView.startAnimation(animationPulse);

		new Thread() {
			public void run() {
				// Tags this thread's network traffic with its thread id so TrafficStats can
				// attribute it.
				TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());

				RemoteServices remoteServices = new RemoteServices(getApplicationContext());
				remoteServices.issueInvite(inviteRecord, 45000);
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Nulling the cache makes getInvite rebuild, re-reading the record from
						// the store. Passing false stops a failed result from starting another
						// request by itself; the user can tap the icon to retry.
						invite=null;
						updateInviteView(false);
					}
				});
			}
		}.start();
	}

	private void shareInvite() throws FileNotFoundException {
		// The shared copy is a fixed 600×600 image built with flag true, unlike the on-screen one,
		// which uses false and the view's size.
		InviteSharer.sendMessage(this, getInvite().buildMessage(160), getInvite().buildQrImage(true, 600, 600));
	}
	
	/**
	 * Created during construction on the main thread, so posted runnables run on the UI thread.
	 */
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
			// Returning false leaves the event unconsumed, so the button's click listener still
			// fires.
			resetHideTimer(15000);
			return false;
		}
	};

	/**
	 * reprocess is true only from onCreate, so an automatic server request happens once per
	 * creation and later ones come from taps.
	 */
	private void updateInviteView(boolean reprocess){
		getInvite();
		ImageView imgView = findViewById(R.id.imageQrCode);
		Bitmap inviteBitmap = buildQrBitmap(imgView.getWidth(), imgView.getHeight());
		TextView instructions = findViewById(R.id.instrucoes_txt);
		if(inviteBitmap==null){
			imgView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					refreshInvite();
				}
			});
			imgView.setImageResource(R.drawable.refresh_server_ico);
			instructions.setText("Verifique a sua conexão com a Internet. Aguardando atualização do servidor...");
			if(reprocess)
				refreshInvite();
		}else{
			// Stops the pulse started by refreshInvite and removes the retry click so tapping the
			// QR does nothing.
			imgView.clearAnimation();
			imgView.setOnClickListener(null);
			imgView.setImageBitmap(inviteBitmap);
			instructions.setText("Este convite é individual e só pode ser utilizado uma única vez.");
		}
		// Uses OR where buildQrBitmap uses AND NOT, so a pooled unit with pool index 2 gets a QR
		// and the blue border.
		if(inviteRecord!=null && inviteRecord.getUnit()!=null && (inviteRecord.getUnit().usesPool() || (inviteRecord.getPoolIndex()!=null && inviteRecord.getPoolIndex()>0))){
			imgView.setBackgroundResource(R.drawable.image_border_blue);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_exibir_convite);

		final View controlsView = findViewById(R.id.fullscreen_content_controls);
		final View contentView = findViewById(R.id.fullscreen_content_layout);


		// May already start a server refresh if the invite has no drawable QR yet.
		updateInviteView(true);
		TextView senhaVal = findViewById(R.id.senha_validade_txt);
		senhaVal.setText("Data: "+ DateConversions.format(getInvite().getDate(), "dd/MM/yyyy"));
		TextView unidadeIdent = findViewById(R.id.unidade_identificacao_txt);
		unidadeIdent.setText(" Unidade: "+ getInvite().getUnit()+" / "+getInvite().getPlaceName());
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
					mControlsHeight = controlsView.getHeight();
				}
				if (mShortAnimTime == 0) {
					mShortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
				}
				
				// Hiding slides the controls down by their own height, moving them just off the
				// bottom edge.
				controlsView.animate().translationY(visible ? 0 : mControlsHeight).setDuration(mShortAnimTime);
				if(visible){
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
		findViewById(R.id.imgLocation).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openNavigation();
			}
		});
		findViewById(R.id.imgSendTo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					shareInvite();
				} catch(FileNotFoundException e){
					e.printStackTrace();
				}
			}
		});
		
		findViewById(R.id.toggle_fullscreen_button).setOnTouchListener(touchListener );
		// The viewed mark is keyed by the invite password as a string.
		getRepository().markAsViewed(String.valueOf(getInvite().getPassword()));
		// Keeps the screen on while the QR is displayed so it stays up for scanning.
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
}
