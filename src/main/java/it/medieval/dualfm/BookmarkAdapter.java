/*
 * Turns a list of bookmark path strings into rows that show a name and a parent path, with up and
 * down buttons to reorder them and a long-press removal prompt. getView splits each path and tags
 * the buttons with signed 1-based positions. onClick decodes the tag and asks Bookmarks to move
 * the entry. On success it reloads the whole list from Bookmarks and saves it. onCreateContextMenu
 * adds no menu items; it opens a confirmation dialog whose OK button hands the adapter and the
 * full path to RemoveItemListener.
 */
package it.medieval.dualfm;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

/** Creates list items for the bookmark list. */
final class BookmarkAdapter extends ArrayAdapter implements View.OnClickListener, View.OnCreateContextMenuListener {

    // View inflater to use for list items
    private final LayoutInflater inflater;

    /** Constructs an adapter for path strings. */
    public BookmarkAdapter(Context context, ArrayList items) {
        super(context, R.layout.bookmark_item, R.bookmark_title_id.name, items);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /** Splits a path string in its name and path, returns null if input is not a valid path. */
    private static String[] splitPath(String item) {
        final String parts[];
        if (item == null) {
            parts = null;
        } else if (item.equals("/")) {
            parts = new String[2];
            parts[0] = "<root>";
            parts[1] = "/";
        } else if (item.length() < 2) {
            parts = null;
        } else {
            parts = new String[2];
            // The search starts before the last character, so one trailing character (normally
            // '/') is skipped. For "/sdcard/music/" (length 14) it finds the slash at index 7,
            // which gives the name "music" and the path "/sdcard/". If there is no earlier slash,
            // slash is -1, the name is everything but the last character and the path is empty.
            final int slash = item.lastIndexOf('/', item.length() - 2);
            parts[0] = item.substring(slash + 1, item.length() - 1);
            parts[1] = item.substring(0, slash + 1);
        }
        return parts;
    }

    /** Overrides base implementation, view is reused whenever possible. */
    @Override
    public final View getView(int position, View reuseView, ViewGroup parent) {
        View itemView;
        if (reuseView != null) {
            itemView = reuseView;
        } else {
            itemView = inflater.inflate(R.layout.bookmark_item, null);
        }
        final ImageButton upButton = (ImageButton)itemView.findViewById(R.bookmark_title_id.btn_up);
        final ImageButton downButton = (ImageButton)itemView.findViewById(R.bookmark_title_id.btn_down);
        final TextView name = (TextView)itemView.findViewById(R.bookmark_title_id.name);
        final TextView path = (TextView)itemView.findViewById(R.bookmark_title_id.path);
        final int count = getCount();
        // When splitPath returns null, a reused row keeps whatever texts it showed before.
        final String[] parts = splitPath((String)getItem(position));
        if (parts != null) {
            name.setText(parts[0]);
            path.setText(parts[1]);
        }
        if (upButton != null) {
            // A focusable button inside a ListView row would take the row's focus and click
            // handling away from the list, so both buttons are made non-focusable.
            upButton.setFocusable(false);
            upButton.setFocusableInTouchMode(false);
            // Positions are stored plus one so that row 0 can still carry a sign. Up tags run from
            // 1 to count and down tags from -1 to -count.
            upButton.setTag(new Integer(position + 1));
            final int visibleButton;
            // INVISIBLE rather than GONE keeps the button's space, so rows stay aligned. Up is
            // hidden on the first row and whenever there is only one row.
            if (count <= 1) {
                visibleButton = View.INVISIBLE;
            } else {
                if (position == 0) {
                    visibleButton = View.INVISIBLE;
                } else {
                    visibleButton = View.VISIBLE;
                }
            }
            upButton.setVisibility(visibleButton);
            upButton.setOnClickListener(this);
        }
        if (downButton != null) {
            downButton.setFocusable(false);
            downButton.setFocusableInTouchMode(false);
            downButton.setTag(new Integer(-(position + 1)));
            final int visibleButton;
            if (count <= 1) {
                visibleButton = View.INVISIBLE;
            } else {
                // Down is hidden on the last row, so no row can move past either end.
                if (position == count - 1) {
                    visibleButton = View.INVISIBLE;
                } else {
                    visibleButton = View.VISIBLE;
                }
            }
            downButton.setVisibility(visibleButton);
            downButton.setOnClickListener(this);
        }
        return itemView;
    }
    
    /** Click listener for up/down buttons. */
    @Override
    public final void onClick(View view) {
        if (view instanceof ImageButton) {
            final ImageButton button = (ImageButton)view;
            if (button.getTag() instanceof Integer) {
                final int index = ((Integer)button.getTag()).intValue();
                // Down buttons carry negative tags
                final boolean moveDown = index < 0;
                // Tag -1 decodes to index 0 with moveDown true, and tag 3 decodes to index 2
                // moving up. Nothing is changed unless Bookmarks.move reports success.
                if (Bookmarks.move(Math.abs(index) - 1, moveDown)) {
                    // The adapter's contents are replaced with a fresh copy of
                    // Bookmarks.getEntries in its order, rather than being reordered in place.
                    clear();
                    final ArrayList items = Bookmarks.getEntries();
                    final int count = items.size();
                    for (int x = 0; x < count; x++) {
                        add((String)items.get(x));
                    }
                    notifyDataSetChanged();
                    // Save failures are ignored; the list on screen already shows the new order
                    // either way.
                    try {
                        Bookmarks.save();
                    } catch (Throwable e) { }
                }
            }
        }
    }
    
    /** Context menu listener. */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // This cast assumes the menu was registered on an AdapterView, which supplies
        // AdapterContextMenuInfo.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        final String item = (String)getItem(info.position);
        final String[] parts = splitPath(item);
        // Invalid paths get no dialog.
        if (parts != null) {

            // Show popup dialog
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(true);
            builder.setIcon(R.drawable.mbox_warn);
            builder.setTitle(R.string.dialog_confirm_title);
            builder.setNegativeButton(R.string.common_cancel, null);
            builder.setMessage(String.format(AppResources.getString(R.string.dialog_book_remove), parts[0]));
            // Cancel has no listener and only dismisses the dialog.
            builder.setPositiveButton(R.string.common_ok, new RemoveItemListener(this, item));
            builder.show();
        }
    }
}
