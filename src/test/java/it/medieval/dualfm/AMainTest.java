package it.medieval.dualfm;

import static org.junit.Assert.assertEquals;

import android.widget.Adapter;
import android.widget.AdapterView;

import it.medieval.dualfm.files.ViewFile;
import it.medieval.library.fs.FsItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 4: the main screen starts from its launcher and shows both home folders. */
@RunWith(RobolectricTestRunner.class)
public class AMainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Names of the entries that the page's current view lists, in order. */
	static List<String> names(AMain main, int pageId) {
		Adapter adapter = ((AdapterView<?>) ((ViewFile) main.findViewById(pageId)).getCurrentView()).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((FsItem) adapter.getItem(i)).getName());
		}
		return names;
	}

	@Test
	public void startsWithBothHomeFolders() throws Exception {
		File local = tmp.newFolder("local"), remote = tmp.newFolder("remote");
		new File(local, "sub").mkdir();
		new File(local, "a.txt").createNewFile();
		new File(remote, "b.txt").createNewFile();
		TestApp.passAdCheck();
		TestApp.setHomes(local, remote);
		AMain main = TestApp.start(TestApp.launcher());

		assertEquals(2, main.getTabWidget().getTabCount());
		assertEquals(local.getPath(), main.getTitle().toString());
		assertEquals(Arrays.asList("sub", "a.txt"), names(main, R.main_id.page_local));
		main.getTabHost().setCurrentTab(1);
		assertEquals(remote.getPath(), main.getTitle().toString());
		assertEquals(Arrays.asList("b.txt"), names(main, R.main_id.page_remote));
	}
}
