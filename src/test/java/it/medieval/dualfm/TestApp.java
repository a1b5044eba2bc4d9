package it.medieval.dualfm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.admob.android.ads.az;

import it.medieval.dualfm.cache.KeyDecoder;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared set-up for tests through AMain: the ad check, the home folders, the start. */
public final class TestApp {

	/** The bytes that AMain.checkLicense hides, as AMain writes them. */
	private static final String HIDDEN = "YTE0YzY4MWUzNjRjM2M3";

	/** Sets the ad stand-in's id to what AMain's check compares with, through the same decoder. */
	public static void passAdCheck() {
		az.setId(new String(KeyDecoder.decode(HIDDEN.getBytes())));
	}

	/** Points the home folders of both pages at the supplied folders. */
	public static void setHomes(File local, File remote) {
		Prefs.init(RuntimeEnvironment.getApplication());
		Prefs.setPath("home_local", local.getPath());
		Prefs.setPath("home_remote", remote.getPath());
	}

	/** The intent with which the launcher starts the program. */
	public static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), AMain.class.getName());
	}

	/** Starts AMain as Android would and waits until both pages have loaded. */
	public static AMain start(Intent intent) {
		AMain main = Robolectric.buildActivity(AMain.class, intent).setup().get();
		idle(main);
		return main;
	}

	/** Runs the main looper until neither page has a task running. */
	public static void idle(AMain main) {
		long end = System.currentTimeMillis() + 20000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (!main.isPageBusy(1) && !main.isPageBusy(2)) {
				break;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException ex) {
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
