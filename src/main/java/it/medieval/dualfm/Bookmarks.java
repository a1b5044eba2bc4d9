/*
 * Keeps an ordered list of bookmarked paths in memory and mirrors it into a private
 * SharedPreferences file. Each entry is stored under its index as a string key ("0", "1", ...),
 * next to a "cur_version" int. init loads the list once. add writes one new key, while remove
 * calls save, which rewrites every key so the keys stay contiguous from zero; move changes only
 * the list until save is called. showBookmarks shows a copy of the list in a dialog. All state is
 * static, and the methods that change it are synchronized on the class.
 */
package it.medieval.dualfm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.ListView;

import it.medieval.library.fs.VfsPath;

import java.util.ArrayList;

public final class Bookmarks
{
	/**
	 * In-memory copy whose order matches the numeric keys in the preferences.
	 */
	private static final ArrayList<String> entries=new ArrayList<String>();
	private static SharedPreferences prefs=null;
	/**
	 * Stored format version: -1 when the file has no "cur_version" yet, 0x0100 once anything has
	 * been written.
	 */
	private static int version;
	
	public static final void showBookmarks(Context context, StringCallback callback)
	{
		final ArrayList<String> list;
		final AlertDialog dialog;
		final BookmarkAdapter adapter;
	    final AlertDialog.Builder builder;
	    final ListView listView;
	    
	    if (isEmpty())
	    {
	    	MessageBox.showMessageRes(context, R.string.dialog_book_title, R.string.dialog_book_empty, R.drawable.mbox_info);
	    }
	    else
	    {
	    	list=getEntries();
	    	adapter=new BookmarkAdapter(context, list);
	    	builder=new AlertDialog.Builder(context);
	    	
	    	builder.setPositiveButton(R.string.common_cancel, null);
	    	builder.setTitle(R.string.dialog_book_title);
	    	builder.setIcon(R.drawable.icon_book);
	    	builder.setCancelable(true);
	    	// The adapter holds a copy of the list, so later edits to the bookmarks do not change
	    	// a dialog that is already open.
	    	builder.setAdapter(adapter, new ListItemClickListener(callback, adapter));
	    	
	    	dialog=builder.show();
	    	listView=dialog.getListView();
	    	
	    	if (listView != null)
	    	{
	    		listView.setOnCreateContextMenuListener(adapter);
	    	}
	    	
	    }
	    
	}
	
	public static final synchronized void init(Context context)
	{
		if (Bookmarks.prefs == null)
		{
			// The preferences are opened only once; a repeated init returns without reloading.
			Bookmarks.prefs=context.getSharedPreferences("mah_bookmarks", Context.MODE_PRIVATE);
			
			try
			{
				Bookmarks.version=Bookmarks.prefs.getInt("cur_version", -1);
			}
			catch (Throwable th)
			{
				// ignore errors
			}
			
			try
			{
				load();
			}
			catch (Throwable th)
			{
				// ignore errors
			}
			
		}
		
	}
	
	public static final synchronized void add(String path)
	{
		SharedPreferences.Editor editor=null;
		
		// Duplicates are ignored, so adding a path that is already present writes nothing.
		if (!entries.contains(path))
		{
			try
			{
				editor=prefs.edit();
				
				if (version < 0x0100)
				{
					version=0x0100;
					editor.putInt("cur_version", version);
				}
				
				// The new key is the current size. With [A,B] stored as "0" and "1", a third path
				// goes under "2". This relies on the keys being contiguous, which save restores
				// after a removal.
				editor.putString(Integer.toString(entries.size()), path);
				editor.commit();
			}
			catch (Throwable th)
			{
				// ignore errors
			}
			finally
			{
				// In the finally block, so the path joins the in-memory list even when the
				// preferences write throws.
				entries.add(path);
			}
		}
		
	}
	
	public static final synchronized void remove(String path)
	{
		// save runs only when the path was actually present, so removing an unknown path touches
		// no storage.
		if (entries.remove(path))
		{
			
			try
			{
				save();
			}
			catch (Throwable th)
			{
				// ignore errors
			}
			
		}

	}
	
	private static synchronized boolean isEmpty()
	{
		return entries.isEmpty();
	}
	
	static synchronized final ArrayList<String> getEntries()
	{
		// Returns a copy, so callers can iterate it after the lock is released.
		return new ArrayList<String>(entries);
	}
	
	private static final synchronized void load()
	{
		int     i=0;
		String	key,value;

		// Reads "0", "1", "2"... and stops at the first missing key; any entries stored past a gap
		// are not loaded.
		for (i=0;;i++)
		{
			key=Integer.toString(i);
			value=prefs.getString(key, null);
			
			if (value == null)
			{
				break;
			}

			entries.add(value);
			
		}
		
		// i == 0 means no stored entries. The seeding add calls write version 0x0100, so the
		// external storage and system root defaults are added only on a first run, not after the
		// user deletes every bookmark.
		if (i == 0 && version < 0x0100)
		{
			final VfsPath sdcard=new VfsPath(Environment.getExternalStorageDirectory().toString());
			final VfsPath system=new VfsPath(Environment.getRootDirectory().toString());
			
			add(sdcard.toString());
			add(system.toString());
			
		}
		
	}

	static final synchronized void save()
	{
		SharedPreferences.Editor editor=Bookmarks.prefs.edit();
		// Clearing first drops keys left over from longer lists. After removing B from [A,B,C],
		// the stale key "2" would otherwise stay behind, and load would read C a second time.
		editor.clear();

		editor.putInt("cur_version", 0x0100);
		
		for (int i=0;i<entries.size();i++)
		{
			editor.putString(Integer.toString(i), entries.get(i));
		}

		editor.commit();
	}
	
	/**
	 * Swaps entry index with a neighbour in memory only; save() persists the change. down=true
	 * moves toward a higher index. For example [A,B,C] with move(0,true) becomes [B,A,C], while
	 * move(0,false) returns false. Fewer than two entries also returns false.
	 */
	static final synchronized boolean move(int index, boolean down)
	{
		boolean ret;
		String entry;
		final int count;
		
		final boolean up = !down;
		
		ret=false;
		count=entries.size();
		
		if (count > 1 && ((index != 0 || !up) && (index != count - 1 || !down)))
		{
			entry = entries.remove(index);
			
			if (up)
			{
				entries.add(index - 1, entry);
			}
			
			if (down)
			{
				entries.add(index + 1, entry);
			}
			
			ret=true;
		}
		
		return ret;
	}

}
