package it.medieval.library.fs;

import static org.junit.Assert.*;

import it.medieval.library.fs.local.LocalFileSystem;
import it.medieval.library.fs.search.SearchFileSystem;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FolderNavigatorTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void openLeavesNestedFileSystems() throws Exception {
        File target = tmp.newFolder("target");
        LocalFileSystem local = LocalFileSystem.getInstance();
        FolderNavigator nav = new FolderNavigator(local, new VfsPath(tmp.getRoot().getPath()));
        nav.pushFileSystem(new SearchFileSystem(new DirectoryListing(local, new VfsPath(tmp.getRoot().getPath()))));
        nav.open(target.getPath());
        assertSame(local, nav.getFileSystem());
        assertEquals(new VfsPath(target.getPath()), nav.getPath());
        assertNotNull(nav.getListing());
    }
}
