/*
 * Shows a dialog for picking a percentage between 40% and 100% with a seek bar and plus/minus
 * buttons. The seek bar holds the value: onProgressChanged converts its position to percent and
 * updates the label, so button clicks and repeat tickers only move the bar. A long press starts a
 * TickerThread for that button, and a later click, focus loss or drag outside the button stops it.
 * The dialog buttons and cancel pass the final value to the PercentCallback.
 */
package it.medieval.dualfm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

public final class PercentageDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, View.OnClickListener, View.OnFocusChangeListener, View.OnLongClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener
{
	private final static float MIN_PERCENT=0.40f;

	
	private final View dialogView;
	private final TextView percentText;
	private final ImageButton plusButton, minusButton;
	private final PercentCallback listener;
	private final float stepSize;
	/**
	 * Slot 0 belongs to minus and slot 1 to plus; a slot is null while no repeat runs for that
	 * button.
	 */
	private final TickerThread[] repeatTasks;
	  
	private float percent;

	final ProgressHandler repeatHandler;
	final SeekBar seekBar;
	  
	private final void updateText()
	{
		// For example, 0.85 is shown as "85.0%".
		percentText.setText(String.format("%3.1f%%", percent * 100));
	}

	public static final void show(Context context, float percent, PercentCallback listener)
	{
		PercentageDialog dialog;
		AlertDialog.Builder builder;
		
		dialog=new PercentageDialog(context, MIN_PERCENT, 1.0f, percent, listener);
		builder=new AlertDialog.Builder(context);
		
		builder.setNegativeButton(R.string.common_cancel, dialog);		    
		builder.setNeutralButton(R.string.common_reset, dialog);
		builder.setPositiveButton(R.string.common_ok, dialog);
		builder.setOnCancelListener(dialog);
		  
		builder.setIcon(R.drawable.icon_percent);
		builder.setTitle(R.string.cfg_ui_tsperc_title);
		builder.setView(dialog.dialogView);
		
		builder.show();
	}
	  
	private PercentageDialog(Context context, float minPercent, float maxPercent, float percent, PercentCallback listener)
	{
		super();

		LayoutInflater layoutInflater;
		
		this.percent=percent;
		  
		// Clamps the start value into range: 1.2 becomes 1.0, and 0.3 becomes 0.40.
		if (this.percent > 1.0f) this.percent=1.0f;    
		if (this.percent < MIN_PERCENT) this.percent=MIN_PERCENT;
	    
		this.listener=listener;
	    
		repeatTasks=new TickerThread[2];
		repeatHandler=new ProgressHandler(this);
	    
		layoutInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialogView=layoutInflater.inflate(R.layout.percentage_dialog, null);
	    
		seekBar=(SeekBar)dialogView.findViewById(R.dialog_perc_id.seek);
		percentText=(TextView)dialogView.findViewById(R.dialog_perc_id.txt_perc);
		plusButton=(ImageButton)dialogView.findViewById(R.dialog_perc_id.btn_plus);
		minusButton=(ImageButton)dialogView.findViewById(R.dialog_perc_id.btn_minus);
	    
		plusButton.setOnClickListener(this);
		minusButton.setOnClickListener(this);
	    
		plusButton.setOnLongClickListener(this);
		minusButton.setOnLongClickListener(this);
	    
		plusButton.setOnTouchListener(this);
		minusButton.setOnTouchListener(this);
	    
		plusButton.setOnFocusChangeListener(this);
		minusButton.setOnFocusChangeListener(this);
	    
		// 600 steps from MIN_PERCENT up to 100%
		stepSize=0.0009999999f;
	    
		// 600 steps of about 0.001 span the 0.6 range, so progress 600 maps to about 1.0.
		seekBar.setMax(600);
		// For example, a starting percent of 0.85 gives (0.85 - 0.40) / 0.001, about 450.
		seekBar.setProgress((int)((this.percent-MIN_PERCENT)/stepSize));
		seekBar.setOnSeekBarChangeListener(this);
	    
		updateText();
	}
	  
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		// Cancelling reports like the negative button, with dismissed set to true.
		onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
	}
	  
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		if (listener != null)
		{
			switch (which)
			{
				case DialogInterface.BUTTON_POSITIVE:
					listener.applyPercent(percent, false);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					listener.applyPercent(percent, true);
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					// NaN signals a reset; PercentCallback turns it into its default scale.
					listener.applyPercent(Float.NaN, false);
					break;
				default:
					break;
			}
		}
	}
	  
	@Override
	public final void onClick(View v)
	{
		final int type;
		
		if (v == minusButton)
		{
			type=0;
		}
		else if (v == plusButton)
		{
			type=1;
		}
		else
		{
			return;
		}
		
		// onLongClick returns false, so releasing a long press still delivers this click. With a
		// ticker running, that click stops it instead of stepping one more time.
		if (repeatTasks[type] == null)
		{
			// The SeekBar clamps to 0..600 and calls onProgressChanged, which updates percent and
			// the label.
			seekBar.incrementProgressBy((type == 0) ? -1 : 1);
	      
		}
		else
		{
			// TERMINA
			repeatTasks[type].stopSending();
			repeatTasks[type]=null;
		}
	}
	  
	@Override
	public final void onFocusChange(View v, boolean hasFocus)
	{
		final int type;
		
		if (v == minusButton)
		{
			type=0;
		}
		else if (v == plusButton)
		{
			type=1;
		}
		else
		{
			return;
		}
		
		// Losing focus stops any repeat for that button, so a ticker cannot outlive the press.
		if (!hasFocus)
		{
			if (repeatTasks[type] != null)
			{
				// TERMINA
				repeatTasks[type].stopSending();
				repeatTasks[type]=null;
			}
		}
	}
	  
	@Override
	public final boolean onLongClick(View v)
	{
		final int type;
		
		if (v == minusButton)
		{
			type=0;
		}
		else if (v == plusButton)
		{
			type=1;
		}
		else
		{
			return false;
		}
		
		// At most one ticker runs per button; true selects the increasing direction for plus.
		if (repeatTasks[type] == null)
		{
			repeatTasks[type]=new TickerThread(this, (type == 0) ? false : true);
			repeatTasks[type].start();
		}
	    
		return false;
	}
	  
	@Override
	public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
	{
	    // For example, progress 600 gives 0.40 + 600 * 0.001, about 1.0.
	    percent=MIN_PERCENT+(progress*stepSize);
	    updateText();
	}
	  
	@Override
	public final void onStartTrackingTouch(SeekBar bar)
	{
		// nothing
	}
	  
	@Override
	public final void onStopTrackingTouch(SeekBar bar)
	{
		// nothing
	}
	  
	@Override
	public final boolean onTouch(View v, MotionEvent event)
	{
		final int type, x, y;
		
		if (v == minusButton)
		{
			type=0;
		}
		else if (v == plusButton)
		{
			type=1;
		}
		else
		{
			return false;
		}

		if (repeatTasks[type] != null)
		{
			x=(int)event.getX();
			y=(int)event.getY();
			
			switch (event.getAction())
			{
				case MotionEvent.ACTION_MOVE:
					// Dragging outside the button's bounds stops the repeat. Returning false below
					// still lets the button handle the touch.
					if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight())
					{
						// TERMINA
						repeatTasks[type].stopSending();
						repeatTasks[type]=null;
					}
					break;
				default:
					break;
			}
		}
	    
	    return false;
	}
	  
}
