/*
 * Asks the user how to resolve a name clash between a source and a target item during a file task.
 * The constructor fills a two-column view with name, location, date and size for each side. show
 * wraps that view in a non-cancelable dialog whose three buttons pass SKIP, OVERWRITE or RENAME to
 * the ConflictQuery. Tapping any detail text opens a second dialog with the full text and a
 * clipboard button.
 */
package it.medieval.dualfm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import it.medieval.dualfm.cache.FileSizes;
import it.medieval.library.fs.FileSystem;
import it.medieval.library.fs.FsItem;
import it.medieval.library.archive.ArchiveReader;
import it.medieval.library.fs.search.SearchFileSystem;
import it.medieval.library.task.ConflictPolicy;
import it.medieval.library.task.ConflictQuery;

import java.text.DateFormat;
import java.util.Date;

public final class CollisionDialog
  implements Dialog.OnClickListener, View.OnClickListener {
  private final View dialogView;
  private final ConflictQuery query;
  /**
   * Read at click time, so the user can tick it any time before choosing.
   */
  private final CheckBox rememberBox;

  private CollisionDialog(Context context, ConflictQuery conflictQuery) {
    LayoutInflater layoutInflater;
    layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.dialogView = layoutInflater.inflate(R.layout.collision_dialog, null);
    this.query = conflictQuery;
    FsItem src = conflictQuery.source;
    FsItem dst = conflictQuery.target;
    this.rememberBox = (CheckBox)this.dialogView.findViewById(R.dialog_collision_id.remember);
    TextView srcHead = (TextView)this.dialogView.findViewById(R.dialog_collision_id.src_head);
    TextView srcName = (TextView)this.dialogView.findViewById(R.dialog_collision_id.src_name);
    TextView srcPath = (TextView)this.dialogView.findViewById(R.dialog_collision_id.src_path);
    TextView srcDate = (TextView)this.dialogView.findViewById(R.dialog_collision_id.src_date);
    TextView srcSize = (TextView)this.dialogView.findViewById(R.dialog_collision_id.src_size);
    TextView dstHead = (TextView)this.dialogView.findViewById(R.dialog_collision_id.dst_head);
    TextView dstName = (TextView)this.dialogView.findViewById(R.dialog_collision_id.dst_name);
    TextView dstPath = (TextView)this.dialogView.findViewById(R.dialog_collision_id.dst_path);
    TextView dstDate = (TextView)this.dialogView.findViewById(R.dialog_collision_id.dst_date);
    TextView dstSize = (TextView)this.dialogView.findViewById(R.dialog_collision_id.dst_size);
    // All eight detail views route to onClick(View), which shows their full text.
    srcName.setOnClickListener(this);
    srcPath.setOnClickListener(this);
    srcDate.setOnClickListener(this);
    srcSize.setOnClickListener(this);
    dstName.setOnClickListener(this);
    dstPath.setOnClickListener(this);
    dstDate.setOnClickListener(this);
    dstSize.setOnClickListener(this);
    // A null source or target leaves that column's views as the layout defines them.
    if (src != null) {
      String srcType;
      if (src.isFile()) {
        srcType = AppResources.getString(R.string.file_info_type_file);
      } else {
        srcType = AppResources.getString(R.string.file_info_type_path);
      }
      srcHead.setText(String.format(AppResources.getString(R.string.dialog_coll_srchead), new Object[] {srcType  }));
      srcName.setText(src.getName());
      srcPath.setText(formatLocation(src));
      srcDate.setText(formatDate(src));
      srcSize.setText(formatSize(src));
    }
    if (dst != null) {
      String dstType;
      if (dst.isFile()) {
        dstType = AppResources.getString(R.string.file_info_type_file);
      } else {
        dstType = AppResources.getString(R.string.file_info_type_path);
      }
      dstHead.setText(String.format(AppResources.getString(R.string.dialog_coll_dsthead), new Object[] {dstType  }));
      dstName.setText(dst.getName());
      dstPath.setText(formatLocation(dst));
      dstDate.setText(formatDate(dst));
      dstSize.setText(formatSize(dst));
    }
  }

  private static final String formatLocation(FsItem file) {
    FileSystem fs;
    String path;
    fs = file.getFileSystem();
    path = file.getPath().toString();
    // Items found by a search get the path_search text, formatted with 1, put in front of the
    // path.
    if (fs instanceof SearchFileSystem) {
      StringBuilder sb = new StringBuilder(String.valueOf(String.format(AppResources.getString(R.string.path_search), new Object[] {
        Integer.valueOf(1)  })));
      path = sb.append(path).toString();
    }
    else if(fs instanceof ArchiveReader) {
      // For archive contents, the archive comment is cut to its last segment and put in angle
      // brackets, e.g. comment "/sdcard/a.zip" and path "/x/y" give "<a.zip>/x/y"; a null comment
      // gives "<>/x/y".
      StringBuilder sb = new StringBuilder("<");
      String comment = ((ArchiveReader)fs).getComment();
      int index;
      if (comment != null) {
        // keep only the last path segment
        index = comment.lastIndexOf('/');
        if (index != -1)
          comment = comment.substring(index + 1);
      }
      else
        comment = "";
      path = sb.append(comment).append(">").append(path).toString();
    }
    return path;
  }

  /**
   * android.R.id.button2 is the negative button, labelled overwrite or merge. It stays enabled
   * only when both items exist and agree on both isFile and isFolder, so a file is never
   * offered to overwrite a folder or the reverse. Any error leaves the button as it was.
   */
  private final synchronized void updateButtons(Dialog dialog) {
      if(dialog != null)
	  {
		  
		  try{
		  Button btn = (Button)dialog.findViewById(android.R.id.button2);
		  if (btn != null)
		  {
			  FsItem source = this.query.source;
			  FsItem target = this.query.target;
	  		  boolean sameKind = source != null && target != null && source.isFile() == target.isFile() && source.isFolder() == target.isFolder();
			  btn.setEnabled(sameKind);
		  }
	  }catch(Throwable ex){}
		  
      }
  }

  /**
   * Builds and shows the dialog; updateButtons must run after show because the buttons are only in
   * the dialog's views once it is shown.
   */
  public static final void show(Context context, ConflictQuery query) {
		CollisionDialog dialog = new CollisionDialog(context, query);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		int actionTextId;
		// The negative button reads merge for a folder target and overwrite otherwise, but both
		// lead to OVERWRITE in onClick.
		if (query.target != null && query.target.isFolder()) {
			actionTextId = R.string.dialog_coll_btn_merge;
		} else {
			actionTextId = R.string.dialog_coll_btn_overwrite;
		}
		builder.setNegativeButton(actionTextId, dialog);
		builder.setPositiveButton(R.string.dialog_coll_btn_rename, dialog);
		builder.setNeutralButton(R.string.dialog_coll_btn_skip, dialog);
		builder.setTitle(R.string.dialog_coll_title);
		builder.setIcon(R.drawable.mbox_warn);
		// Not cancelable, so the back key cannot close it; the user has to pick one of the three
		// buttons.
		builder.setCancelable(false);
		builder.setView(dialog.dialogView);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		dialog.updateButtons(alertDialog);
		WakeLocks.init(context);WakeLocks.acquireWakeUp();
	}

  /**
   * A time that is zero, negative or unreadable shows as unknown.
   */
  private static final String formatDate(FsItem item) {
    long lastModified = 0L;
    try {
      lastModified = item.getLastModified();
    } catch (Throwable ex) {
    }
    if (lastModified > 0L) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(lastModified));
    } else {
        return AppResources.getString(R.string.common_unknown);
    }
	  }

  /**
   * Sizes of 1024 and up show the scaled form followed by the exact count in parentheses, smaller
   * sizes only the count, and a negative size shows unknown.
   */
  private static final String formatSize(FsItem item) {
	        long size = getSizeSafe(item);
	        return size >= 0L ? 
	            (size >= 1024L ? 
	                new StringBuilder(String.valueOf(FileSizes.formatSize(size))).append(" (").append(FileSizes.formatCount(size)).append(")").toString() : 
	                FileSizes.formatCount(size)) : 
	            AppResources.getString(R.string.common_unknown);
	    }
  
  /**
   * A failed getSize gives -1; a folder reporting 0 also becomes -1, so it shows unknown rather
   * than zero, while a zero-byte file still shows its count of 0.
   */
  private static long getSizeSafe(FsItem item) {
	        long size = -1L;
	        try {
	            size = item.getSize();
	        } catch (Throwable t) { }
	        
	        if (size == 0L && item.isFolder()) {
	            size = -1L;
	        }
	        
	        return size;
	    }
  
  /**
   * The remember box state goes along with every choice.
   */
  public final void onClick(DialogInterface dlg, int buttonId) {
	  // Any other button id, such as a dismiss, sets no choice.
	  switch (buttonId) {
	  default:
		  return;
	  case DialogInterface.BUTTON_NEUTRAL:
		  query.setChoice(ConflictPolicy.SKIP, rememberBox.isChecked());
		  return;
	  case DialogInterface.BUTTON_NEGATIVE:
		  query.setChoice(ConflictPolicy.OVERWRITE, rememberBox.isChecked());
		  return;
	  case DialogInterface.BUTTON_POSITIVE:
		  query.setChoice(ConflictPolicy.RENAME, rememberBox.isChecked());
	  }
  }

  /**
   * Ignores views that are not TextViews; any failure while building the popup is swallowed,
   * leaving the conflict dialog as it was.
   */
  public final void onClick(View view) {
	if(view instanceof TextView)
	{
	TextView tv = (TextView)view;
	
		
	try{
		
	
	AlertDialog.Builder b = new AlertDialog.Builder(tv.getContext());
	b.setNegativeButton(R.string.common_cancel, null);
	b.setPositiveButton(R.string.common_clipboard, new ClipboardClickListener(tv));
	// The popup title is the view's tag cast to String, and its message is the full text of the
	// tapped view.
	b.setTitle((String)view.getTag());
	b.setMessage(tv.getText());
	b.setIcon(R.drawable.mbox_info);
	b.show();
	}catch( Throwable e){} }
  }
}
