/*
 * Shows short messages in one of two ways: a long toast built from a custom layout with a title,
 * text and optional icon, or a simple AlertDialog with a single OK button. Icons come from one
 * static ResourceCache shared by every call. Each public method swallows any Throwable, so a
 * failure to show a message never reaches the caller.
 */
package it.medieval.dualfm;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import it.medieval.dualfm.cache.ResourceCache;

public final class MessageBox {

	private final Context context;
	private final View view;

	private final TextView titleView;
	private final TextView messageView;
	private final ImageView iconView;

	private MessageBox(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.mbox, null);
		this.context = context;

		titleView = (TextView) view.findViewById(R.mbox_id.title);
		messageView = (TextView) view.findViewById(R.mbox_id.message);
		iconView = (ImageView) view.findViewById(R.mbox_id.icon);
	}

	private MessageBox(Context context, int title, int message, int icon) {
		this(context);
		titleView.setText(title);
		messageView.setText(message);
		// -1 means no icon, leaving whatever the layout sets.
		if (icon != -1)
			iconView.setImageDrawable((Drawable) iconCache.get(icon));
	}

	public static final void showToast(Context context, int title, int message, int icon) {
		try {
			MessageBox mb = new MessageBox(context, title, message, icon);
			Toast toast = new Toast(mb.context);
			// Keeps the default gravity and vertical offset but moves the toast 6 pixels left of
			// its default horizontal offset.
			toast.setGravity(toast.getGravity(), toast.getXOffset() - 6, toast.getYOffset());
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(mb.view);
			toast.show();
		} catch (Throwable ex) {
		}
	}

	/**
	 * Takes title and message as text, while showMessageRes takes string resource ids.
	 */
	public static final void showMessage(Context context, CharSequence title, CharSequence message, int icon) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// A null listener makes OK simply dismiss the dialog.
			builder.setPositiveButton(R.string.common_ok, null);
			builder.setIcon((Drawable) iconCache.get(icon));
			builder.setMessage(message);
			builder.setTitle(title);
			builder.show();
		} catch (Throwable ex) {
		}
	}

	public static final void showMessageRes(Context context, int title, int message, int icon) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setPositiveButton(R.string.common_ok, null);
			builder.setIcon((Drawable) iconCache.get(icon));
			builder.setMessage(message);
			builder.setTitle(title);
			builder.show();
		} catch (Throwable ex) {
		}
	}

	private static final ResourceCache iconCache = new ResourceCache();
}
