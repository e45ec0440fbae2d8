package com.zalletia.ecloudbrowser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tv.gazer.R;
import com.zalletia.bookmark.DbTables;

/** Shows the page of the "URL" extra, with a button that adds the page to the bookmarks. */
public class EcloudBrowserActivity extends Activity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser);
		webView = (WebView) findViewById(R.id.webview);
		findViewById(R.id.add_bookmark).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EcloudBrowserActivity.this, addBookMarkDialog.class);
				intent.putExtra("weburl", webView.getUrl());
				intent.putExtra("title", webView.getTitle());
				intent.putExtra("table_name", DbTables.BOOKMARK_TABLE);
				startActivity(intent);
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open in this view, not in another browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("URL"));
	}
}
