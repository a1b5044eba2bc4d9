/*
 * Holds an ordered list of sort fields, each ascending or descending, plus a mix flag, kept in an
 * array of its own. It round-trips in two ways. save and load use a private SharedPreferences file
 * with the keys num, mix, f<i> and a<i>. toString and parse use a compact comma-separated text.
 * Both forms store sort fields by SortField ordinal, so reordering that enum changes what saved
 * data means. load falls back to defaultSet, a single ascending Name sort, when nothing valid is
 * stored.
 */
package it.medieval.dualfm;

import android.content.Context;
import android.content.SharedPreferences;

public final class SelectionSet {

	private final SelectionItem[] selections;
	private final boolean mix;

	public SelectionSet(SelectionItem[] selections, boolean mix) {
		// A null array gives an empty set. The copy means later changes to the caller's array do
		// not affect this set; null entries are copied as they are.
		this.selections = (selections != null) ? new SelectionItem[selections.length] : new SelectionItem[0];
		this.mix = mix;
		if (this.selections.length > 0)
			System.arraycopy(selections, 0, this.selections, 0, this.selections.length);
	}

	public static final SelectionSet load(Context context, String name) {
		SelectionSet instance = null;
		int num;
		boolean mix;
		SortField[] types;
		SortField type;
		boolean ascending;

		if (context != null && name != null) {
			SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
			// A num of -1 means nothing was saved, so the default set is used. A saved 0 yields an
			// empty set instead.
			num = preferences.getInt("num", -1);
			if (num >= 0) {
				mix = preferences.getBoolean("mix", false);
				types = SortField.values();
				SelectionItem[] selections = new SelectionItem[num];
				for (int i = 0; i < num; i++) {
					// Missing keys fall back to the first SortField and to ascending.
					type = types[preferences.getInt("f" + Integer.toString(i), 0)];
					ascending = preferences.getBoolean("a" + Integer.toString(i), true);
					selections[i] = new SelectionItem(type, ascending);
				}
				instance = new SelectionSet(selections, mix);
			}
		}

		if (instance == null)
			instance = defaultSet();
		return instance;
	}

	/**
	 * Parses text such as "t,a0,d2": mix on, ordinal 0 ascending, ordinal 2 descending. "f" alone
	 * gives an empty set, and any malformed part returns null rather than a partial set.
	 */
	public static final SelectionSet parse(String text) {
		String[] parts;
		String part;
		boolean mix, ascending;
		SelectionItem[] selections;
		SortField[] types;
		SortField type;
		char code;
		int i, ordinal;

		// TEXT CANNOT BE NULL
		if (text == null)
			return null;
		// split drops trailing empty strings, so "f," parses like "f". An empty middle part, as in
		// "t,,a0", fails the length check below.
		parts = text.split(Character.toString(','));

		// MUST HAVE AT LEAST ONE ITEM
		if ((parts == null) || (parts.length == 0))
			return null;

		// COMBINATORS STRING SEEMS TO BE MALFORMED
		if (!parts[0].equals("t") && !parts[0].equals("f"))
			return null;
		mix = parts[0].equals("t");
		selections = new SelectionItem[parts.length - 1];
		types = SortField.values();

		// PARSE ALL SELECTORS
		for (i = 1; i < parts.length; i++) {
			part = parts[i];
			if (part == null || part.length() < 2)
				return null;
			code = part.charAt(0);
			if (code != 'a' && code != 'd')
				return null;
			ascending = code == 'a';
			part = part.substring(1);
			try {
				// parseInt accepts a sign, so "a-1" yields -1, which the range check then rejects.
				ordinal = Integer.parseInt(part);
			} catch (Throwable ex) {
				return null;
			}
			if (ordinal < 0 || ordinal >= types.length)
				return null;
			type = types[ordinal];
			selections[i - 1] = new SelectionItem(type, ascending);
		}
		return new SelectionSet(selections, mix);
	}

	public static final boolean save(Context context, String name, SelectionSet set) {
		SharedPreferences.Editor preferences;
		SelectionItem[] selections;
		boolean mix;
		int i = 0;

		// BOTH CONTEXT AND NAME CANNOT BE NULL
		if (context == null || name == null)
			return false;

		// SET CANNOT BE NULL
		if (set == null)
			return false;
		preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
		// Clearing first removes f<i> and a<i> keys left by an earlier, longer set.
		preferences.clear();
		selections = set.getSelections();
		mix = set.mix;

		// STREAM SAVE ALL ITEMS
		if (selections != null)
			for (SelectionItem selection : selections)
				if (selection != null) {

					// EVERYTHING OK, SAVE THIS ITEM
					preferences.putInt("f" + Integer.toString(i), selection.type.ordinal());
					preferences.putBoolean("a" + Integer.toString(i), selection.ascending);
					i++;
				}
		// Counts only the items written, so null entries leave no empty slots to load.
		preferences.putInt("num", i);
		preferences.putBoolean("mix", mix);
		// commit writes synchronously before save returns.
		preferences.commit();
		return true;
	}

	public static final SelectionSet defaultSet() {
		return new SelectionSet(new SelectionItem[] { new SelectionItem(SortField.Name, true) }, false);
	}

	public final SelectionItem[] getSelections() {
		// Returns a copy of the array, so callers cannot reorder the set.
		return selections.clone();
	}

	public final boolean isMix() {
		return mix;
	}

	@Override
	public final String toString() {
		// Writes the form parse reads back, skipping null entries: mix on with ordinal 0 ascending
		// gives "t,a0".
		StringBuilder text = new StringBuilder(mix ? "t" : "f");
		if (selections != null)
			for (SelectionItem selection : selections)
				if (selection != null) {
					text.append(',');
					text.append(selection.ascending ? 'a' : 'd');
					text.append(selection.type.ordinal());
				}
		return text.toString();
	}
}
