/*
 * Shows the about screen and opens one of three web addresses, each read from a string resource,
 * when its link view is tapped.
 */
package br.com.briverio.aicore.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import br.com.briverio.condomino.R;

public class SobreActivity extends Activity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.about);

        findViewById(R.id.firstAboutLink).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = getString(R.string.firstAboutUrl);
                // The ACTION_VIEW intent names no target, so the system picks an app that can
                // handle the parsed URL, typically a browser.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
			}
		});
        
        // Same pattern as the first link, differing only in the view id and the URL resource.
        findViewById(R.id.secondAboutLink).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = getString(R.string.secondAboutUrl);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
			}
		});
        
        findViewById(R.id.thirdAboutLink).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = getString(R.string.thirdAboutUrl);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
			}
		});
    }

	
}
