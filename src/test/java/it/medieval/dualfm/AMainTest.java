/*
 * Starts the main screen on two temporary home folders. It checks that there are two tabs, that
 * the title follows the current tab's folder, and that each page lists its folder's contents.
 */
package it.medieval.dualfm;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Issue 4: the main screen starts from its launcher and shows both home folders. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.TabActivityShadow.class, RealTabs.TabHostShadow.class, RealTabs.TabSpecShadow.class })
public class AMainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startsWithBothHomeFolders() throws Exception {
		File local = tmp.newFolder("local"), remote = tmp.newFolder("remote");
		new File(local, "sub").mkdir();
		new File(local, "a.txt").createNewFile();
		new File(remote, "b.txt").createNewFile();
		AMain main = TestApp.start(local, remote);

		assertEquals(2, main.getTabWidget().getTabCount());
		assertEquals(local.getPath() + "/", main.getTitle().toString());
		// The folder "sub" is expected before "a.txt", although "a.txt" sorts first by name, so
		// folders are listed ahead of files.
		assertEquals(Arrays.asList("sub", "a.txt"), TestApp.names(main, R.main_id.page_local));
		// Switching to tab 1 makes the title follow the remote folder.
		main.getTabHost().setCurrentTab(1);
		assertEquals(remote.getPath() + "/", main.getTitle().toString());
		assertEquals(Arrays.asList("b.txt"), TestApp.names(main, R.main_id.page_remote));
	}
}
