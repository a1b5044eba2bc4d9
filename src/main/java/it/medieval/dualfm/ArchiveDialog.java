/*
 * Runs the dialog that collects a new archive's name, optional password and compression settings,
 * then reports them to a ResultCallback. show builds the view through the private constructor. The
 * constructor hides the controls the chosen ArchiveType does not use and proposes a name with the
 * matching extension. Once the AlertDialog is shown, attachDialog grabs its OK button, so
 * updateOkButton can keep it enabled only for a nonblank name with either no password or a
 * confirmed one of at least 5 characters. OK reports an ArchiveRequest and Cancel or back reports
 * null, each with the caller's requestCode and tag.
 */
package it.medieval.dualfm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import it.medieval.library.fs.FileName;
import it.medieval.library.archive.ArchiveType;

public final class ArchiveDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

	private final ResultCallback listener;
	private final Object tag;
	private final int requestCode;
	private final ArchiveType archiveType;

	private final View view;
	private final EditText nameField;
	private final TextView pass1Label;
	private final EditText pass1Field;
	final TextView pass2Label;
	final EditText pass2Field;
	final TextView levelLabel;
	final Spinner methodSpinner;
	private final View levelRow;
	private final SeekBar levelBar;
	private Button positiveButton;

	private ArchiveDialog(Context context, ResultCallback listener, ArchiveType archiveType, String folderName, int requestCode,
			Object tag) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.archive_dialog, null);

		this.requestCode = requestCode;
		this.listener = listener;
		this.tag = tag;
		this.archiveType = archiveType;
		nameField = (EditText) view.findViewById(R.dialog_archive_id.txt_name);
		pass1Label = (TextView) view.findViewById(R.dialog_archive_id.lbl_pass1);
		pass1Field = (EditText) view.findViewById(R.dialog_archive_id.txt_pass1);
		pass2Label = (TextView) view.findViewById(R.dialog_archive_id.lbl_pass2);
		pass2Field = (EditText) view.findViewById(R.dialog_archive_id.txt_pass2);
		levelLabel = (TextView) view.findViewById(R.dialog_archive_id.lbl_enlvl);
		methodSpinner = (Spinner) view.findViewById(R.dialog_archive_id.cmb_enlvl);
		levelRow = view.findViewById(R.dialog_archive_id.all_level);
		levelBar = (SeekBar) view.findViewById(R.dialog_archive_id.bar_level);

		methodSpinner.setEnabled(false);
		nameField.addTextChangedListener(new ArchiveTextWatcher(this, false));
		pass1Field.addTextChangedListener(new CharFilter(this, true));
		pass2Field.addTextChangedListener(new CharFilter(this, false));
		// The hint shows 5 as the minimum password length, the same limit that updateOkButton and
		// onClick apply.
		pass1Field.setHint(String.format(AppResources.getString(R.string.archive_dialog_pass1_hint),
				Integer.valueOf(5)));
		pass2Field.setHint(String.format(AppResources.getString(R.string.archive_dialog_pass2_hint),
				Integer.valueOf(5)));

		// Zip keeps every control, GZip hides the password and method controls but keeps the level
		// row, and Tar also hides the level row. All three use a bar from 0 to 8 starting at 4,
		// which onClick turns into level 5.
		switch (archiveType) {
		case Zip:
			levelBar.setMax(8);
			levelBar.setProgress(8 / 2);
			break;

		case GZip:
			pass1Label.setVisibility(View.GONE);
			pass1Field.setVisibility(View.GONE);
			pass2Label.setVisibility(View.GONE);
			pass2Field.setVisibility(View.GONE);
			levelLabel.setVisibility(View.GONE);
			methodSpinner.setVisibility(View.GONE);
			levelBar.setMax(8);
			levelBar.setProgress(8 / 2);
			break;

		case Tar:
			levelRow.setVisibility(View.GONE);
			pass1Label.setVisibility(View.GONE);
			pass1Field.setVisibility(View.GONE);
			pass2Label.setVisibility(View.GONE);
			pass2Field.setVisibility(View.GONE);
			levelLabel.setVisibility(View.GONE);
			methodSpinner.setVisibility(View.GONE);
			levelBar.setMax(8);
			levelBar.setProgress(8 / 2);
			break;
		}

		// Uses "File" when no folder name is given. GZip appends ".gz" to the whole name instead
		// of going through FileName, so "docs" becomes "docs.gz".
		String text = (folderName != null) ? folderName : "File";
		switch (archiveType) {
		case Zip:
			FileName fileName = new FileName(text);
			fileName.setExtension("zip");
			text = fileName.toString();
			break;

		case GZip:
			text += ".gz";
			break;

		case Tar:
			fileName = new FileName(text);
			fileName.setExtension("tar");
			text = fileName.toString();
			break;
		}
		nameField.setText(text);
	}

	/**
	 * Does nothing until attachDialog has stored the button. A password of "abc" disables OK,
	 * "abcde" typed in both fields enables it, and an empty password always passes this check.
	 */
	final synchronized void updateOkButton() {
		if (positiveButton != null) {
			String name = nameField.getText().toString();
			String pass1 = pass1Field.getText().toString();
			String pass2 = pass2Field.getText().toString();
			if (name != null && pass1 != null && pass2 != null) {
				name = name.trim();
				int length = pass1.length();
				positiveButton.setEnabled(name.length() > 0
						&& (length == 0 || (length >= 5 && pass1.equals(pass2))));
			}
		}
	}

	/**
	 * show calls this only after the dialog is displayed. If the lookup throws, positiveButton
	 * stays null and the OK button is never disabled.
	 */
	private final synchronized void attachDialog(Dialog dialog) {
		if (dialog != null)
			try {
				positiveButton = (Button) dialog.findViewById(android.R.id.button1);
				updateOkButton();
			} catch (Throwable ex) {
			}
	}

	/**
	 * The one ArchiveDialog instance listens to both buttons and to cancellation, so every way out
	 * ends in onClick.
	 */
	public static final void show(Context context, ResultCallback listener, ArchiveType archiveType, String folderName,
			int requestCode, Object tag) {
		String title = String.format(AppResources.getString(R.string.archive_dialog_title), archiveType.toString());
		ArchiveDialog dialog = new ArchiveDialog(context, listener, archiveType, folderName, requestCode, tag);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setNegativeButton(R.string.common_cancel, dialog);
		builder.setPositiveButton(R.string.common_ok, dialog);
		builder.setOnCancelListener(dialog);
		builder.setIcon(R.drawable.file_archive);
		builder.setTitle(title);
		builder.setView(dialog.view);
		Dialog alertDialog = builder.create();
		alertDialog.show();
		dialog.attachDialog(alertDialog);
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Treats back or an outside cancel as the Cancel button, so the listener still receives
		// null.
		onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (listener != null) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				String name = nameField.getText().toString();
				String pass1 = pass1Field.getText().toString();
				// Maps bar positions 0..8 to levels 1..9.
				int level = levelBar.getProgress() + 1;
				int method;

				// Spinner positions 1, 2 and 3 give the method codes in reverse, 3, 2 and 1.
				// Position 0 or no selection at all gives 0.
				switch (methodSpinner.getSelectedItemPosition()) {
				case 1:
					method = 3;
					break;

				case 2:
					method = 2;
					break;

				case 3:
					method = 1;
					break;

				default:
					method = 0;
					break;
				}

				// A TOO SHORT PASSWORD MEANS NO PASSWORD
				if (pass1 != null && pass1.length() < 5) {
					// An empty password also lands here, so the request carries null rather than
					// "".
					pass1 = null;
				}

				listener.onResult(new ArchiveRequest(archiveType, name, pass1, method, level), requestCode, tag);
			}

			else {
				// A null request tells the listener the dialog was dismissed without OK.
				listener.onResult(null, requestCode, tag);
			}
		}
	}
}
