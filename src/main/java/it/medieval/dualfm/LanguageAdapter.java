package it.medieval.dualfm;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

/** Fixed grid adapter for language selection. */
final class LanguageAdapter extends BaseAdapter {
    private final Context context;
    private ALanguage clickListener;
    
    /** Builds new adapter, binds listener. */
    public LanguageAdapter(ALanguage parent, Context baseContext) {
        this.context = baseContext;
        this.clickListener = parent;
    }
    
    /** Gets the number of languages. */
    public final int getCount() {
        return LocaleUtils.getLanguageCount();
    }
    
    /** Gets the locale by index. */
    public final Object getItem(int position) {
        return LocaleUtils.getLocale(position);
    }
    
    /** Gets item id. */
    public final long getItemId(int position) {
        return position;
    }
    
    /** Constructs the item view. */
    public final View getView(int position, View cell, ViewGroup parent) {
        final ImageButton btn;
        // Only ImageButton cells are reused; anything else is replaced.
        if (cell instanceof ImageButton) {
            btn = (ImageButton)cell;
        } else {
            btn = new ImageButton(this.context);
            btn.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        btn.setImageResource(LocaleUtils.getFlagResource(position));
        final Object item = getItem(position);
        // Identity comparison works because current locales are normalized to the table's
        // instances. With no current locale set, the null first entry is highlighted.
        if (item == LocaleUtils.getCurrentLocale()) {
            btn.setColorFilter(0xFFAAEEAA, ALanguage.SELECTED_MODE);
        } else {
            // A transparent filter clears a highlight left on a reused cell.
            btn.setColorFilter(Color.TRANSPARENT, ALanguage.NORMAL_MODE);
        }
        btn.setOnClickListener(this.clickListener);
        // The tag holds the cell's locale, which is null for the first entry.
        btn.setTag(item);
        return btn;
    }
}
