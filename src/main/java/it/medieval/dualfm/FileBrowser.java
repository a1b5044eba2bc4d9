/*
 * Groups the state of one browsing pane: the list view with its adapter, a ThumbnailManager
 * obtained for that adapter, the FolderNavigator that supplies the current file system and path, a
 * key string and a history stack. The constructor attaches the adapter to the view. currentListing
 * asks the adapter to build a DirectoryListing for the navigator's current file system and path.
 */
package it.medieval.dualfm;

import android.content.Context;

import it.medieval.dualfm.files.FileListAdapter;
import it.medieval.dualfm.files.ViewFile;
import it.medieval.dualfm.media.ThumbnailManager;
import it.medieval.library.fs.DirectoryListing;
import it.medieval.library.fs.FolderNavigator;

import java.util.Stack;

public final class FileBrowser
{
	protected final ViewFile fileView;
	protected final ThumbnailManager thumbnails;
	protected final FileListAdapter adapter;
	protected final FolderNavigator location;
	protected final String hiddenKey;
	protected final Stack history;
	protected final Context context;
	
	public final DirectoryListing currentListing()
	{
		return adapter.buildSelection(location.getFileSystem(), location.getPath());
	}
	
	public FileBrowser(Context context, ViewFile fileView, FileListAdapter adapter, FolderNavigator location, String hiddenKey)
	{
		super();
		  
		this.context=context;
		this.fileView=fileView;
		this.thumbnails=ThumbnailManager.get(adapter);
		this.adapter=adapter;
		this.location=location;
		this.hiddenKey=hiddenKey;
		
		history=new Stack();
		fileView.setAdapter(adapter);
	}
	
}
