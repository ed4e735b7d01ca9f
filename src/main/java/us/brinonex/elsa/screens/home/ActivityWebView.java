/*
 * Shows a single web page given by the "url.address.key" intent extra in a WebView with
 * JavaScript, zoom and wide viewport enabled. PageWebViewClient keeps every link inside this view
 * and shows the progress bar from page start until page finish, while ProgressChromeClient updates
 * its value in between. The back key walks the WebView history before closing the activity.
 */
package us.brinonex.elsa.screens.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import us.brinonex.elsa.R;

public class ActivityWebView extends Activity {
	private WebView webView;
	private ProgressBar progressBar;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTheme(R.style.AppTheme);
		setContentView(R.layout.activity_web_view);

		// Get url address to load from intent
		Intent intent = getIntent();
		String urlAddress = intent.getStringExtra("url.address.key");

		progressBar = (ProgressBar) findViewById(R.id.progress_bar);

		// Configure web view
		webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.setWebViewClient(new PageWebViewClient());
		webView.setWebChromeClient(new ProgressChromeClient());

		// Load url address if it exists
		if (urlAddress != null && !urlAddress.isEmpty()) {
			webView.loadUrl(urlAddress);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		finish();
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Keeps navigation inside the web view and shows the progress bar while a page loads.
	 */
	private class PageWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
				progressBar.setProgress(100);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(0);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	/**
	 * Progress bar loading for web view.
	 */
	private class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {

			if (progressBar != null) {
				progressBar.setProgress(newProgress);
			}
		}
	}
}
