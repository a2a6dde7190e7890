package br.com.briverio.aicore.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import res.IdRes;
import res.LayoutIds;
import res.StringRes;

/**
 * About screen. It only wires up the three link views, and the rest of the content comes from the
 * layout.
 */
public class SobreActivity extends Activity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(LayoutIds.about);

        // Each link opens the URL kept in its own string resource with ACTION_VIEW. The system
        // picks the app that handles it, and this screen stays on the back stack.
        findViewById(IdRes.firstAboutLink).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = getString(StringRes.firstAboutUrl);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
			}
		});
        
        findViewById(IdRes.secondAboutLink).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = getString(StringRes.secondAboutUrl);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
			}
		});
        
        findViewById(IdRes.thirdAboutLink).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = getString(StringRes.thirdAboutUrl);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
			}
		});
    }

	
}
