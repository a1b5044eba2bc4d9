/*
 * Checks the path from tapping an entry inside a zip to a local HTTP server answering for it, and
 * the stream hand-off inside PendingStream. The first test registers a viewer that accepts only
 * http text/plain, opens box.zip and then hello.txt, takes the URL AMain sent to that viewer and
 * fetches it twice from a worker thread while the main looper keeps running. It then expects a 404
 * for an unknown path and the port free once AMain is destroyed. The second test checks that
 * waitUntilReleased returns only when closeIfCurrent receives the stream PendingStream handed out.
 */
package it.medieval.dualfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.AbsListView;

import it.medieval.dualfm.files.ViewFile;
import it.medieval.library.fs.FsItem;
import it.medieval.library.fs.VfsPath;
import it.medieval.library.fs.local.LocalFileSystem;
import it.medieval.library.fs.local.LocalItem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 8: an archive entry opened by the HTTP method is served by server.StreamServer. */
@RunWith(RobolectricTestRunner.class)
public class StreamServerTest {

	private static final String TEXT = "hello from the archive";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Taps the entry named name on the local page, as a user does. */
	private static void tap(AMain main, String name) {
		AbsListView list = (AbsListView) ((ViewFile) main.findViewById(R.main_id.page_local)).getCurrentView();
		// A manual layout makes the list create its child rows; without it getChildCount stays
		// zero and no entry is found.
		list.layout(0, 0, 480, 800);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each row carries its FsItem as tag, so the name is read from the tag rather than the
			// row's text.
			if (name.equals(((FsItem) list.getChildAt(i).getTag()).getName())) {
				list.performItemClick(list.getChildAt(i), i, i);
				// Lets the tap's work, opening the archive or the entry, finish before the next
				// tap.
				TestApp.idle(main);
				return;
			}
		}
		throw new AssertionError(name + " not shown");
	}

	/** GETs url on another thread while the main looper runs: {status, content type, body}. */
	private static String[] get(AMain main, final String url) throws Exception {
		FutureTask<String[]> get = new FutureTask<String[]>(() -> {
			HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
			int status = http.getResponseCode();
			// Error statuses give their body through getErrorStream, which can be null; the body
			// is then the empty string.
			InputStream in = (status == 200) ? http.getInputStream() : http.getErrorStream();
			String body = (in == null) ? "" : new String(in.readAllBytes(), "UTF-8");
			return new String[] { Integer.toString(status), http.getContentType(), body };
		});
		new Thread(get).start();
		// The main looper keeps running while the worker waits for the answer; after 20 s the loop
		// stops and get() blocks until the task ends.
		for (long end = System.currentTimeMillis() + 20000; !get.isDone() && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		TestApp.idle(main);
		return get.get();
	}

	@Test
	public void servesArchiveEntryTwiceThenFreesPort() throws Exception {
		File local = tmp.newFolder("local"), remote = tmp.newFolder("remote");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(local, "box.zip")));
		zip.putNextEntry(new ZipEntry("hello.txt"));
		zip.write(TEXT.getBytes("UTF-8"));
		zip.close();
		// a viewer that takes http URLs only, so AMain opens the entry by the HTTP method
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		filter.addDataType("text/plain");
		// The activity is added first so the filter can be attached to it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
		AMain main = TestApp.start(local, remote);
		try {
			tap(main, "box.zip");
			tap(main, "hello.txt");
			// The next started intent is the one for the viewer; its data is the URL the server
			// answers on.
			String url = shadowOf(main).getNextStartedActivity().getData().toString();
			assertTrue(url, url.startsWith("http://localhost:65215/"));

			// Two fetches show that the entry can be served again after the first response has
			// completed.
			for (int i = 0; i < 2; i++) {
				String[] answer = get(main, url);
				assertEquals("200", answer[0]);
				assertEquals("text/plain", answer[1]);
				assertEquals(TEXT, answer[2]);
			}
			assertEquals("404", get(main, "http://localhost:65215/nothing")[0]);
		} finally {
			// close destroys AMain and so stops its server; being in finally, it runs even when an
			// assertion fails, so the port is not left bound.
			TestApp.close();
		}
		// Binding the same loopback port succeeds only once the server has released it; otherwise
		// this throws and the test fails.
		new ServerSocket(65215, 1, InetAddress.getLoopbackAddress()).close();
	}

	@Test
	public void streamingTaskWaitsUntilItsOwnStreamIsClosed() throws Exception {
		File file = tmp.newFile("a.txt");
		PendingStream pending = new PendingStream(0, "text/plain",
				new LocalItem(LocalFileSystem.getInstance(), null, new VfsPath(file.getParent()), file.getName(), file), null, null, null);
		// open must succeed before a task can wait for the stream to be released.
		assertTrue(pending.open());
		Thread task = new Thread(pending::waitUntilReleased);
		task.start();
		// Polls until the task is parked in WAITING, so the foreign close below happens while it
		// waits rather than before.
		while (task.getState() != Thread.State.WAITING) {
			Thread.sleep(5);
		}
		// another request ends with its own stream
		assertFalse(pending.closeIfCurrent(new ByteArrayInputStream(new byte[0])));
		// The 300 ms join shows the task still waiting after the foreign stream was rejected.
		task.join(300);
		assertTrue(task.isAlive());
		// awaitStream gives the stream PendingStream opened; closing that one returns true and
		// wakes the task within 5 s.
		assertTrue(pending.closeIfCurrent(pending.awaitStream()));
		task.join(5000);
		assertFalse(task.isAlive());
	}
}
