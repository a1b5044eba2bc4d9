package it.medieval.dualfm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import it.medieval.dualfm.files.ViewFile;
import it.medieval.library.fs.FileSystem;
import it.medieval.library.fs.FsItem;
import it.medieval.library.fs.VfsPath;

import java.lang.reflect.Field;

/**
 * Dialog that lets the user browse folders and returns the selected path.
 */
public final class ChooserDialog implements DialogInterface.OnKeyListener, DialogInterface.OnClickListener,
                                            View.OnClickListener, AdapterView.OnItemClickListener {
    // Dialog constructor variables
    final Context              context;
    final FileBrowser          state;
    private final View         rootView;
    private final TextView     pathView;
    private final TextView     emptyView;
    final ViewFile             fileList;
    private final boolean      saveMode;
    private final StringCallback       callback;
    private final ImageButton  createButton;
    private final ImageButton  bookmarkButton;
    private Button             okButton;
    
    /** Constructor */
    @SuppressWarnings("deprecation")
    private ChooserDialog(final Context context, final FileSystem root, final VfsPath rootPath,
                          final String workPath, final boolean saveMode, final StringCallback callback) {
        // Private: callers go through show(), which also builds the AlertDialog and binds the OK
        // button.
        super();
        this.saveMode = saveMode;
        this.context = context;
        this.callback = callback;
        rootView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.chooser_dialog, null);
        pathView = (TextView)      rootView.findViewById(R.dialog_chooser_id.path);
        fileList = (ViewFile)      rootView.findViewById(R.dialog_chooser_id.file);
        emptyView = (TextView)     rootView.findViewById(R.dialog_chooser_id.empty);
        createButton = (ImageButton) rootView.findViewById(R.dialog_chooser_id.createf);
        bookmarkButton = (ImageButton) rootView.findViewById(R.dialog_chooser_id.bookmark);
        state = LocaleSettings.createFileSession(context, fileList, root, rootPath, "sort_dialog", workPath);
        
        // Restore the dialog view preferences
        fileList.loadPreferences("pref_dialog");
        
        fileList.setOnItemClickListener(this);
        createButton.setOnClickListener(this);
        bookmarkButton.setOnClickListener(this);
        // Initialized before the first reload below.
        state.adapter.hideChecks();
        
        final View[] optViews = fileList.getViews();
        for (final View view : optViews) {
            ((AbsListView) view).setCacheColorHint(Color.TRANSPARENT);
        }
        
        // A failed first listing is reported but the dialog still opens; finally updates the path
        // and buttons either way.
        try {
            state.location.refreshListing();
            state.adapter.reload();
            state.adapter.notifyDataSetChanged();
        }
        catch (final Throwable ex) {
            // Show the error to user
            MessageBox.showMessage(this.context, AppResources.getString(R.string.worker_refresh_status), (ex instanceof Exception ? ex.getMessage() : ex.toString()), R.drawable.mbox_error);
        }
        finally {
            refreshViews();
        }
    }
    
    /** Refreshes the path, empty message and buttons */
    final void refreshViews() {
        // Errors are ignored because this runs from finally blocks after other failures.
        try {
            if (state.adapter.isEmpty()) {
                emptyView.setText(R.string.worker_empty_message);
            }
            else {
                emptyView.setText(null);
            }
            pathView.setText(state.location.getDescription());
            pathView.setSelected(true);
            fileList.reloadChildren();
            updateButtons();
        }
        catch (final Throwable ex) {
            // Not necessary
        }
    }
    
    /** Enables or disables the buttons based upon the location writability */
    private final synchronized void updateButtons() {
        final boolean writable = state.location.canWrite();
        
        createButton.setEnabled(writable);
        
        // okButton stays null until bindDialog runs after show(), so earlier calls only set the
        // create button. In save mode OK works only on writable locations.
        if (saveMode && okButton != null) {
            if (writable) {
                okButton.setText(R.string.common_ok);
                okButton.setEnabled(true);
            }
            else {
                okButton.setText(new StringBuilder().append(AppResources.getString(R.string.file_info_writable))
                    .append(" ").append(AppResources.getString(R.string.common_no)).toString());
                okButton.setEnabled(false);
            }
        }
    }
    
    /** Binds the dialog OK button to its object */
    private final synchronized void bindDialog(final AlertDialog alertDialog) {
        if (alertDialog != null) {
            try {
                // button1 is the positive button, which exists only once the dialog is shown.
                okButton = (Button) alertDialog.findViewById(android.R.id.button1);
                updateButtons();
            }
            catch (final Throwable ex) {
                // Not necessary
            }
        }
    }
    
    /** Show function that needs to be called to display the dialog */
    @SuppressWarnings("deprecation")
    public static final void show(final Context context, final int titleId, final int iconId, final FileSystem root,
                                  final VfsPath rootPath, final String workPath, final boolean saveMode, final StringCallback callback) {
        final ChooserDialog chooserDlg = new ChooserDialog(context, root, rootPath, workPath, saveMode, callback);
        final AlertDialog alertDlg;
        
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setNegativeButton(R.string.common_cancel, chooserDlg);
        builder.setPositiveButton(R.string.common_ok, chooserDlg);
        builder.setOnKeyListener(chooserDlg);
        // Back must never close the dialog: onKey consumes it for parent navigation, and only the
        // buttons dismiss.
        builder.setCancelable(false);
        builder.setView(chooserDlg.rootView);
        builder.setTitle(titleId);
        builder.setIcon(iconId);
        alertDlg = builder.show();
        
        // Bind the dialog to its instance
        chooserDlg.bindDialog(alertDlg);
        
        // android.R.id.custom is looked up by name to make the setView frame fill the dialog. The
        // empty view is hidden only if this succeeds; on failure the default layout stays.
        try {
            // Let the custom view container fill the dialog
            final Field field = Class.forName("android.R$id").getField("custom");
            
            field.setAccessible(true);
            alertDlg.findViewById(field.getInt(null)).setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            chooserDlg.emptyView.setVisibility(View.INVISIBLE);
        }
        catch (final Throwable ex) {
            // Not necessary
        }
    }
    
    /** Creates a folder in the current location and selects it */
    static void createFolder(final ChooserDialog dialog, final String name) {
        try {
            dialog.state.location.getFileSystem().createDirectory(dialog.state.location.getPath(), name);
            dialog.state.location.refreshListing();
            dialog.state.adapter.applyFilter(name);
            dialog.state.adapter.notifyDataSetChanged();
            
            if (name != null) {
                // The new folder is selected only if it shows up in the reloaded list.
                final int index = dialog.state.adapter.indexOfName(name);
                if (index != -1) {
                    dialog.state.fileView.setPreciseSelection(index);
                }
            }
        }
        catch (final Throwable ex) {
            // Show the error to user
            MessageBox.showMessage(dialog.context, AppResources.getString(R.string.worker_createpath_status), (ex instanceof Exception ? ex.getMessage() : ex.toString()), R.drawable.mbox_error);
        }
        finally {
            dialog.refreshViews();
        }
    }
    
    /** Opens the given path, clearing the navigation history */
    static void openPath(final ChooserDialog dialog, final String path) {
        try {
            dialog.state.location.open(path);
            dialog.state.adapter.reload();
            dialog.state.adapter.notifyDataSetChanged();
            // Saved scroll states belong to the old tree, so back after this starts at the top.
            dialog.state.history.clear();
            dialog.fileList.setPreciseSelection(0);
        }
        catch (final Throwable ex) {
            // Show the error to user
            MessageBox.showMessage(dialog.context, AppResources.getString(R.string.worker_enter_status), (ex instanceof Exception ? ex.getMessage() : ex.toString()), R.drawable.mbox_error);
        }
        finally {
            dialog.refreshViews();
        }
    }
    
    /** Handles the dialog buttons */
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // OK returns the current folder's path, not a clicked row. Cancel is reported only to
        // callbacks that are CancelableListeners.
        if (which == DialogInterface.BUTTON_POSITIVE && callback != null) {
            callback.onValue(state.location.getPath().toString());
        }
        if (which == DialogInterface.BUTTON_NEGATIVE && callback instanceof CancelableListener) {
            ((CancelableListener) callback).onCancel();
        }
    }
    
    /** Handles the create folder and bookmark buttons */
    @Override
    public final void onClick(final View view) {
        if (view == createButton) {
            InputDialog.showInputBox(context, R.string.dialog_createf_title, R.drawable.icon_createf, R.string.dialog_createf_prompt, Integer.valueOf(R.string.dialog_createf_value), new CreateFolderListener(this));
        }
        if (view == bookmarkButton) {
            // Show the bookmarks editor
            Bookmarks.showBookmarks(context, new RootChangeListener(this));
        }
    }
    
    /** Handles the onItemClick event to navigate to the next directory */
    @Override
    public final void onItemClick(final AdapterView parent, final View view, int position, final long id) {
        // Each row's tag holds its FsItem; taps on files do nothing.
        final FsItem entry = (FsItem) view.getTag();
        
        if (entry != null && entry.isFolder()) {
            // The list state is pushed before entering so back can restore the scroll position; on
            // failure the error is shown and the views are refreshed.
            try {
                // Push the current view state on history stack
                state.history.push(fileList.saveState());
                
                // Enter the new path
                state.location.enterFolder(entry.toString());
                
                // Refresh the directory listing
                state.adapter.reload();
                state.adapter.notifyDataSetChanged();
                fileList.setPreciseSelection(0);
            }
            catch (final Throwable ex) {
                // Show the error to user
                MessageBox.showMessage(context, AppResources.getString(R.string.worker_enter_status), (ex instanceof Exception ? ex.getMessage() : ex.toString()), R.drawable.mbox_error);
            }
            finally {
                refreshViews();
            }
        }
    }
    
    /**
     * Called when a key is pressed; the back key navigates to the parent folder.
     * 
     * @param dialog the DialogInterface the key has been dispatched to.
     * @param keyCode the code for the physical key that was pressed or released.
     * @param event the KeyEvent object containing full information about the event.
     *
     * @return true if the listener has consumed the event, false otherwise.
     */
    @Override
    public final boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
        boolean retStatus = false;
        
        // Only the key-up of back acts. Back is consumed even at the root, so it never reaches the
        // dialog's default close.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (!state.location.isAtRoot()) {
                try {
                    // Go to the parent folder
                    state.location.goUp();
                    
                    // Refresh the directory listing
                    state.adapter.reload();
                    state.adapter.notifyDataSetChanged();
                    
                    // With no saved state (as after openPath) the top row is selected; otherwise
                    // the position saved on entering is restored.
                    if (state.history.isEmpty()) {
                        fileList.setPreciseSelection(0);
                    }
                    else {
                        fileList.restoreState((Parcelable) state.history.pop());
                    }
                }
                catch (final Throwable ex) {
                    // Show the error to user
                    MessageBox.showMessage(context, AppResources.getString(R.string.worker_leave_status), (ex instanceof Exception ? ex.getMessage() : ex.toString()), R.drawable.mbox_error);
                }
                finally {
                    refreshViews();
                }
            }
            retStatus = true;
        }
        return retStatus;
    }
}
