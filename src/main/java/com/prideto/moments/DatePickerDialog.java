/*
 * Lets the user pick a month and a day for a Calendar that the caller passes in and later reads
 * through getDate. Two tabs flip a ViewFlipper between a month grid and a day grid. Buttons are
 * found by tags such as "month_2" and "day_15", and their click listeners write straight into that
 * same Calendar. selectedMonth and selectedDay hold the highlighted buttons so each click can
 * clear the old one. Accept calls the listener from setOnDismissListener and then closes; cancel
 * only closes, and any changes already made to the Calendar stay.
 */
package com.prideto.moments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.Calendar;

public class DatePickerDialog extends Dialog implements View.OnClickListener {

	Context ctx;
	
	private Calendar dateCal;
	private Button selectedDay;
	private Button selectedMonth;
	private ViewFlipper dateFlipper;
	private TableLayout monthTable;
	private TableLayout dayTable;
	
	private Animation flipLeftIn;
	private Animation flipLeftOut;
	private Animation flipRightIn;
	private Animation flipRightOut;
	
	private DialogInterface.OnDismissListener _listener;
	
	public DatePickerDialog(Context context, Calendar _dateCal) {
		
		super(context);
		
		ctx = context;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.datepicker_dialog);
		setDecListener(decListener);
		
		
		// The reference is kept, not a copy, so every click changes the caller's Calendar.
		dateCal = _dateCal;
		

		
		findViewById(R.id.btn_datetab_day).setOnClickListener(this);
		findViewById(R.id.btn_datetab_month).setOnClickListener(this);
		
		initButtonListener();
		
		dateFlipper = (ViewFlipper)findViewById(R.id.dataFlipper);
		
		flipLeftIn = AnimationUtils.loadAnimation(ctx, R.anim.anim_flip_in_reverse);
		flipLeftOut = AnimationUtils.loadAnimation(ctx, R.anim.anim_flip_out_reverse);
		flipRightIn = AnimationUtils.loadAnimation(ctx, R.anim.anim_thmflip_in);
		flipRightOut = AnimationUtils.loadAnimation(ctx, R.anim.anim_thmflip_out);
		
		flipLeftIn.setInterpolator(new DecelerateInterpolator(1.5f));
        flipLeftOut.setInterpolator(new DecelerateInterpolator(1.5f));
        flipRightIn.setInterpolator(new DecelerateInterpolator(1.5f));
        flipRightOut.setInterpolator(new DecelerateInterpolator(1.5f));
		
		// This must run after setContentView, since it looks up the tagged buttons. It also sets
		// selectedMonth and selectedDay, which the click listeners dereference.
		calendarInit();
		
        // Simulates a tap on the day tab so the dialog opens on the day grid with the tab alphas
        // set. This works provided the layout leaves that tab unselected, since onClick ignores a
        // selected tab.
        onClick(findViewById(R.id.btn_datetab_day));

        Button accBtn = (Button)findViewById(R.id.main_newsel_acc);	
        accBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(_listener != null)
				{
					_listener.onDismiss(DatePickerDialog.this);
				}
				dismiss();
			}
		});
    }
	
	public void onClick(View v) {
		
		// Tapping the tab that is already selected does nothing, so the flipper never flips twice
		// for the same tab.
		if(!v.isSelected())
		{
			int vid = v.getId();
			
			switch (vid) {
			
			 case R.id.btn_datetab_month:
			{		
					 v.setSelected(true);
					 v.setAlpha(1f);
					 
					 Button btn = (Button)findViewById(R.id.btn_datetab_day);
					 btn.setAlpha(0.3f);
					 btn.setSelected(false);
					 
					 			
	                // Flipping to the month grid plays the reverse animations; the day tab below
	                // plays the forward ones.
	                dateFlipper.setInAnimation(flipLeftIn);
		            dateFlipper.setOutAnimation(flipLeftOut);
					dateFlipper.showPrevious();
			}
			break;
			 case R.id.btn_datetab_day:
			{
				 	v.setSelected(true);
				 	v.setAlpha(1f);
				 	
				 	Button btn = (Button)findViewById(R.id.btn_datetab_month);
				 	btn.setAlpha(0.3f);
				 	btn.setSelected(false);			
					
	                dateFlipper.setInAnimation(flipRightIn);
		            dateFlipper.setOutAnimation(flipRightOut);
					dateFlipper.showNext();
			}
			break;
			
		}
	}
}
	
	private void calendarInit()
	{
		((TextView)findViewById(R.id.date_yeartext)).setText(String.valueOf(dateCal.get(Calendar.YEAR)));

		// Calendar.MONTH is zero-based, so March gives 2 and the button tagged "month_2". The day
		// uses DATE, from 1 to 31, e.g. "day_15".
		Button month = monthIntToButton(dateCal.get(Calendar.MONTH));
		month.setSelected(true);
		((TextView)findViewById(R.id.date_monthtext)).setText(month.getText());
		selectedMonth = month;
		
		Button day = dayIntToButton(dateCal.get(Calendar.DATE));
		day.setSelected(true);
		((TextView)findViewById(R.id.date_daytext)).setText(day.getText());
		selectedDay = day;
		
	}
	
	private Button monthIntToButton(int month)
	{
		TableLayout tLayout = (TableLayout)findViewById(R.id.month_table);
		
		String mTag = "month_" + String.valueOf(month);
		
		Button found = (Button) tLayout.findViewWithTag(mTag);
		
		return found;
	}
	
	private Button dayIntToButton(int day)
	{
		TableLayout tLayout = (TableLayout)findViewById(R.id.day_table);
		
		String dTag = "day_" + String.valueOf(day);
		
		Button found = (Button) tLayout.findViewWithTag(dTag);
		
		return found;
	}
	
    public View.OnClickListener dayClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			
			Button viewBtn = (Button)v;
			// A day past the end of the month picks the month's last day, so the calendar does
			// not roll over into the next month.
			int lastDay = dateCal.getActualMaximum(Calendar.DATE);
			if(Integer.parseInt((String)viewBtn.getText()) > lastDay) viewBtn = dayIntToButton(lastDay);
			
			// The old button is cleared before the new one is marked, so exactly one day stays
			// highlighted. For example, in a 30-day month a tap on 31 arrives here with the
			// "day_30" button.
			selectedDay.setSelected(false);
			viewBtn.setSelected(true);
			
			TextView dayText = (TextView)findViewById(R.id.date_daytext);	
			
			dayText.setText(viewBtn.getText());
			
			selectedDay = viewBtn;
			
			// The label must be a plain number for parseInt. The value comes from the button after
			// clamping, not from the button that was tapped.
			dateCal.set(Calendar.DATE, Integer.parseInt((String)viewBtn.getText()));
		}
	};
    
    public View.OnClickListener monthClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			
			Button viewBtn = (Button)v;
			
			selectedMonth.setSelected(false);
			viewBtn.setSelected(true);
			
			TextView monthText = (TextView)findViewById(R.id.date_monthtext);	
			
			monthText.setText(viewBtn.getText());
			
			selectedMonth = viewBtn;
			
			String monthTag = (String)viewBtn.getTag();
			
			// substring(6) strips "month_", e.g. "month_11" gives 11. The tag is used instead of
			// the label because it is zero-based like Calendar.MONTH.
			// The day is set to 1 first and then picked again, so a day the new month lacks (31
			// in April) becomes its last day instead of rolling over into the next month.
			int day = dateCal.get(Calendar.DATE);
			dateCal.set(Calendar.DATE, 1);
			dateCal.set(Calendar.MONTH, Integer.parseInt(monthTag.substring(6)));
			// Example: with day 31 and the "month_3" button (April), DATE goes to 1 and MONTH to
			// 3. The listener then clamps 31 to 30, which also updates the day text and
			// selectedDay.
			dayClickListener.onClick(dayIntToButton(day));
		}
	};
	
	/**
	 * Rows 1 to 4 hold month buttons and rows 5 to 9 hold day buttons. Every child visited is cast
	 * to Button, so a non-Button child in those rows throws ClassCastException.
	 */
	private void initButtonListener()
	{
		TableRow tr = (TableRow)findViewById(R.id.tableRow1);
		
		int size = tr.getChildCount();
		
		for (int i = 0; i < size; i++)
		{
		    Button child = (Button)tr.getChildAt(i);
		    child.setOnClickListener(monthClickListener);
		}
		
		tr = (TableRow)findViewById(R.id.tableRow2);
		
		size = tr.getChildCount();
		
		for (int i = 0; i < size; i++)
		{
		    Button child = (Button)tr.getChildAt(i);
		    child.setOnClickListener(monthClickListener);
		}
		
		tr = (TableRow)findViewById(R.id.tableRow3);
		
		size = tr.getChildCount();
		
		for (int i = 0; i < size; i++)
		{
		    Button child = (Button)tr.getChildAt(i);
		    child.setOnClickListener(monthClickListener);
		}
		
		tr = (TableRow)findViewById(R.id.tableRow4);
		
		size = tr.getChildCount();
		
		for (int i = 0; i < size; i++)
		{
		    Button child = (Button)tr.getChildAt(i);
		    child.setOnClickListener(monthClickListener);
		}
		
		tr = (TableRow)findViewById(R.id.tableRow5);
		
		size = tr.getChildCount();
		
		for (int i = 0; i < size; i++)
		{
		    Button child = (Button)tr.getChildAt(i);
		    child.setOnClickListener(dayClickListener);
		}
		
		tr = (TableRow)findViewById(R.id.tableRow6);
		
		size = tr.getChildCount();
		
		for (int i = 0; i < size; i++)
		{
		    Button child = (Button)tr.getChildAt(i);
		    child.setOnClickListener(dayClickListener);
		}
		
		tr = (TableRow)findViewById(R.id.tableRow7);
		
		size = tr.getChildCount();
		
		for (int i = 0; i < size; i++)
		{
		    Button child = (Button)tr.getChildAt(i);
		    child.setOnClickListener(dayClickListener);
		}
		
		tr = (TableRow)findViewById(R.id.tableRow8);
		
		size = tr.getChildCount();
		
		for (int i = 0; i < size; i++)
		{
		    Button child = (Button)tr.getChildAt(i);
		    child.setOnClickListener(dayClickListener);
		}
		
		tr = (TableRow)findViewById(R.id.tableRow9);
		
		size = tr.getChildCount();
		
		// The loop starts at index 1, so the first child of the last day row gets no listener.
		for (int i = 1; i < size; i++)
		{
		    Button child = (Button)tr.getChildAt(i);
		    child.setOnClickListener(dayClickListener);
		}
		
	}
	
	/**
	 * The listener is stored instead of handed to Dialog, so it runs only when accept is pressed,
	 * not on cancel or any other dismissal.
	 */
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
	    _listener = listener;
	};
	
	/**
	 * Returns the same Calendar given to the constructor, now holding the picked month and day;
	 * the year is never changed here.
	 */
	public Calendar getDate()
	{
		return dateCal;
	}
	
	public void setDecListener(View.OnClickListener lis)
    {
    	Button decBtn = (Button)findViewById(R.id.main_newsel_dec);	
    	decBtn.setOnClickListener(lis);
    }
	
	private void Dismiss()
	{
		this.dismiss();
	}

	View.OnClickListener decListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			
			Dismiss();
		}
	};

}
