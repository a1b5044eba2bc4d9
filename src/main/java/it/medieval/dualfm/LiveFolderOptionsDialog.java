/*
 * Collects the options of a live folder in an AlertDialog and hands them to a
 * LiveFolderOptionsListener: a name, an icon, a type choice and a sort. show builds an instance,
 * which inflates the layout and wires its views, and registers that same instance as the listener
 * for OK, Cancel and the back key. Clicking the sort label, text or button opens SortDialog
 * through a SettingsSortListener that wraps this dialog. updateSortText rebuilds the sort summary
 * from sortSpec. On OK the callback gets the typed name, the icon resource at the spinner
 * position, whether the list option is checked and the current sortSpec; every other outcome calls
 * onCancel.
 */
package it.medieval.dualfm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

public final class LiveFolderOptionsDialog implements
    DialogInterface.OnCancelListener, DialogInterface.OnClickListener, View.OnClickListener {
    
    // Parent context (activity, live folder, service)
    private final Context context;
    
    // Result callback
    private final LiveFolderOptionsListener callback;
    
    // Android dialog state
    private final View view;
    
    // Dialog components
    private final EditText nameField;
    private final TextView sortLabel, sortText;
    private final ImageButton sortButton;
    private final RadioGroup typeGroup;
    private final Spinner iconSpinner;
    
    // Currently defined sort
    SelectionSet sortSpec;
    
    
    // List of ordinal columns
    private static int[] columnOrdinals;
    
    // List of the available live folder icons
    static final int[] iconIds = new int[] {
        R.drawable.path_none,
        R.drawable.path_image,
        R.drawable.path_audio,
        R.drawable.path_video,
        R.drawable.path_doc,
        R.drawable.path_love,
        R.drawable.path_world,
        R.drawable.path_ok,
        R.drawable.path_info,
        R.drawable.path_warn,
        R.drawable.path_root,
        R.drawable.path_home,
        R.drawable.path_data,
        R.drawable.path_cache,
        R.drawable.path_external,
        R.drawable.path_lock,
        R.drawable.path_gear,
        R.drawable.path_window,
        R.drawable.path_pcamera,
        R.drawable.path_vcamera,
        R.drawable.path_share,
        R.drawable.path_red,
        R.drawable.path_green,
        R.drawable.path_blue,
    };
    
    
    /**
     * Default, private constructor used internally.
     * @param context The context
     * @param sort The current sort specification
     * @param callback Callback for the result
     */
    private LiveFolderOptionsDialog(Context context, SelectionSet sort, LiveFolderOptionsListener callback) {
        // The sort specification may be null; updateSortText then treats it as having no sort
        // keys.
        this.context  = context;
        this.sortSpec = sort;
        this.callback = callback;
        
        // Load the layout resource
        LayoutInflater inf = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.view          = inf.inflate(R.layout.live_folder_options, null);
        
        // Locate the components and set their initial state
        nameField     = (EditText)this.view.findViewById(R.live_folder_options_id.txt_name);
        sortLabel     = (TextView)this.view.findViewById(R.live_folder_options_id.lbl_sort);
        sortText      = (TextView)this.view.findViewById(R.live_folder_options_id.txt_sort);
        sortButton    = (ImageButton)this.view.findViewById(R.live_folder_options_id.btn_sort);
        typeGroup     = (RadioGroup)this.view.findViewById(R.live_folder_options_id.grp_type);
        iconSpinner   = (Spinner)this.view.findViewById(R.live_folder_options_id.cmb_icon);
        
        // Setup the spinner component
        iconSpinner.setPromptId(R.string.hlf_options_icon);
        // Spinner positions are used directly as indexes into iconIds in onClick, so the adapter's
        // items must stay in the same order as that array.
        iconSpinner.setAdapter(new IconSpinnerAdapter(context));
        
        // Set the callbacks on the sorting objects
        sortLabel.setOnClickListener(this);
        sortText.setOnClickListener(this);
        sortButton.setOnClickListener(this);
        
        // Setup the sort text
        updateSortText();
    }
    
    
    /**
     * Returns a label associated with the selection item specified.
     * 
     * @param sort The selection item to retrieve the label for.
     * @return A resource ID for the string label.
     */
    private static final int directionLabel(SelectionItem sort) {
        return (sort.ascending ? R.string.sort_dir_asc : R.string.sort_dir_desc);
    }
    
    /**
     * Displays the live folder options dialog.
     * 
     * @param ctx The Android context.
     * @param sort Current sort specification.
     * @param callback Callback for selection.
     */
    public static final void show(Context ctx, SelectionSet sort, LiveFolderOptionsListener callback) {
        // The same object serves as the button and cancel listener, so the views that onClick
        // reads on OK belong to this one instance.
        LiveFolderOptionsDialog dialog = new LiveFolderOptionsDialog(ctx, sort, callback);
        
        // Create the actual dialog and specify the buttons
        AlertDialog.Builder alb = new AlertDialog.Builder(ctx);
        
        // Display the dialog
        alb.setNegativeButton(R.string.common_cancel, dialog);
        alb.setPositiveButton(R.string.common_ok, dialog);
        alb.setOnCancelListener(dialog);
        alb.setTitle(R.string.hlf_options_title);
        alb.setIcon(R.drawable.path_gear);
        alb.setView(dialog.view);
        alb.show();
        return;
    }
    
    /**
     * Returns the label associated with the selection item.
     * 
     * @param sort A selection item.
     * @return A resource ID for the value.
     */
    private static final int columnLabel(SelectionItem sort) {
        int resid;
        // The enum ordinal is first mapped through columnOrdinalMap to a fixed code from 1 to 5,
        // so the labels do not depend on the declaration order of the SortField constants. An
        // ordinal with no code reads 0 and falls through to the sort_title_0 label.
        switch (columnOrdinalMap()[sort.type.ordinal()]) {
            case 1: resid = R.string.sort_col_type; break;
            case 2: resid = R.string.sort_col_name; break;
            case 3: resid = R.string.sort_col_size; break;
            case 4: resid = R.string.sort_col_date; break;
            case 5: resid = R.string.sort_col_ext; break;
            default: resid = R.string.sort_title_0; break;
        }
        return resid;
    }
    
    /**
     * Updates the sort text.
     */
    final void updateSortText() {
        // Retrieve the current sort spec
        SelectionItem[] sort = (sortSpec != null) ? sortSpec.getSelections() : new SelectionItem[0];
        
        // ...and update the text
        String txt;
        // Only zero, one or two sort keys get a summary: a null sortSpec counts as zero keys, and
        // three or more keys leave the text empty. For one key sorting by name ascending, the
        // sort_title_1 format receives the lowercased sort_col_name string and the sort_dir_asc
        // string.
        switch (sort.length) {
            case 0:
                txt = AppResources.getString(R.string.sort_title_0);
                break;
            case 1:
                txt = String.format(AppResources.getString(R.string.sort_title_1),
                    AppResources.getString(columnLabel(sort[0])).toLowerCase(),
                    AppResources.getString(directionLabel(sort[0])));
                break;
            case 2:
                txt = String.format(AppResources.getString(R.string.sort_title_2),
                    AppResources.getString(columnLabel(sort[0])).toLowerCase(),
                    AppResources.getString(directionLabel(sort[0])),
                    AppResources.getString(columnLabel(sort[1])).toLowerCase(),
                    AppResources.getString(directionLabel(sort[1])));
                break;
            default:
                txt = "";
                break;
        }
        sortText.setText(txt);
    }
    
    // Returns the column ordinal map
    private static int[] columnOrdinalMap() {
        int[] cols;
        // The map is built once on first use and kept in the static columnOrdinals; any ordinal
        // not assigned below stays 0.
        if ((cols = columnOrdinals) == null) {
            cols = new int[SortField.values().length];
            
            // Each assignment has its own catch of NoSuchFieldError. A constant that cannot be
            // resolved at run time therefore leaves only its own entry at 0 and does not stop the
            // rest of the map from being built.
            try {
                cols[SortField.Date.ordinal()] = 4;
            }
            catch (NoSuchFieldError e) {}
            try {
                cols[SortField.Ext.ordinal()] = 5;
            }
            catch (NoSuchFieldError e) {}
            try {
                cols[SortField.Name.ordinal()] = 2;
            }
            catch (NoSuchFieldError e) {}
            try {
                cols[SortField.Size.ordinal()] = 3;
            }
            catch (NoSuchFieldError e) {}
            try {
                cols[SortField.Type.ordinal()] = 1;
            }
            catch (NoSuchFieldError e) {}
            columnOrdinals = cols;
        }
        return cols;
    }
    
    /**
     * Defines the behaviour for the "Back" button.
     * 
     * @param dialog The parent dialog.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        // The back key reports a cancellation, the same as the Cancel button; with no callback
        // nothing happens.
        if (callback != null)
            callback.onCancel();
    }
    
    /**
     * Defines the behaviour for the OK and Cancel buttons.
     * 
     * @param dialog The parent dialog.
     * @param which The button identifier (OK or Cancel).
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (callback != null) {
            // Any button other than the positive one is reported as a cancellation.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // The icon is iconIds at the spinner's selected position. The boolean argument is
                // true only when the checked radio button is opt_type_list.
                callback.onSelected(
                    nameField.getText().toString(),
                    iconIds[iconSpinner.getSelectedItemPosition()],
                    typeGroup.getCheckedRadioButtonId() == R.live_folder_options_id.opt_type_list,
                    sortSpec);
            }
            else callback.onCancel();
        }
    }
    
    /**
     * Opens the sort dialog when the sort label, text or button is clicked.
     * 
     * @param view The view that was clicked.
     */
    @Override
    public final void onClick(View view) {
        if (view == sortLabel || view == sortText || view == sortButton) {
            // The current sortSpec is passed as the starting selection, and the
            // SettingsSortListener is given this dialog instance.
            SortDialog.showDialog(context, false, true, sortSpec, new SettingsSortListener(this), 0);
        }
    }
}
