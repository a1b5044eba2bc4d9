package it.medieval.dualfm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public final class MimeTypeInputDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
    
    // Private members of the class
    private final AutoCompleteTextView input;
    private final StringCallback       listener;
    
    
    /**
     * Default private constructor.
     * 
     * @param input The edit box instance.
     * @param listener A listener to notify.
     */
    private MimeTypeInputDialog(AutoCompleteTextView input, StringCallback listener) {
        this.input    = input;
        this.listener = listener;
        
        // Setup the autocomplete adapter through Reflection
        String[] types = null;
        try {
            Field field;
            Class mimecls;
            
            // Retrieve the MimeTypeMap class and the 'mExtensionToMimeTypeMap' member
            mimecls = Class.forName("android.webkit.MimeTypeMap");
            // The map is read from a private field looked up by name. If the class, the field or
            // the cast fails in any way, types stays null and the field works without suggestions.
            field   = mimecls.getDeclaredField("mExtensionToMimeTypeMap");
            field.setAccessible(true);
            
            // Retrieve the mapping object and add all the MIME type values to
            // a string array
            HashMap   mtypes;
            HashSet   mtlist;
            
            // Lookup the reflected types
            mtypes = (HashMap)field.get(MimeTypeMap.getSingleton());
            // Collecting the values into a set drops duplicates, since many extensions map to the
            // same MIME type.
            mtlist = new HashSet(mtypes.values());
            
            // Add some wildcard MIME paths
            addWildcardTypes(mtlist);
            
            // Sort all the strings and indicate everything is good
            types = (String[])mtlist.toArray(new String[0]);
            // Sorting gives the dropdown an alphabetical order.
            Arrays.sort(types);
        }
        catch (Throwable t) {}
        
        // Set the autocompletion list, if present
        if (types != null) {
            input.setAdapter(new ArrayAdapter(
                input.getContext(),
                android.R.layout.simple_dropdown_item_1line,
                types));
            // A threshold of 1 shows suggestions from the first typed character.
            input.setThreshold(1);
        }
    }
    
    
    /**
     * Displays a simple (1-row) input dialog box for a MIME type. Upon
     * selection of Ok, the listener receives the entered text; if the user
     * presses the back key or Cancel, a cancelable listener is notified.
     * 
     * @param ctx The context (activity) to use.
     * @param value The initial value, as a string resource ID or a {@link CharSequence}.
     * @param listener The string callback object.
     */
    public static final void show(Context ctx, Object value, StringCallback listener) {
        // Prepare the view
        LayoutInflater inf;
        View           vg;
        inf = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        vg  = inf.inflate(R.layout.inputbox_auto, null);
        
        // Extract the components from the view
        AutoCompleteTextView txt;
        txt = (AutoCompleteTextView)vg.findViewById(R.inputbox_id.value);
        
        // Prepare the wrapper
        MimeTypeInputDialog dialog = new MimeTypeInputDialog(txt, listener);
        
        // Set the initial value and the prompt
        if (value instanceof Integer) {
            // An Integer is taken as a string resource ID; any other value must be a CharSequence.
            txt.setText(((Integer)value).intValue());
        }
        else {
            txt.setText((CharSequence)value);
        }
        ((TextView)vg.findViewById(R.inputbox_id.prompt)).setText(R.string.open_mime_title);
        // Selecting the whole initial text lets the first keystroke replace it.
        txt.selectAll();
        
        // Display the dialog
        try {
            // Errors while building or showing the dialog are swallowed, which leaves no dialog
            // and no callback.
            AlertDialog.Builder alb = new AlertDialog.Builder(ctx);
            
            // Display the simple dialog
            alb.setNegativeButton(R.string.common_cancel, dialog);
            alb.setPositiveButton(R.string.common_ok, dialog);
            alb.setOnCancelListener(dialog);
            alb.setTitle(R.string.context_openas_user);
            alb.setIcon(R.drawable.file_ghost);
            alb.setView(vg);
            alb.show();
        }
        catch (Throwable t) {}
        return;
    }
    
    /**
     * Builds a set of default MIME types using the ones available
     * in the current set; this might allow the automatic filter
     * to access these MIME types, rather than leaving the user
     * no other choice but to enter a full MIME type.
     * 
     * @param types The current MIME type set (as a {@code HashSet}).
     */
    private static final void addWildcardTypes(HashSet types) {
        String type;
        
        // Iterate over all the types in the table
        for (Iterator itr = (new HashSet(types)).iterator(); itr.hasNext(); ) {
            if ((type = (String)itr.next()).indexOf('/') != -1) {
                types.add(type.substring(0, type.indexOf('/') + 1) + "*");
            }
        }
        
        // Add the wildcard pattern
        types.add("*/*");
    }
    
    
    /**
     * Handles the cancellation as a press of the negative button.
     * 
     * @param dialog The dialog that was cancelled.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }
    
    /**
     * Notifies the callback with the operation status.
     * 
     * @param dialog The dialog that was clicked.
     * @param which The button that was clicked, or the position
     *              of the item clicked.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE && this.listener != null && this.input != null) {
            this.listener.onValue(this.input.getText().toString());
        }
        // A negative press reaches the listener only through CancelableListener, so a plain
        // StringCallback hears nothing on cancel.
        if (which == DialogInterface.BUTTON_NEGATIVE && (this.listener instanceof CancelableListener)) {
            ((CancelableListener)this.listener).onCancel();
        }
    }
}
