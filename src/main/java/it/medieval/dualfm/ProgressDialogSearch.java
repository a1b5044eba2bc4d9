package it.medieval.dualfm;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import it.medieval.library.task.Progress;

/**
 * Search progress: p.done is shown as found, p.total as processed, p.currentName as archive, and
 * p.location as the current item.
 */
public final class ProgressDialogSearch extends NotifyingDialog
{
	private final TextView foundView;
	private final TextView processedView;
	private final TextView archiveView;
	private final TextView currentView;

	public ProgressDialogSearch(Context context, DialogInterface.OnClickListener listener)
	{
		super(context, listener);
		
		final View view=inflateView(R.layout.searching_dialog);
		
		builder.setTitle(R.string.worker_search_status);
		builder.setIcon(R.drawable.menu_find);
	    
		foundView=(TextView)view.findViewById(R.dialog_searching_id.found);
		processedView=(TextView)view.findViewById(R.dialog_searching_id.processed);
		archiveView=(TextView)view.findViewById(R.dialog_searching_id.archive);
		currentView=(TextView)view.findViewById(R.dialog_searching_id.current);
	}

	@Override
	public final void update(Progress p)
	{
		// Updates arriving after dismissal are dropped.
		if (!isDismissed())
		{
			// Zero or negative counts show as "0".
			foundView.setText(p.done > 0 ? Long.toString(p.done) : "0");
			processedView.setText(p.total > 0 ? Long.toString(p.total) : "0");
			archiveView.setText(p.currentName.toString());
			
			// A non-null p.status replaces the current-item text with the fixed archive status
			// string.
			if (p.status == null)
			{
				currentView.setText(p.location.toString());
			}
			else
			{
				currentView.setText(R.string.worker_archive_status);
			}
			
		}

	}
	
}
