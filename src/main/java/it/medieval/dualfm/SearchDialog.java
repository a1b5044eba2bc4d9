/*
 * Builds the search form, restores its last values from a per-id preferences file and lets the
 * user edit file types, size bounds and date bounds through separate picker dialogs. show creates
 * the instance and the alert dialog; the constructor restores preferences before filling the value
 * labels. Each picker answers through onSizeSet, onDateSet or accept, which update the field,
 * refresh its label and clear the busy flag set when the picker opened. When a callback is set,
 * Find saves the form and sends the criteria, while Cancel, Reset and dismissal send null.
 */
package it.medieval.dualfm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <code>SearchDialog</code> implements the dialog frontend to the search engine.
 */
public final class SearchDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, View.OnClickListener, SizeCallback, DateCallback, ListCallback {
   /**
    * True when folders are among the selected types; kept apart from the types list because the
    * folder entry has no FileType.
    */
   private boolean folderCheck;
   /**
    * When false the archive checkbox is hidden and Find always sends false for archive search,
    * whatever state was restored.
    */
   private final boolean showArchive;
   /**
    * Size limits in bytes. They are set by the size pickers and shown with
    * setSizeValue. -1 means no limit.
    */
   private long maxSize;
   private long minSize;
   /**
    * Date bounds as produced by DateDialog, both here and in olderDate; 0 means no bound and is
    * shown as undefined.
    */
   private long newerDate;
   private long olderDate;
   /**
    * Set when a picker opens and cleared by whichever picker callback fires, so a second tap
    * cannot open another picker while one is pending.
    */
   private final AtomicBoolean busy;
   /**
    * Selects the preferences file "db_find_parm_" followed by this number, so each id keeps its
    * own saved search.
    */
   private final int prefId;
   private final Context context;
   private final View dialogView;
   private final EditText searchText;
   private final CheckBox archiveBox;
   /**
    * Raw list of FileType values, filled from preferences or defaults and refilled in place by
    * accept.
    */
   private final ArrayList types;
   private final ImageButton typeButton;
   private final ImageButton greaterButton;
   private final ImageButton lowerButton;
   private final ImageButton newerButton;
   private final ImageButton olderButton;
   private final TextView typeTitle;
   private final TextView greaterTitle;
   private final TextView lowerTitle;
   private final TextView newerTitle;
   private final TextView olderTitle;
   private final TextView typeValue;
   private final TextView greaterValue;
   private final TextView lowerValue;
   private final TextView newerValue;
   private final TextView olderValue;
   /**
    * When null, every dialog button does nothing, not even saving preferences.
    */
   private final SearchCallback searchCallback;
   
   // Instances are created by show().
   private SearchDialog(Context context, boolean showArchive, SearchCallback callback, int prefId) {
      LayoutInflater inflater;
      
      this.context = context;
      this.showArchive = showArchive;
      this.searchCallback = callback;
      this.prefId = prefId;
      
      busy = new AtomicBoolean();
      types = new ArrayList();
      
      inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      dialogView = inflater.inflate(R.layout.search_dialog,null);
      
      // Views are looked up before restorePreferences runs, because restoring writes the search
      // text and archive checkbox directly.
      searchText = (EditText)dialogView.findViewById(R.dialog_search_id.search_value);
      archiveBox = (CheckBox)dialogView.findViewById(R.dialog_search_id.chk_archive);
      
      typeButton = (ImageButton)dialogView.findViewById(R.dialog_search_id.type_button);
      greaterButton = (ImageButton)dialogView.findViewById(R.dialog_search_id.greater_button);
      lowerButton = (ImageButton)dialogView.findViewById(R.dialog_search_id.lower_button);
      newerButton = (ImageButton)dialogView.findViewById(R.dialog_search_id.newer_button);
      olderButton = (ImageButton)dialogView.findViewById(R.dialog_search_id.older_button);
      
      typeTitle = (TextView)dialogView.findViewById(R.dialog_search_id.type_title);
      greaterTitle = (TextView)dialogView.findViewById(R.dialog_search_id.greater_title);
      lowerTitle = (TextView)dialogView.findViewById(R.dialog_search_id.lower_title);
      newerTitle = (TextView)dialogView.findViewById(R.dialog_search_id.newer_title);
      olderTitle = (TextView)dialogView.findViewById(R.dialog_search_id.older_title);
      
      typeValue = (TextView)dialogView.findViewById(R.dialog_search_id.type_value);
      greaterValue = (TextView)dialogView.findViewById(R.dialog_search_id.greater_value);
      lowerValue = (TextView)dialogView.findViewById(R.dialog_search_id.lower_value);
      newerValue = (TextView)dialogView.findViewById(R.dialog_search_id.newer_value);
      olderValue = (TextView)dialogView.findViewById(R.dialog_search_id.older_value);
      
      // Restore preferences (if present).
      if(restorePreferences() == false) {
         // No stored search: sizes start unbounded, the date fields keep their default 0, and the
         // type list gets TypeDialog's defaults with folders unchecked.
         maxSize = minSize = -1L;
         folderCheck = TypeDialog.fillDefaultTypes(types);
      }

      // Attach listeners to interface for events
      typeButton.setOnClickListener(this);
      greaterButton.setOnClickListener(this);
      lowerButton.setOnClickListener(this);
      newerButton.setOnClickListener(this);
      olderButton.setOnClickListener(this);
      
      typeTitle.setOnClickListener(this);
      greaterTitle.setOnClickListener(this);
      lowerTitle.setOnClickListener(this);
      newerTitle.setOnClickListener(this);
      olderTitle.setOnClickListener(this);

      typeValue.setOnClickListener(this);
      greaterValue.setOnClickListener(this);
      lowerValue.setOnClickListener(this);
      newerValue.setOnClickListener(this);
      olderValue.setOnClickListener(this);
      
      // Fill the form.
      setTypeValue(this.typeValue,types,folderCheck);
      setSizeValue(greaterValue,minSize);
      setSizeValue(lowerValue,maxSize);
      setDateValue(newerValue,newerDate);
      setDateValue(olderValue,olderDate);
      
      // The box is only hidden; its restored checked state is still saved on Find.
      if(this.showArchive == false)
         archiveBox.setVisibility(CheckBox.GONE);
   }
   
   /**
    * Popup the search dialog.
    * 
    * @param context The <code>Context</code> of the activity.
    * @param showArchive Decides if checkbox for searching in archives should be displayed or not.
    * @param callback The <code>SearchCallback</code> object that will receive notification of the search begin.
    * @param prefId Unique identifier for preferences.
    */
   public static final void show(Context context, boolean showArchive, SearchCallback callback, int prefId) {
      AlertDialog.Builder builder;
      SearchDialog dialog;
      
      dialog = new SearchDialog(context,showArchive,callback,prefId);
      builder = new AlertDialog.Builder(context);

      // With the BUTTON constants, negative reports BUTTON2, neutral BUTTON3 and positive BUTTON1,
      // which onClick(DialogInterface, int) maps to cancel, reset and find; the same instance also
      // receives back-key cancels.
      builder.setNegativeButton(R.string.common_cancel,dialog);
      builder.setNeutralButton(R.string.common_reset,dialog);
      builder.setPositiveButton(R.string.common_find,dialog);
      builder.setOnCancelListener(dialog);
      builder.setIcon(R.drawable.menu_find);
      builder.setTitle(R.string.menu_both_find);
      builder.setView(dialog.dialogView);
      builder.show();
   }

   /**
    * Helper method used to set the value of a size field.
    */
   private static final void setSizeValue(TextView textView, long value) {
      // Both 0 and the -1 no-limit value fall to the else branch and show the undefined text in
      // the nulled style; only a positive size is formatted.
      if(value > 0L) {
         textView.setTextAppearance(textView.getContext(),R.style.TextSearchDialogValued);
         textView.setText(SizeDialog.formatSize(value));
      } else {
         textView.setTextAppearance(textView.getContext(),R.style.TextSearchDialogNulled);
         textView.setText(AppResources.getString(R.string.common_undefined));
      }
   }

   /**
    * Helper method used to set the value of the selected file types.
    */
   private static final void setTypeValue(TextView textView, List types, boolean folderCheck) {
      // The nulled style marks an empty selection, but folders alone still count as a selection;
      // the text always comes from describeTypes, which supplies the undefined word when nothing
      // is picked.
      if(types.isEmpty() == true && folderCheck == false)
         textView.setTextAppearance(textView.getContext(),R.style.TextSearchDialogNulled);
      else
         textView.setTextAppearance(textView.getContext(),R.style.TextSearchDialogValued);
      
      textView.setText(TypeDialog.describeTypes(types,folderCheck));
   }

   /**
    * Helper method to restore the search parameters from the preferences.
    */
   private boolean restorePreferences() {
      // Returns whether a saved search exists; when it does it overwrites types, text, archive
      // box, folder flag, sizes and dates, and when it does not it touches nothing, leaving the
      // constructor to apply defaults.
      SharedPreferences sp;
      String prefName;
      boolean found;
      int version;
      
      // Open preferences.
      prefName = "db_find_parm_" + Integer.toString(prefId);
      sp = context.getSharedPreferences(prefName,Context.MODE_PRIVATE);
      version = sp.getInt("version",0);
      
      // Preferences are present if a version or the "dataok" flag is stored.
      found = (version != 0 || sp.getBoolean("dataok",false) == true);
      
      if(found == true) {
         int index;
         
         // Collect file types.
         types.clear();
         index = 0;
         
         // Types are stored as file0, file1 and so on; reading stops at the first missing index,
         // so a gap drops every later entry.
         while(sp.contains("file" + Integer.toString(index))) {
            int code;
            
            code = sp.getInt("file" + Integer.toString(index),0);
            
            // Version 0 stored the codes with an offset of 0x010000.
            if(version == 0) {
               // Example: a stored 0x010002 becomes 2, while any code below 0x010000 turns
               // negative and is replaced.
               code -= 0x010000;
               if(code < 0)
                  code = 0x090000;
            }
            
            // Saving writes FileType.codeOf values, and this reads them back through
            // FileType.fromCode.
            types.add(FileType.fromCode(code));
            index += 1;
         }
         
         // Gets other fields.
         searchText.setText(sp.getString("text",""));
         archiveBox.setChecked(sp.getBoolean("arch",false));
         folderCheck = sp.getBoolean("folder",false);
         
         // Missing size keys default to -1 and missing date keys to 0, the same no-limit values
         // the constructor uses.
         minSize = sp.getLong("greater",-1L);
         maxSize = sp.getLong("lower",-1L);
         newerDate = sp.getLong("newer",0L);
         olderDate = sp.getLong("older",0L);
      }
      return found;
   }
   
   /**
    * Helper method used to set the value of the date fields.
    */
   private static final void setDateValue(TextView textView, long value) {
      if(value != 0L) {
         String date = DateDialog.describeDate(value);
         
         textView.setTextAppearance(textView.getContext(),R.style.TextSearchDialogValued);
         textView.setText(date);
      } else {
         textView.setTextAppearance(textView.getContext(),R.style.TextSearchDialogNulled);
         textView.setText(AppResources.getString(R.string.common_undefined));
      }
   }
   
   // Called by the size pickers to notify of new values.
   @Override
   public final void onSizeSet(int code, long value) {
      // A negative value changes nothing, though busy is still cleared below; for a size, a picked
      // 0 is stored as -1, so it and the default both mean no limit, and setSizeValue shows either
      // as undefined.
      if(value >= 0L) {
         switch(code) {
            // These codes match the ones passed to SizeDialog.show in onClick(View).
            case 2730:
               minSize = (value > 0L) ? value : -1L;
               setSizeValue(greaterValue,value);
               break;
            
            case 3003:
               maxSize = (value > 0L) ? value : -1L;
               setSizeValue(lowerValue,value);
               break;
         }
      }
      // Cleared on every call, unknown codes included, so the form is not left locked once a
      // picker answers.
      busy.set(false);
   }
   
   // Collects selected types and reflect value.
   @Override
   public final void accept(List items, boolean folderCheck) {
      // A null list, as TypeDialog sends on Cancel, keeps the current selection and only releases
      // busy.
      if(items != null) {
         this.setTypeValue(this.typeValue,items,folderCheck);
         // The final field is cleared and refilled rather than reassigned, so the same list object
         // is later saved and passed into SearchCriteria.
         this.types.clear();
         this.types.addAll(items);
         this.folderCheck = folderCheck;
      }
      busy.set(false);
   }
   
   // Collects selected dates and reflect values.
   @Override
   public final void onDateSet(int code, long value) {
      // A negative value is ignored; 0 and positive values are stored and shown.
      if(value >= 0L) {
         switch(code) {
            // These codes match the ones passed to DateDialog.show in onClick(View). A picked 0
            // clears the limit.
            case 3276:
               setDateValue(newerValue,value);
               newerDate = value;
               break;

            case 3549:
               setDateValue(olderValue,value);
               olderDate = value;
               break;
         }
      }
      // Released whatever the code, as in onSizeSet.
      busy.set(false);
   }
   
   // Process cancel.
   @Override
   public final void onCancel(DialogInterface dialog) {
      // Dismissing with back counts as Cancel, so the callback still receives null.
      onClick(dialog,DialogInterface.BUTTON2);
   }
   
   // Process dialog buttons.
   @Override
   public final void onClick(DialogInterface dialog, int which) {
      if(searchCallback != null) {
         switch(which) {
            // Find: persist the whole form, then start the search with the same values.
            case DialogInterface.BUTTON1: { // OK
               SharedPreferences sp;
               SearchCriteria searchParms;
               SharedPreferences.Editor editor;
               String prefName;
               int index;
               
               // Open preferences.
               prefName = "db_find_parm_" + Integer.toString(prefId);
               sp = context.getSharedPreferences(prefName,Context.MODE_PRIVATE);
               // Clearing first removes fileN keys left from a longer earlier list, which
               // restorePreferences would otherwise read back.
               editor = sp.edit();
               
               // Clears preferences.
               editor.clear();
               
               // Stores file types.
               index = 0;
               // The index advances with the iterator, so keys run densely from file0, matching
               // the stop-at-first-gap read.
               for(Iterator i = types.iterator(); i.hasNext(); index += 1)
                  editor.putInt("file" + Integer.toString(index),FileType.codeOf((FileType)i.next()));
               
               // Stores the rest of preferences.
               editor.putString("text",searchText.getText().toString());
               editor.putBoolean("arch",archiveBox.isChecked());
               editor.putBoolean("folder",folderCheck);
               
               // Unset sizes are saved as -1 and unset dates as 0; the nonzero version written
               // below makes the next restore find the data and skip the version-0 offset.
               editor.putLong("greater",minSize);
               editor.putLong("lower",maxSize);
               editor.putLong("newer",newerDate);
               editor.putLong("older",olderDate);
               
               // Current version is 2.
               editor.putInt("version",2);
               
               // Commit preferences.
               editor.commit();
               
               // Start the search.
               searchParms = new SearchCriteria(
                                             searchText.getText().toString(),
                                             (showArchive == true ? archiveBox.isChecked() : false),
                                             types,
                                             folderCheck,
                                             minSize,
                                             maxSize,
                                             newerDate,
                                             olderDate
                                           );
               searchCallback.search(searchParms);
            }
            break;
            
            case DialogInterface.BUTTON2: { // Cancel
               // Null tells SearchCallback to start nothing.
               searchCallback.search(null);
            }
            break;
            
            // Reset wipes the saved search, so the next show falls back to defaults because
            // restorePreferences then finds neither a version nor the dataok flag; the open form's
            // fields are not changed here.
            case DialogInterface.BUTTON3: { // Reset
               SharedPreferences sp;
               SharedPreferences.Editor editor;
               String prefName;
               
               prefName = "db_find_parm_" + Integer.toString(prefId);
               sp = context.getSharedPreferences(prefName,Context.MODE_PRIVATE);
               editor = sp.edit();
               editor.clear();
               editor.commit();
               // As with Cancel, no search starts.
               searchCallback.search(null);
            }
            break;
         }
      }
   }
   
   // Process clicks on buttons.
   @Override
   public final void onClick(View view) {
      // getAndSet lets only the first tap through until a picker callback clears the flag.
      if(busy.getAndSet(true) == false) {
         // The title, value and button of a row all open the same picker. Each size or date picker
         // also receives the opposite field's value, for example maxSize for the greater picker
         // and olderDate for the newer picker.
         if(view == typeButton || view == typeTitle || view == typeValue)
            TypeDialog.show(view.getContext(),types,folderCheck,this);
         else if(view == greaterButton || view == greaterTitle || view == greaterValue)
            SizeDialog.show(view.getContext(),R.string.search_greater,minSize,0L,maxSize,this,2730);
         else if(view == lowerButton || view == lowerTitle || view == lowerValue)
            SizeDialog.show(view.getContext(),R.string.search_lower,maxSize,minSize,0L,this,3003);
         else if(view == newerButton || view == newerTitle || view == newerValue)
            DateDialog.show(view.getContext(),R.string.search_newer,newerDate,0L,olderDate,this,3276);
         else if(view == olderButton || view == olderTitle || view == olderValue)
            DateDialog.show(view.getContext(),R.string.search_older,olderDate,newerDate,0L,this,3549);
      }
   }
}
