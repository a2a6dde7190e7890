/*
 * Hosts a full-screen WebView that opens the URL from the "url" extra, or a default login page,
 * after wiping all cookies and adding credential headers from the repository when an
 * "autorizador_id" extra is present. onCreate configures the view and installs a chrome client and
 * a view client. These clients route page titles, file pickers, HTTP auth, SSL errors and PDF
 * links back into this activity. Subclasses decide auth answers and certificate trust by
 * overriding handleHttpAuth and isCertificateTrusted. A pending file-chooser callback waits in a
 * field until onActivityResult answers it under request code 1, and page history survives
 * recreation through saveState and restoreState rather than a fresh load.
 */
package app.occurrence.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.model.Condomino;
import app.model.CoreDataSource;

import app.util.StringUtils;

import app.web.BrowserLauncher;

import br.com.briverio.condomino.R;

public abstract class BaseWebActivity extends AppCompatActivity
{
  /**
   * Single-URI file callback; when set, onActivityResult answers it in preference to the multi-URI
   * one.
   */
  private ValueCallback filePathCallback;
  /**
   * Pending callback from onShowFileChooser, held until onActivityResult delivers the picked file
   * or an empty array; at most one is pending at a time.
   */
  private ValueCallback filePathCallbacks;
  private WebView webView;

  /**
   * Clears every cookie in the process, so each page load starts without a prior session. API 22
   * and up remove and flush directly; older releases go through CookieSyncManager so the removal
   * reaches persistent storage.
   */
  public static void clearCookies(Context context)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
    {
      Log.d("WebAbsActivity", "Using clearCookies code for API >=" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
      // With a null callback the removal runs without reporting whether any cookie was deleted.
      CookieManager.getInstance().removeAllCookies(null);
      CookieManager.getInstance().flush();
    }
    else
    {
      Log.d("WebAbsActivity", "Using clearCookies code for API <" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
      // The sync manager is started around the removal, and sync() then pushes the cleared store
      // out.
      CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
      cookieSyncMngr.startSync();
      CookieManager cookieManager = CookieManager.getInstance();
      cookieManager.removeAllCookie();
      cookieManager.removeSessionCookie();
      cookieSyncMngr.stopSync();
      cookieSyncMngr.sync();
    }
  }

  /**
   * Lets the view load file: URLs while stopping scripts in those pages from reading other file:
   * URLs or any other origin.
   */
  private void enableFileAccess(WebSettings settings)
  {
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setAllowFileAccess(true);
  }

  /**
   * Called from onCreate on a fresh start and from the reload button. It clears cookies every
   * time, so a reload also drops the page's session and sends the auth headers again.
   */
  private void loadPage()
  {
    this.webView = findViewById(R.id.web_view);
    clearCookies(getBaseContext());
    String url = getIntent().getStringExtra("url");
    // A null or blank extra falls back to the default mobile login page.
    if (StringUtils.isBlank(url)) {
      url = "https://login.example/auth/mobile-login";
    }
    Log.d("WebAbsActivity", url == null ? "**NULL**" : url);
    // These headers go only with this first request; later navigations inside the page do not
    // carry them.
    Map headers = new TreeMap();
    addAuthHeaders(headers);
    this.webView.loadUrl(url, headers);
  }

  /**
   * Adds "uid" and "upass" only when the intent carries an "autorizador_id" and the repository
   * finds that access record. Otherwise the map stays empty and the page loads without them.
   * Subclasses may override this to add other headers.
   */
  protected void addAuthHeaders(Map headers)
  {
    String autorizadorId = getIntent().getStringExtra("autorizador_id");
    if (autorizadorId != null)
    {
      Condomino access = getRepository().findAccessByUuid(autorizadorId);
      if (access != null)
      {
        headers.put("uid", access.getUuid());
        headers.put("upass", access.getGeneratedKey());
      }
    }
  }

  protected abstract CoreDataSource getRepository();

  /**
   * Subclasses that know credentials answer the request; by default it is cancelled, as the
   * platform does.
   */
  protected void handleHttpAuth(HttpAuthHandler handler, String host, String realm)
  {
    handler.cancel();
  }

  /**
   * By default every SSL error is refused; a subclass that returns true makes the view continue
   * past the error for that certificate.
   */
  protected boolean isCertificateTrusted(SslCertificate certificate)
  {
    return false;
  }

  /**
   * Request code 1 matches the chooser started in onShowFileChooser. A cancelled pick, or one with
   * no data, yields null, which the multi-URI callback receives as an empty array. This still
   * answers the page's file input so it can be opened again. Each callback is cleared after use.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 1)
      if (this.filePathCallback != null)
      {
        Uri result = (data == null) || (resultCode != RESULT_OK) ? null : data.getData();
        this.filePathCallback.onReceiveValue(result);
        this.filePathCallback = null;
      }
      else if (this.filePathCallbacks != null)
      {
        Uri result = (data == null) || (resultCode != RESULT_OK) ? null : data.getData();
        this.filePathCallbacks.onReceiveValue(result == null ? new Uri[0] : new Uri[] { result });
        this.filePathCallbacks = null;
      }
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_web);
    findViewById(R.id.reload_button).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        BaseWebActivity.this.loadPage();
      }
    });
    findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        BaseWebActivity.this.finish();
      }
    });
    // Must be assigned here, before onRestoreInstanceState runs, because that method restores
    // history into this view.
    this.webView = findViewById(R.id.web_view);

    WebSettings settings = this.webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setPluginState(WebSettings.PluginState.ON);
    settings.setJavaScriptCanOpenWindowsAutomatically(true);

    settings.setAllowContentAccess(true);

    settings.setBlockNetworkImage(false);
    settings.setBlockNetworkLoads(false);

    settings.setEnableSmoothTransition(true);

    enableFileAccess(settings);
    settings.setCacheMode(WebSettings.LOAD_NORMAL);
    settings.setDatabaseEnabled(true);
    settings.setDomStorageEnabled(true);

    // Remote WebView debugging only for debuggable builds.
    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      WebView.setWebContentsDebuggingEnabled(true);
    }
    this.webView.setWebChromeClient(new WebChromeClient()
    {
      public void onCloseWindow(WebView window)
      {
        BaseWebActivity.this.finish();
      }

      public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
      {
        // Grants 512 KiB on top of the larger of the current total quota and the estimated size;
        // for example, a total of 5,242,880 and an estimate of 1,000,000 give 5,767,168 bytes.
        quotaUpdater.updateQuota(524288L + Math.max(totalQuota, estimatedSize));
      }

      public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
      {
        // Location is always refused, and the refusal is not retained, so the origin may ask
        // again.
        callback.invoke(origin, false, false);
      }

      public void onProgressChanged(WebView view, int newProgress)
      {
      }

      // Once the page reports a title, it replaces the "title" extra shown in the header.
      public void onReceivedTitle(WebView view, String title)
      {
        ((TextView)BaseWebActivity.this.findViewById(R.id.page_title)).setText(title);
      }

      // Answers any earlier pending callback with null before taking the new one, since the view
      // waits on a single callback. If no app handles the picker intent, the callback is dropped,
      // a toast is shown, and false tells the view that no chooser opened.
      public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams)
      {
        if (BaseWebActivity.this.filePathCallbacks != null)
        {
          BaseWebActivity.this.filePathCallbacks.onReceiveValue(null);
          BaseWebActivity.this.filePathCallbacks = null;
        }
        BaseWebActivity.this.filePathCallbacks = filePathCallback;
        Intent intent = fileChooserParams.createIntent();
        try
        {
          BaseWebActivity.this.startActivityForResult(intent, 1);
        }
        catch (ActivityNotFoundException e)
        {
          BaseWebActivity.this.filePathCallbacks = null;
          Toast.makeText(BaseWebActivity.this.getApplicationContext(), R.string.file_chooser_unavailable, Toast.LENGTH_LONG).show();
          return false;
        }
        return true;
      }
    });
    this.webView.setWebViewClient(new WebViewClient()
    {
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
      {
        // Only DNS failures and timeouts are replaced by the local error page from resources;
        // other errors keep the view's own content.
        if ((errorCode == WebViewClient.ERROR_HOST_LOOKUP) || (errorCode == WebViewClient.ERROR_TIMEOUT))
        {
          view.stopLoading();
          view.loadData(BaseWebActivity.this.getString(R.string.page_load_error), "text/html", "utf-8");
        }
      }

      public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
      {
        BaseWebActivity.this.handleHttpAuth(handler, host, realm);
      }

      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
      {
        // Proceeds only when the subclass trusts the certificate; otherwise the load is cancelled.
        if (BaseWebActivity.this.isCertificateTrusted(error.getCertificate())) {
          handler.proceed();
        } else {
          handler.cancel();
        }
      }

      public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback)
      {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
          // On API 27 and up, the standard warning page is shown with reporting allowed.
          callback.showInterstitial(true);
        }
      }

      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
      {
        return super.shouldInterceptRequest(view, request);
      }

      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        // Any URL containing "type=PDF" is kept out of the view. It opens in a chooser of apps for
        // application/pdf, or through BrowserLauncher when no app can show PDFs. Returning true
        // stops the view loading it, while other URLs take the default handling.
        if (url.contains("type=PDF"))
        {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setDataAndType(Uri.parse(url), "application/pdf");

          PackageManager pm = BaseWebActivity.this.getPackageManager();
          List activities = pm.queryIntentActivities(intent, 0);
          boolean isIntentSafe = activities.size() > 0;
          if (isIntentSafe)
          {
            Intent chooser = Intent.createChooser(intent, "Visualizar PDF...");

            // Starts the chooser as a new task.
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BaseWebActivity.this.startActivity(chooser);
          }
          else
          {
            BrowserLauncher.open(BaseWebActivity.this, url);
          }
          return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
      }

      public WebResourceResponse shouldInterceptRequest(WebView view, String url)
      {
        return super.shouldInterceptRequest(view, url);
      }
    });
    String title = getIntent().getStringExtra("title");

    ((TextView)findViewById(R.id.page_title)).setText(title);
    // On recreation, the view's history is restored in onRestoreInstanceState instead, so no new
    // load or cookie wipe happens.
    if (savedInstanceState == null) {
      loadPage();
    }
  }

  protected void onRestoreInstanceState(Bundle state)
  {
    super.onRestoreInstanceState(state);
    this.webView.restoreState(state);
  }

  protected void onSaveInstanceState(Bundle state)
  {
    super.onSaveInstanceState(state);
    this.webView.saveState(state);
  }
}
