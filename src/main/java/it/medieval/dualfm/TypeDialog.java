/*
 * Shows one checkbox per entry of a fixed type table, the first standing for folders rather than a
 * file type, and reports the choice to a ListCallback as a list of FileType values plus a folder
 * flag. The same table drives the short labels used elsewhere: getTypeLabel capitalizes one label
 * and describeTypes joins the selected ones in table order. OK sends the checked boxes, Reset
 * sends the five default types without folders, and Cancel or dismissal sends null. Three buttons
 * set, clear or invert every box, folders included.
 */
package it.medieval.dualfm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * <code>TypeDialog</code> describes a dialog used to
 * select a file type.
 */
public final class TypeDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, View.OnClickListener {
   /**
    * Parallel to FILE_TYPES: box i is built from entry i and carries its type as tag, null for the
    * folder box.
    */
   private final CheckBox checkBoxes[];
   private final Button selectAllButton, selectNoneButton, selectInvertButton;
   /**
    * May be null; then every dialog button is ignored.
    */
   private final ListCallback listener;
   private final View dialogView;

   // File types offered by the dialog.
   private static final TypeLabel FILE_TYPES[] = new TypeLabel[] {
                                          new TypeLabel(R.string.type_full_folder,R.string.type_short_folder,null),
                                          new TypeLabel(R.string.type_full_image,R.string.type_short_image,FileType.IMAGE),
                                          new TypeLabel(R.string.type_full_audio,R.string.type_short_audio,FileType.AUDIO),
                                          new TypeLabel(R.string.type_full_video,R.string.type_short_video,FileType.VIDEO),
                                          new TypeLabel(R.string.type_full_archive,R.string.type_short_archive,FileType.ARCHIVE),
                                          new TypeLabel(R.string.type_full_document,R.string.type_short_document,FileType.DOC),
                                          new TypeLabel(R.string.type_full_application,R.string.type_short_application,FileType.APP),
                                          new TypeLabel(R.string.type_full_font,R.string.type_short_font,FileType.FONT),
                                          new TypeLabel(R.string.type_full_theme,R.string.type_short_theme,FileType.THEME),
                                          new TypeLabel(R.string.type_full_database,R.string.type_short_database,FileType.DATABASE),
                                          new TypeLabel(R.string.type_full_unknown,R.string.type_short_unknown,FileType.UNKNOWN)
                                        };

   // Instances are created by show().
   private TypeDialog(Context context, List checked, boolean folderCheck, ListCallback listener, int flags) {
      this.listener = listener;
      
      final LayoutInflater inflater;
      
      inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      dialogView = inflater.inflate(R.layout.type_dialog,null);

      final LinearLayout layout;
      
      layout = (LinearLayout)dialogView.findViewById(R.dialog_type_id.layout);
      
      selectAllButton = (Button)dialogView.findViewById(R.dialog_type_id.select_all);
      selectNoneButton = (Button)dialogView.findViewById(R.dialog_type_id.select_none);
      selectInvertButton = (Button)dialogView.findViewById(R.dialog_type_id.select_invert);
      
      // These buttons sit inside the dialog's own view, so they change the boxes without going
      // through onClick(DialogInterface, int).
      selectAllButton.setOnClickListener(this);
      selectNoneButton.setOnClickListener(this);
      selectInvertButton.setOnClickListener(this);
      
      // Generates one check-box for each file type.
      checkBoxes = new CheckBox[FILE_TYPES.length];
      
      int index;
      
      index = 0;
      // The label comes from fullLabel and the tag from type. onClick reads the tag back to
      // tell the folder entry from file types.
      for(TypeLabel spec : FILE_TYPES) {
         checkBoxes[index] = new CheckBox(context);
         checkBoxes[index].setTextAppearance(context,R.style.TextSearchDialogCheck);
         checkBoxes[index].setText(spec.fullLabel);
         checkBoxes[index].setTag(spec.type);
         layout.addView(checkBoxes[index],LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
         index += 1;
      }
      
      // File boxes are checked by membership of their FileType in the caller's list, the folder
      // box by folderCheck; a null list leaves every file box unchecked.
      for(CheckBox checkBox : checkBoxes) {
         FileType type = (FileType)checkBox.getTag();
         
         if(type != null)
            checkBox.setChecked(checked != null && checked.contains(type));
         else
            checkBox.setChecked(folderCheck);
      }
   }
   
   /**
    * Returns a short localized <code>FileType</code> label.
    * 
    * @param type The <code>FileType</code> object.
    * @return The localized <code>FileType</code> label.
    */
   public static final String getTypeLabel(FileType type) {
      for(TypeLabel spec : FILE_TYPES) {
         // The null check keeps a null argument from matching the folder entry, so null falls
         // through to the unknown label below.
         if(spec.type != null && spec.type == type) {
            String typeName;
            
            typeName = AppResources.getString(spec.shortLabel);
            
            // Only the first character is uppercased, so a label starting with a lowercase letter
            // gets a capital; an empty or null label is returned unchanged, and the fallback below
            // is not capitalized.
            if(typeName != null && typeName.length() > 0) {
               char chr;
               
               chr = Character.toUpperCase(typeName.charAt(0));
               
               typeName = chr + typeName.substring(1);
            }
            return typeName;
         }
      }
      return AppResources.getString(R.string.type_short_unknown);
   }
   
   /**
    * Builds a readable, comma separated list of the selected types.
    */
   public static final String describeTypes(List selectedTypes, boolean folderCheck) {
      StringBuilder types = new StringBuilder();
      
      // Output follows table order, not selection order: with folders checked and a list of VIDEO
      // then IMAGE, it gives the folder, image and video short labels joined by ", ", with the
      // first character uppercased.
      for(TypeLabel spec : FILE_TYPES) {
         if((spec.type != null && selectedTypes != null && selectedTypes.contains(spec.type) == true) ||
            (spec.type == null && folderCheck == true)) {
            if(types.length() > 0)
               types.append(", ");
            types.append(AppResources.getString(spec.shortLabel));
         }
      }
      
      // With nothing selected the undefined text is appended as is, without capitalizing.
      if(types.length() > 0)
         types.setCharAt(0,Character.toUpperCase(types.charAt(0)));
      else
         types.append(AppResources.getString(R.string.common_undefined));
      
      return types.toString();
   }

   /**
    * Pop up type dialog.
    * 
    * @param context The context of the activity.
    * @param selectedTypes The list of selected types (as <code>FileType</code> objects).
    * @param folderCheck <code>true</code> if folders should be checked.
    * @param listener The ListCallback object used to get the notification of result.
    */
   public static final void show(Context context, List selectedTypes, boolean folderCheck, ListCallback listener) {
      AlertDialog.Builder builder;
      TypeDialog dialog;
      
      dialog = new TypeDialog(context,selectedTypes,folderCheck,listener,0);
      builder = new AlertDialog.Builder(context);
      
      // Negative, neutral and positive arrive in onClick as BUTTON2, BUTTON3 and BUTTON1.
      builder.setNegativeButton(R.string.common_cancel,dialog);
      builder.setNeutralButton(R.string.common_reset,dialog);
      builder.setPositiveButton(R.string.common_ok,dialog);
      builder.setOnCancelListener(dialog);
      builder.setIcon(R.drawable.icon_type);
      builder.setView(dialog.dialogView);
      builder.setTitle(R.string.search_type);
      builder.show();
   }

   /**
    * Fills a list with default file types.
    * 
    * @param types The list <code>ArrayList</code> instance.
    * @return Always <code>false</code> (used to set the <code>folderCheck</code> value).
    */
   public static final boolean fillDefaultTypes(List types) {
      // A null list is skipped and false is still returned; a non-null list loses its previous
      // contents first.
      if(types != null) {
         types.clear();
         types.add(FileType.IMAGE);
         types.add(FileType.AUDIO);
         types.add(FileType.VIDEO);
         types.add(FileType.ARCHIVE);
         types.add(FileType.DOC);
      }
      return false;
   }
   
   @Override
   public void onCancel(DialogInterface dialog) {
      // Dismissal is treated as Cancel, so the listener still gets a null list and can release its
      // busy flag.
      onClick(dialog,DialogInterface.BUTTON2);
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      if(listener != null) {
         if(which == DialogInterface.BUTTON1) {
            ArrayList types;
            boolean folderCheck;
            
            // A fresh list is built on each OK, in FILE_TYPES order, with the folder box turned
            // into the flag rather than a list entry.
            types = new ArrayList();
            folderCheck = false;
            
            for(CheckBox checkBox : checkBoxes) {
               if(checkBox.isChecked() == true) {
                  FileType fileType;
                  
                  // The tag was set in the constructor from the table entry; null marks the folder
                  // box.
                  fileType = (FileType)checkBox.getTag();
                  
                  if(fileType == null)
                     folderCheck = true;
                  else
                     types.add(fileType);
               }
            }
   
            listener.accept(types,folderCheck);
         } else if(which == DialogInterface.BUTTON3) {
            // Reset reports the defaults straight away rather than only resetting the boxes.
            ArrayList items = new ArrayList();
            
            TypeDialog.fillDefaultTypes(items);
            listener.accept(items,false);
         } else if(which == DialogInterface.BUTTON2) {
            // Null marks a cancel, as opposed to an empty list, which would mean nothing selected.
            listener.accept(null,false);
         }
      }
   }
   
   @Override
   public void onClick(View view) {
      if(view == selectAllButton) {
         for(CheckBox checkBox : checkBoxes)
            checkBox.setChecked(true);
      }
      
      if(view == selectNoneButton) {
         for(CheckBox checkBox : checkBoxes)
            checkBox.setChecked(false);
      }
      
      if(view == selectInvertButton) {
         // Each box flips on its own, folder box included; for example, folders and images checked
         // become every other entry checked.
         for(CheckBox checkBox : checkBoxes)
            checkBox.setChecked(!checkBox.isChecked());
      }
   }
}
