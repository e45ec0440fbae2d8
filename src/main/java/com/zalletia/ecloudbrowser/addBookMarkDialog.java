/*
 * Activity with title and address fields that saves a new bookmark into the table named by the
 * table_name extra. The weburl and title extras prefill the fields. OK stores the pair unless that
 * URL is already in the table, and both buttons close the activity.
 */
package com.zalletia.ecloudbrowser;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalletia.bookmark.Bookmark;
import com.zalletia.bookmark.BookmarkDatabase;
import com.zalletia.bookmark.DbTables;
import com.zalletia.escreen.util.AppLog;
import com.tv.gazer.R;

public class addBookMarkDialog extends Activity {

	private Button cancelButton;
	private Button okButton;
	private EditText addressInput;
	private EditText titleInput;
	private BookmarkDatabase bookmarkStore;
	/**
	 * Target table used when the caller sends no table_name extra.
	 */
	private String tableName = DbTables.BOOKMARK_TABLE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.browser_add_bookmark);

		bookmarkStore = BookmarkDatabase.getInstance(addBookMarkDialog.this);

		TextView fakeTitle = (TextView) findViewById(R.id.fake_title);
		String url = getIntent().getStringExtra("weburl");
		String title = getIntent().getStringExtra("title");

		// The extra, when given, replaces the field's default. Only the bookmark table name, in any
		// letter case, gets the add-bookmark heading. Any other name gets the web-url heading.
		if (getIntent().getStringExtra("table_name") != null)
			tableName = getIntent().getStringExtra("table_name");
		AppLog.log("table name is " + tableName);
		if (tableName != null
				&& tableName.equalsIgnoreCase(DbTables.BOOKMARK_TABLE)) {
			fakeTitle.setText(getString(R.string.add_bookmark));
		} else {
			fakeTitle.setText(getString(R.string.add_web_url));
		}

		if (url == null || url.length() < 7) {
			url = "http://";
		}

		addressInput = (EditText) findViewById(R.id.address);
		titleInput = (EditText) findViewById(R.id.title);
		cancelButton = (Button) findViewById(R.id.cancel);
		okButton = (Button) findViewById(R.id.OK);

		addressInput.setText(url);
		titleInput.setText(title);

		cancelButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				addBookMarkDialog.this.finish();
			}
		});

		okButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// check text is not null
				if (titleInput.getText() == null
						|| titleInput.getText().length() < 1)
					return;

				// Both fields need at least one character; if either is empty, OK does nothing and
				// the activity stays open.
				String title = titleInput.getText().toString();
				if (addressInput.getText() == null
						|| addressInput.getText().length() < 1) {
					return;
				}
				String url = addressInput.getText().toString();

				// A URL already in the table keeps its old entry and title, and the activity still
				// closes as if it had saved.
				if (!bookmarkStore.containsUrl(url, tableName)) {
					Bookmark bookmark = new Bookmark(title, url);
					bookmarkStore.addBookmark(bookmark, tableName);
				}

				addBookMarkDialog.this.finish();
			}
		});
	}
}
