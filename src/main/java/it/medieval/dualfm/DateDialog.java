/*
 * Shows a date picker whose title counts the days from today to the chosen day. Its OK button is
 * enabled only while the chosen midnight lies within the optional bounds. The constructor sets
 * today and the preselected date to midnight and starts the picker on the latter. show builds the
 * AlertDialog, then attachDialog stores it and its OK button and runs the first title and button
 * update. Each picker change then goes through onDateChanged, which updates selectedDate before
 * refreshing both.
 */
package it.medieval.dualfm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import it.medieval.dualfm.cache.FileSizes;

/**
 * Date picker dialog that reports through DateCallback.onDateSet with its slot: the chosen midnight
 * in millis on OK, 0 on Reset, -1 on Cancel or back.
 */
public final class DateDialog implements DatePicker.OnDateChangedListener, DialogInterface.OnCancelListener,
		DialogInterface.OnClickListener {

	/**
	 * Stays null until attachDialog runs, and updateTitle does nothing before then.
	 */
	private AlertDialog dialog;

	private final Calendar startDate;
	private final Calendar selectedDate;
	private final View view;
	private final String title;
	private final DatePicker datePicker;
	private Button positiveButton;

	private final long minMillis;	// ignored if zero, time in millis
	private final long maxMillis;	// ignored if zero, time in millis

	private final DateCallback listener;
	private final int slot;

	private DateDialog(Context context, int title, long selected, long minMillis, long maxMillis, DateCallback listener, int slot) {
		this.minMillis = minMillis;
		this.maxMillis = maxMillis;
		this.listener = listener;
		this.slot = slot;

		// The trailing newline puts the day count on a second title line.
		this.title = AppResources.getString(title) + "\n";
		startDate = Calendar.getInstance();
		selectedDate = Calendar.getInstance();
		// A selected value of 0 means start on today.
		if (selected != 0)
			selectedDate.setTimeInMillis(selected);
		// Both calendars are set to midnight, so their difference is a whole number of days and
		// the value reported on OK is a midnight.
		clearTime(startDate);
		clearTime(selectedDate);

		// INFLATE THE LAYOUT AND INIT THE DATE PICKER
		view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.date_dialog, null);
		datePicker = (DatePicker) view.findViewById(R.dialog_date_id.date);
		// Passing this as the listener routes every picker change to onDateChanged.
		datePicker.init(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH), this);
	}

	/**
	 * Formats the date in the long style followed by the day count in parentheses, the same
	 * wording the dialog title uses.
	 */
	public static final String describeDate(long timestamp) {
		StringBuilder builder = new StringBuilder();
		java.text.DateFormat dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG);
		Date date = new Date(timestamp);
		builder.append(dateFormat.format(date)).append(" (");
		Calendar startDate = Calendar.getInstance();
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(timestamp);
		clearTime(startDate);
		clearTime(day);
		// The day count is measured between the two days' midnights, so a past day gives a
		// negative count.
		builder.append(describeDays(day.getTimeInMillis() - startDate.getTimeInMillis())).append(")");
		return builder.toString();
	}

	/**
	 * Both bounds are inclusive and are compared against the chosen day's midnight. With minMillis
	 * at noon today, today's midnight falls below it, so OK is disabled for today.
	 */
	private final synchronized void updateOkButton() {
		if (positiveButton != null) {
			long millis = selectedDate.getTimeInMillis();
			boolean enabled = true;
			if (enabled && minMillis != 0)
				enabled = millis >= minMillis;
			if (enabled && maxMillis != 0)
				enabled = millis <= maxMillis;
			positiveButton.setEnabled(enabled);
		}
	}

	/**
	 * The first title update pads the title the same way show did. Later updates from
	 * onDateChanged leave out the padding.
	 */
	private final synchronized void attachDialog(AlertDialog dialog) {
		if (dialog != null)
			try {
				this.positiveButton = (Button) dialog.findViewById(android.R.id.button1);
				this.dialog = dialog;
				updateTitle(true);
				updateOkButton();
			} catch (Throwable ex) {
			}
	}

	public static final void show(Context context, int title, long selected, long minMillis, long maxMillis, DateCallback listener,
			int slot) {
		DateDialog dialog = new DateDialog(context, title, selected, minMillis, maxMillis, listener, slot);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setNegativeButton(R.string.common_cancel, dialog);
		builder.setNeutralButton(R.string.common_reset, dialog);
		builder.setPositiveButton(R.string.common_ok, dialog);
		builder.setOnCancelListener(dialog);
		// This title has no day count yet; attachDialog replaces it right after show.
		builder.setTitle(dialog.title + FileSizes.blankPadding());
		builder.setIcon(R.drawable.icon_date);
		builder.setView(dialog.view);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		dialog.attachDialog(alertDialog);
	}

	private static final void clearTime(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	private final synchronized void updateTitle(boolean padding) {
		if (dialog != null) {
			if (padding) {
				dialog.setTitle(title + describeDays(getElapsedMillis()) + FileSizes.blankPadding());
			}

			// NO PADDING
			else {
				dialog.setTitle(title + describeDays(getElapsedMillis()));
			}
		}
	}

	/**
	 * Negative for a day before today.
	 */
	private final long getElapsedMillis() {
		return selectedDate.getTimeInMillis() - startDate.getTimeInMillis();
	}

	private static final String describeDays(long millis) {
		// Rounds to whole days, so a day an hour short or long at a daylight-saving change still
		// counts as one, e.g. 169200000 ms (47 hours) gives 2 days.
		long days = Math.round(millis / (24 * 60 * 60 * 1000D));
		String description;

		// Counts of 1 and -1 use the singular strings. Others use the plural ones with the
		// magnitude, so -3 formats date_prev_X with 3.
		if (days == 0) {
			description = AppResources.getString(R.string.date_today);
		}

		else {
			if (days > 0) {
				int format;
				if (days == 1)
					format = R.string.date_next_1;
				else
					format = R.string.date_next_X;
				description = String.format(AppResources.getString(format), days);
			}

			else {
				int format;
				if (days == -1)
					format = R.string.date_prev_1;
				else
					format = R.string.date_prev_X;
				description = String.format(AppResources.getString(format), -days);
			}
		}
		return description;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (listener != null) {
			// Other button codes are ignored.
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				listener.onDateSet(slot, selectedDate.getTimeInMillis());
				break;

			case DialogInterface.BUTTON_NEUTRAL:
				listener.onDateSet(slot, 0L);
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				listener.onDateSet(slot, -1L);
				break;

			default:
				break;
			}
		}
	}

	@Override
	public final void onDateChanged(DatePicker datePicker, int year, int month, int dayOfMonth) {
		// Only the date fields change, so the time stays at the midnight set by clearTime.
		selectedDate.set(year, month, dayOfMonth);
		updateTitle(false);
		updateOkButton();
	}
}
