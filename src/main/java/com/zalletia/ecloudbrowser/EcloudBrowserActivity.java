package com.zalletia.ecloudbrowser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.tv.gazer.R;
import com.zalletia.bookmark.DbTables;

/** Shows the page of the "URL" extra, with a button that adds the page to the bookmarks. */
public class EcloudBrowserActivity extends Activity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		Button addButton = new Button(this);
		addButton.setText(R.string.add_bookmark);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EcloudBrowserActivity.this, addBookMarkDialog.class);
				intent.putExtra("weburl", webView.getUrl());
				intent.putExtra("title", webView.getTitle());
				intent.putExtra("table_name", DbTables.BOOKMARK_TABLE);
				startActivity(intent);
			}
		});
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open in this view, not in another browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("URL"));
		root.addView(addButton);
		root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
	}
}
