package it.medieval.dualfm;

import android.view.Menu;

import java.util.ArrayList;
import java.util.Collections;

/**
 * UsageCount items kept in compareWith order: sorted after parsing and re-placed by bump.
 */
public final class EntryList {

	private final int base;
	private final ArrayList items;
	private boolean enabled;

	public EntryList() {
		this(Menu.CATEGORY_ALTERNATIVE);
	}

	private EntryList(int base) {
		this.items = new ArrayList();
		this.base = base;
	}

	public static final EntryList parse(String text) {
		return parseWithBase(text, Menu.CATEGORY_ALTERNATIVE);
	}

	@SuppressWarnings("unchecked")
	public static final EntryList parseWithBase(String text, int base) {
		EntryList instance = new EntryList(base);
		UsageCount item;

		// SPLIT TEXT INTO LINES
		if (text != null) {
			String[] elements = text.split("\n");

			// STREAM PARSE LINES
			if (elements != null)
				for (String element : elements) {
					item = UsageCount.parse(element);
					if (item != null)
						instance.items.add(item);
				}

			Collections.sort(instance.items);
		}
		return instance;
	}

	private final int indexOfId(int id) {
		int i;

		for (i = 0; i < items.size(); i++)
			if (((UsageCount) items.get(i)).id == id)
				return i;
		return -1;
	}

	public final int computeValue(int id) {
		int value;

		if (!enabled) {
			value = 0;
		}

		// ENABLED MUST BE TRUE
		else {
			int index;

			index = indexOfId(id);
			// The rank is OR'ed with base, and unknown ids rank 65535. E.g. index 3 with base
			// 262144 gives 262147. Disabled lists always give 0.
			value = ((index != -1) ? index : Menu.USER_MASK) | base;
		}
		return value;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@SuppressWarnings("unchecked")
	public final boolean bump(int id) {
		int index;
		UsageCount item;

		index = indexOfId(id);

		// POSSIBLY MOVE ITEM, IN CASE OF PRESENCE
		if (index != -1) {
			item = (UsageCount) items.remove(index);
			item.increment();

			int i = index;
			// Walks left from the old slot while the bumped item compares lower, then inserts
			// after the first item that does not. Returns whether it moved.
			do {
				i--;
			} while (i >= 0 && item.compareWith((UsageCount) items.get(i)) < 0);

			// ADD AFTER THE ITEM WHERE I FOUND A NEGATIVE CONDITION
			i++;
			items.add(i, item);
			return index != i;
		}

		// NOT FOUND, CREATE A NEW STAMP
		item = new UsageCount(id, 1L);

		int i;
		// A new stamp starts at count 1 and goes before the first item it does not compare greater
		// than.
		for (i = 0; i < items.size() && item.compareWith((UsageCount) items.get(i)) > 0; i++)
			;

		// ADD BEFORE THE ITEM WHERE I FOUND A SUFFICIENT CONDITION
		items.add(i, item);
		return true;
	}

	@Override
	public final String toString() {
		StringBuilder text;

		// An empty list serializes to null rather than an empty string.
		if (items.isEmpty())
			return null;

		// BUILD THE STRING
		text = new StringBuilder();
		for (Object item : items) {
			text.append(((UsageCount) item).toString());
			text.append("\n");
		}

		// SWALLOW FINAL NEWLINE
		text.deleteCharAt(text.length() - 1);
		return text.toString();
	}
}
