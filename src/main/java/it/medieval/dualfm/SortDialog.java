/*
 * Shows a dialog for choosing up to two sort keys out of five columns. Each column's order is 0
 * for none, 1 for ascending or 2 for descending, and activeSorts holds the chosen columns in
 * priority order with any empty slots at the end. A tap on a column updates these, then the title
 * and the icons. The buttons send the listener a new SelectionSet, the default set, or null on
 * cancel and back.
 */
package it.medieval.dualfm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import it.medieval.dualfm.cache.FileSizes;

public final class SortDialog
  implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, View.OnClickListener {
    /**
     * Set only after the dialog is shown, under this object's lock; updateTitle checks it under
     * the same lock and skips the title until then.
     */
    private AlertDialog dialog;
    private final SelectionListener listener;
    private final View view;
    private final CheckBox checkBox;
    /**
     * Sized by the number of SortField values; the constructor fills slots 0 to 4.
     */
    private final SortColumn[] columns;
    /**
     * Two slots: index 0 is the primary key, index 1 the secondary.
     */
    private final SortColumn[] activeSorts;
 
  private SortDialog(Context context, boolean showCheck, SelectionSet selection, SelectionListener selectionListener, int dummy) {
        this.listener = selectionListener;
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = layoutInflater.inflate(R.layout.sort_dialog, null);
        checkBox = (CheckBox)view.findViewById(R.dialog_sort_id.check);
        if (!showCheck) {
            checkBox.setVisibility(View.GONE);
        }
   
        columns = new SortColumn[SortField.values().length];
        columns[0] = new SortColumn(SortField.Type, R.string.sort_col_type, 
            (TextView)view.findViewById(R.dialog_sort_id.num_type), 
            (ImageButton)view.findViewById(R.dialog_sort_id.btn_type), 
            (TextView)view.findViewById(R.dialog_sort_id.txt_type));
        columns[1] = new SortColumn(SortField.Name, R.string.sort_col_name, 
            (TextView)view.findViewById(R.dialog_sort_id.num_name), 
            (ImageButton)view.findViewById(R.dialog_sort_id.btn_name), 
            (TextView)view.findViewById(R.dialog_sort_id.txt_name));
        columns[2] = new SortColumn(SortField.Size, R.string.sort_col_size, 
            (TextView)view.findViewById(R.dialog_sort_id.num_size), 
            (ImageButton)view.findViewById(R.dialog_sort_id.btn_size), 
            (TextView)view.findViewById(R.dialog_sort_id.txt_size));
        columns[3] = new SortColumn(SortField.Date, R.string.sort_col_date, 
            (TextView)view.findViewById(R.dialog_sort_id.num_date), 
            (ImageButton)view.findViewById(R.dialog_sort_id.btn_date), 
            (TextView)view.findViewById(R.dialog_sort_id.txt_date));
        columns[4] = new SortColumn(SortField.Ext, R.string.sort_col_ext, 
            (TextView)view.findViewById(R.dialog_sort_id.num_ext), 
            (ImageButton)view.findViewById(R.dialog_sort_id.btn_ext), 
            (TextView)view.findViewById(R.dialog_sort_id.txt_ext));
     
        // A null selection starts from the default set.
        activeSorts = new SortColumn[2];
        SelectionSet currentSet;
        if (selection == null) {
            currentSet = SelectionSet.defaultSet();
        } else {
            currentSet = selection;
        }
        
        // The mix flag is loaded even when the box is hidden, and onClick sends its state back
        // either way.
        checkBox.setChecked(currentSet.isMix());
       
        int activeIndex;
        activeIndex = 0;
        // Each selection sets its column's order; only the first two matching selections get a
        // slot. For example, Name descending then Size ascending gives Name order 2 in slot 0 and
        // Size order 1 in slot 1.
        for (SelectionItem singleSelection : currentSet.getSelections()) {
            SortColumn matchColumn = columnFor(singleSelection.type);
            if (matchColumn != null) {
                int direction;
                // 1 = ascending, 2 = descending
                if (singleSelection.ascending) {
                    direction = 1;
                } else {
                    direction = 2;
                }
                matchColumn.order = direction;
                if (activeIndex < activeSorts.length) {
                    activeSorts[activeIndex] = matchColumn;
                    activeIndex++;
                }
            }
        }
        
        // All three views of a column carry the column as their tag, so onClick(View) finds the
        // column from whichever view was tapped.
        for (SortColumn columnItem : columns) {
            columnItem.numView.setTag(columnItem);
            columnItem.button.setTag(columnItem);
            columnItem.textView.setTag(columnItem);
            columnItem.numView.setOnClickListener(this);
            columnItem.button.setOnClickListener(this);
            columnItem.textView.setOnClickListener(this);
        }
        
        refreshColumns();
    }

    /**
     * Counts from the start and stops at the first empty or unordered slot, relying on
     * removeActive keeping empty slots at the end.
     */
    private final int countActive() {
        int count = 0;
        while (count < activeSorts.length && activeSorts[count] != null && activeSorts[count].order != 0) {
            count++;
        }
        return count;
    }

    /**
     * With null as target, this finds the first empty slot.
     */
    private final int indexOfActive(SortColumn target) {
        int i = 0;
        while (i < activeSorts.length) {
            if (activeSorts[i] == target) {
                return i;
            }
            i++;
        }
        return -1;
    }

    private final SortColumn columnFor(SortField field) {
        for (SortColumn col : columns) {
            if (col != null && col.type == field) {
                return col;
            }
        }
        return null;
    }

    /**
     * Clears the removed column's order and shifts the later slots down, putting newCol in the
     * last slot. For example, [Name, Size] with idx 0 and newCol Date becomes [Size, Date] and
     * Name shows no arrow.
     */
    private final void removeActive(int idx, SortColumn newCol) {
        activeSorts[idx].order = 0;
        for (int i = idx; i < activeSorts.length - 1; i++) {
            activeSorts[i] = activeSorts[i + 1];
        }
        activeSorts[activeSorts.length - 1] = newCol;
    }

    public static final void show(Context context, SelectionSet selectionSet, SelectionListener listener) {
        showDialog(context, true, false, selectionSet, listener, 0);
    }

    /**
     * showCheck only decides whether the check box is visible, and okLabel swaps the Sort label
     * for OK. show() passes true and false.
     */
    public static final void showDialog(Context context, boolean showCheck, boolean okLabel, SelectionSet selection, SelectionListener listener, int unused) {
        // show() calls this with the sort label and a visible check box.
        SortDialog dialog = new SortDialog(context, showCheck, selection, listener, 0);
        int positiveBtn = okLabel ? R.string.common_ok : R.string.common_sort;

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        
        builder.setNegativeButton(R.string.common_cancel, dialog);
        builder.setNeutralButton(R.string.common_reset, dialog);
        builder.setPositiveButton(positiveBtn, dialog);
        builder.setOnCancelListener(dialog);
        builder.setIcon(R.drawable.icon_sort);
        
        // The real title is set by updateTitle once the shown dialog has been stored.
        builder.setTitle(FileSizes.blankPadding());
        builder.setView(dialog.view);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        synchronized (dialog) {
            dialog.dialog = alertDialog;
        }
        dialog.updateTitle();
    }

    /**
     * Icons follow the order values, and the number shows the 1-based slot, e.g. the column in
     * slot 1 shows "2"; inactive columns show an empty number.
     */
    private final void refreshColumns() {
        for (SortColumn col : columns) {
            if (col != null) {
                if (col != null) {
                    switch (col.order) {
                        case 0:
                            col.button.setImageResource(R.drawable.sort_none);
                            break;
                        case 1:
                            col.button.setImageResource(R.drawable.sort_asc);
                            break;
                        case 2:
                            col.button.setImageResource(R.drawable.sort_desc);
                            break;
                        default:
                            col.button.setImageDrawable(null);
                            break;
                    }
                }
                int activeIdx = indexOfActive(col);
                String labelNum = (activeIdx != -1 && col.order != 0) ? Integer.toString(activeIdx + 1) : "";
                col.numView.setText(labelNum);
            }
        }
    }

    private final void updateTitle() {
        String message = null;
        int active = countActive();
        // The title format takes lowercased column labels and direction words, one pair per active
        // key.
        switch (active) {
            case 0:
                message = AppResources.getString(R.string.sort_title_0);
                break;
            case 1:
                String field = AppResources.getString(activeSorts[0].labelRes).toLowerCase();
                String dir = AppResources.getString(activeSorts[0].order == 1 ? R.string.sort_dir_asc : R.string.sort_dir_desc);
                message = String.format(AppResources.getString(R.string.sort_title_1), field, dir);
                break;
            case 2:
                String field1 = AppResources.getString(activeSorts[0].labelRes).toLowerCase();
                String dir1 = AppResources.getString(activeSorts[0].order == 1 ? R.string.sort_dir_asc : R.string.sort_dir_desc);
                String field2 = AppResources.getString(activeSorts[1].labelRes).toLowerCase();
                String dir2 = AppResources.getString(activeSorts[1].order == 1 ? R.string.sort_dir_asc : R.string.sort_dir_desc);
                message = String.format(AppResources.getString(R.string.sort_title_2), field1, dir1, field2, dir2);
                break;
        }
        synchronized (this) {
            if (dialog != null) {
                dialog.setTitle(message);
            }
        }
    }

    /**
     * Back or outside cancel is treated as the Cancel button, so the listener also gets null then.
     */
    public void onCancel(DialogInterface dialog) {
        onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }

    public void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                int activeCount = countActive();
                // The array is sized by countActive and filled in slot order, so the primary key
                // comes first and order 1 maps to ascending.
                SelectionItem[] selections = new SelectionItem[activeCount];
                int idx = 0;
                for (SortColumn colEntry : activeSorts) {
                    if (colEntry != null && colEntry.order != 0) {
                        selections[idx++] = new SelectionItem(colEntry.type, colEntry.order == 1);
                    }
                }
                listener.onSelectionChanged(new SelectionSet(selections, checkBox.isChecked()));
            } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                // Reset sends the default set straight away, without reading the current dialog
                // choices.
                listener.onSelectionChanged(SelectionSet.defaultSet());
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                listener.onSelectionChanged(null);
            }
        }
    }

    public void onClick(View clickedView) {
        if (clickedView != null) {
            SortColumn col = (SortColumn) clickedView.getTag();
            if (col != null) {
                int activeIdx = indexOfActive(col);
                // A column not yet chosen starts ascending and takes the first empty slot; with
                // both slots full, the primary is dropped and the new column becomes secondary.
                if (activeIdx == -1) {
                    col.order = 1;
                    int emptySlot = indexOfActive(null);
                    if (emptySlot != -1) {
                        activeSorts[emptySlot] = col;
                    } else {
                        removeActive(0, col);
                    }
                } else {
                    // A chosen column goes from 1 to 2 on a tap; a third tap reaches 3 and removes
                    // it, leaving its slot empty, e.g. [Name, Size] with Name removed becomes
                    // [Size, empty].
                    int newOrder = activeSorts[activeIdx].order + 1;
                    activeSorts[activeIdx].order = newOrder;
                    boolean validOrder = (newOrder == 0 || newOrder == 1 || newOrder == 2);
                    if (!validOrder) {
                        removeActive(activeIdx, null);
                    }
                }
                updateTitle();
                refreshColumns();
            }
        }
    }
}
