/*
 * Drives file tasks synchronously against real folders made in a JUnit temporary folder, all
 * through the shared LocalFileSystem, then checks what the tasks left on disk or reported. Each
 * test writes its own UTF-8 file tree with put, runs a task with start(...) and asserts that it
 * returned true. After that it reads the files back, the last Progress passed to the listener, or
 * getResult(). The Robolectric runner lets the tasks run in a plain JVM test.
 */
package it.medieval.library.task;

import static org.junit.Assert.*;

import it.medieval.dualfm.FileType;
import it.medieval.dualfm.SearchCriteria;
import it.medieval.library.fs.FolderNavigator;
import it.medieval.library.fs.FsItem;
import it.medieval.library.fs.VfsPath;
import it.medieval.library.fs.local.LocalFileSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CopyJob, DeleteTask, ChecksumTask and ScanTask on local folders; their items' hashes and FolderNavigator. */
@RunWith(RobolectricTestRunner.class)
public class FileTasksTest {

    static final LocalFileSystem LFS = LocalFileSystem.getInstance();

    /**
     * The rule gives each test a fresh, empty root that is removed afterwards, so tests never see
     * each other's files.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static VfsPath path(File f) {
        return new VfsPath(f.getPath());
    }

    /**
     * Parent folders are created first, so a name like "d/sub/y.txt" builds the nested folders it
     * names.
     */
    static File put(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    static String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void copyAsksOnClashThenMoveAndDelete() throws Exception {
        File src = tmp.newFolder("src"), dst = tmp.newFolder("dst"), dst2 = tmp.newFolder("dst2");
        put(src, "d/x.txt", "new");
        put(src, "d/sub/y.txt", "yy");
        put(dst, "d/x.txt", "old");
        // Records the target name of every clash, in the order the copy raises them.
        final List<String> asked = new ArrayList<>();
        ConflictListener listener = query -> {
            asked.add(query.target.getName());
            // A clash on a folder gets OVERWRITE, which still lets its contents merge; a clash on
            // a file gets RENAME.
            query.setChoice(query.source.isFolder() ? ConflictPolicy.OVERWRITE : ConflictPolicy.RENAME, false);
        };

        assertTrue(new CopyJob(listener, LFS.listFolder(path(src)), LFS, path(dst), false).start(null));
        // Only d and d/x.txt already exist in dst, so sub and y.txt copy without a query.
        assertEquals(Arrays.asList("d", "x.txt"), asked);
        assertEquals("old", text(new File(dst, "d/x.txt")));
        // RENAME keeps the old file and writes the incoming one under a "[1] " prefix.
        assertEquals("new", text(new File(dst, "d/[1] x.txt")));
        assertEquals("yy", text(new File(dst, "d/sub/y.txt")));
        assertEquals("new", text(new File(src, "d/x.txt")));

        // The last argument true makes this a move; dst2 is empty, so nothing clashes and asked
        // stays at two entries.
        assertTrue(new CopyJob(listener, LFS.listFolder(path(src)), LFS, path(dst2), true).start(null));
        assertEquals(2, asked.size());
        assertFalse(new File(src, "d").exists());
        assertEquals("new", text(new File(dst2, "d/x.txt")));
        assertEquals("yy", text(new File(dst2, "d/sub/y.txt")));

        // Deleting the items listed in dst empties it but leaves dst itself.
        assertTrue(new DeleteTask(LFS.listFolder(path(dst))).start(null));
        assertEquals(0, dst.list().length);
    }

    @Test
    public void checksumGivesMd5AndCrc32() throws Exception {
        File f = put(tmp.getRoot(), "fox.txt", "The quick brown fox jumps over the lazy dog");
        FsItem item = null;
        // Leaves item null if fox.txt is not listed.
        for (FsItem i : LFS.listFolder(path(tmp.getRoot())).getFiles())
            if (i.getName().equals("fox.txt")) item = i;
        // A one-slot array lets the anonymous listener hand its last Progress back to the test.
        final Progress[] last = new Progress[1];
        assertTrue(new ChecksumTask(item).start(new Listener() {
            public void onProgress(Progress p) { }
            public void onUpdate(Progress p) { last[0] = p; }
        }));
        // On success the status is empty, and the hex digests sit in currentName (MD5) and detail
        // (CRC32), each ending in a newline.
        assertEquals("", last[0].status);
        assertEquals("9e107d9d372bb6826bd81d3542a419d6\n", last[0].currentName.toString());
        assertEquals("414fa339\n", last[0].detail.toString());
    }

    @Test
    public void scanFindsWhatCriteriaMatch() throws Exception {
        File root = tmp.newFolder("scan");
        put(root, "notes/a.txt", "a");
        put(root, "notes/b.log", "b");
        put(root, "deep/x/c.txt", "c");
        put(root, "img.png", "p");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "pack.zip")))) {
            zip.putNextEntry(new ZipEntry("inner.txt"));
            zip.write("z".getBytes());
        }
        List<FileType> docs = Arrays.asList(FileType.DOC);

        // b.log and img.png are left out and c.txt is found two folders down, so the scan
        // recurses; pack.zip is not opened here.
        assertEquals(new TreeSet<>(Arrays.asList("a.txt", "c.txt")),
                scan(root, new SearchCriteria("-b", false, docs, false, -1, -1, 0, 0)));
        // scanArchives (the "search in archives" choice) also looks inside pack.zip
        assertEquals(new TreeSet<>(Arrays.asList("a.txt", "c.txt", "inner.txt")),
                scan(root, new SearchCriteria("-b", true, docs, false, -1, -1, 0, 0)));
    }

    @Test
    public void itemsHashAsTheyEqual() throws Exception {
        put(tmp.getRoot(), "a.txt", "a");
        FsItem a = LFS.listFolder(path(tmp.getRoot())).getFiles().firstElement();
        // The two listFolder calls give separate item objects, so the set finds the second only if
        // equal items also hash alike.
        assertTrue(new HashSet<>(Arrays.asList(a)).contains(LFS.listFolder(path(tmp.getRoot())).getFiles().firstElement()));
    }

    @Test
    public void navigatorKeepsItsListingWhenAFolderCannotBeEntered() throws Exception {
        put(tmp.getRoot(), "a.txt", "a");
        FolderNavigator nav = new FolderNavigator(LFS, path(tmp.getRoot()));
        // Loads the listing that must survive the failed enter below.
        nav.refreshListing();
        try {
            nav.enterFolder("gone");
            fail("entered a missing folder");
        } catch (Exception expected) {
        }
        // After the failed enter, the path and the loaded listing are unchanged.
        assertEquals(path(tmp.getRoot()), nav.getPath());
        assertEquals("a.txt", nav.getListing().getFiles().firstElement().getName());
    }

    /**
     * Runs a ScanTask with no listener and collects the found names in a sorted set, so the
     * comparison ignores order and duplicate names count once.
     */
    static TreeSet<String> scan(File root, SearchCriteria criteria) {
        ScanTask task = new ScanTask(LFS, path(root), criteria);
        assertTrue(task.start(null));
        TreeSet<String> found = new TreeSet<>();
        for (FsItem i : task.getResult().getItems()) found.add(i.getName());
        return found;
    }
}
