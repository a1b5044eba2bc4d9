/*
 * Shows one text view with the program's name followed by the package's version name, which is
 * read from the package manager each time the activity is created.
 */
package it.medieval.dualfm;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/** About screen: the program's name and the package's version. */
public final class AAbout extends Activity {

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String version;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			// If the package lookup fails, the version is empty, so the text is the name followed
			// by a trailing space.
			version = "";
		}
		TextView text = new TextView(this);
		text.setText(getString(R.string.app_name) + " " + version);
		setContentView(text);
	}
}
