/*
 * Runs the program once without asserting anything: it takes the launcher intent or, when the file
 * property is set, a VIEW intent for that file aimed at AMain, then starts AMain through TestApp.
 * Each page's title and entries are printed, and the window's decor view is drawn into a PNG under
 * target.
 */
package it.medieval.dualfm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The program's start (mvn -q test -Dtest=Start [-Dfile=path]): builds AMain as Android would, from the
 * launcher intent or from a VIEW intent for the file, prints what the screen shows and saves it as
 * target/start.png (drawn with -Drobolectric.graphicsMode=NATIVE, where Robolectric has that mode).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.TabActivityShadow.class, RealTabs.TabHostShadow.class, RealTabs.TabSpecShadow.class })
public class Start {

	@Test
	public void start() throws Exception {
		String file = System.getProperty("file");
		Intent intent = TestApp.launcher();
		if (file != null) {
			// setComponent keeps the intent explicit so Robolectric builds AMain instead of
			// resolving the VIEW action; the absolute path gives a complete file URI.
			intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file).getAbsoluteFile())).setComponent(intent.getComponent());
		}
		AMain main = TestApp.start(intent);
		// start(Intent) does not call passAdCheck, so AMain can finish at once; only the screen is
		// then saved.
		if (main.isFinishing()) {
			System.out.println("AMain finished: its ad check failed (the ad SDK stand-in reports no publisher id).");
		} else {
			int[] pages = { R.main_id.page_local, R.main_id.page_remote };
			for (int i = 0; i < pages.length; i++) {
				// Making each tab current puts that page's folder in the title; tab 0 is restored
				// afterwards for the picture.
				main.getTabHost().setCurrentTab(i);
				System.out.println("Tab " + (i + 1) + " of " + main.getTabWidget().getTabCount() + ", title: " + main.getTitle());
				for (String name : TestApp.names(main, pages[i])) {
					System.out.println("  " + name);
				}
			}
			main.getTabHost().setCurrentTab(0);
		}
		View screen = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and createBitmap rejects a zero width
		// or height.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target", "start.png");
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen saved as " + png.getPath());
	}
}
