package android.support.v4.a;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for an obfuscated support-library Fragment: the real support Fragment under the short
 * names the app's fragments call. The lifecycle methods call the overridable hooks a(...), m()
 * and b(...); the other short names forward to the Fragment getters and starters.
 */
public class h extends Fragment {

	/** onCreateView. */
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return a(inflater, container, savedInstanceState);
	}

	/** onResume. */
	public void m() {
	}

	@Override
	public void onResume() {
		super.onResume();
		m();
	}

	/** onContextItemSelected. */
	public boolean b(MenuItem item) {
		return false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return b(item);
	}

	/** getActivity. */
	public final FragmentActivity d() {
		return getActivity();
	}

	/** getResources. */
	public final Resources e() {
		return getResources();
	}

	/** getString. */
	public final String a(int resId) {
		return getString(resId);
	}

	/** startActivity. */
	public void a(Intent intent) {
		startActivity(intent);
	}

	/** startActivityForResult. */
	public void a(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}
}
