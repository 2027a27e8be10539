/*
 * Wraps a square Android button in a padded, centred LinearLayout to stand for one numbered video
 * slot, and keeps that slot's file path, order number, recorded flag and length in seconds. The
 * selected flag sets the button's size, and the recorded flag sets its text and background. For a
 * recorded slot, the label's date and time are parsed from the timestamp after "VID" in the file
 * path. Slots sort by order number through compareTo.
 */
package com.prideto.moments;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class VideoButton implements Comparable<VideoButton> {
	private static final String TAG = "VideoButton";

	private Button btn;
	private LinearLayout layout;
	private boolean isSelected;
	private int orderNum;
	private String filePath;
	private boolean isRecorded;
	private String recordedDate;
	private String recordedTime;
	private int duration;
	/**
	 * Edge lengths in pixels for 80 dp and 100 dp, fixed at construction from the display density;
	 * at density 2.0 they are 160 and 200.
	 */
	private final int unselSize, selSize;
	/**
	 * Builds a slot with no recording: path "no" and duration 0, so it shows the blank unrecorded
	 * background.
	 */
	public VideoButton(Context context, int _orderNum) {
		this(context, _orderNum, "no", 0);
	}
	public VideoButton(Context context, int _orderNum, String _filePath, int _duration) {
		this.orderNum = _orderNum;
		this.duration = _duration;
		isSelected = false;
		// A zero duration is the only thing that marks a slot as unrecorded; any other value,
		// including a negative one, counts as recorded.
		if (duration == 0) { // not recorded yet!
			isRecorded = false;
		} else {
			isRecorded = true;
		}
		this.filePath = _filePath;
		btn = new Button(context);
		layout = new LinearLayout(context);
		btn.setTextColor(Color.WHITE);
		layout.setPadding(10, 10, 10, 10);
		layout.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT));
		layout.setGravity(Gravity.CENTER);
		unselSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				80, context.getResources().getDisplayMetrics());
		selSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				100, context.getResources().getDisplayMetrics());
		// Both size fields must be assigned before this call.
		setSize();
		setText();
		layout.addView(btn);
	}
	@Override
	public int compareTo(VideoButton vbt) {
		// Orders ascending by order number; equal numbers compare as 0.
		return (this.orderNum<vbt.orderNum ? -1 : (this.orderNum==vbt.orderNum ? 0 : 1));
	}
	public void setButtonClickListener(View.OnClickListener _listener) {
		btn.setOnClickListener(_listener);
	}
	public String getFilePath() { return this.filePath; }
	public int getOrderNum() { return this.orderNum; }
	public LinearLayout getLayout() { return this.layout; }
	public Button getButton() { return this.btn; }
	public boolean getSelected() { return this.isSelected; }
	public boolean getRecorded() { return this.isRecorded; }
	public int getDuration() { return this.duration; }
	/**
	 * Refreshes the label right away, re-reading the timestamp from the current file path; a path
	 * set after this call shows only on the next call.
	 */
	public void setRecorded(boolean rec, int _duration) { 
		this.isRecorded = rec; 
		this.duration = _duration;
		setText();
	}
	private void setText() {
		if(isRecorded) {
			getTimestamp();
			// Label is three lines, for example "3s", then month.day, then the AM/PM time.
			btn.setText(""+duration+"s\n"+recordedDate+"\n"+recordedTime);
			btn.setBackgroundResource(R.layout.num_button_layout);
		} else {
			btn.setText("");
			btn.setBackgroundResource(R.layout.num_button_unrec_layout);
		}
	}
	/**
	 * Only stores the number; the button itself is left unchanged.
	 */
	public void setOrderNum(int _num) { this.orderNum = _num; }
	private void setSize() {
		if (isSelected) {
			btn.setWidth(selSize);
			btn.setHeight(selSize);
		} else {
			btn.setWidth(unselSize);
			btn.setHeight(unselSize);
		}
	}
	public void setFilePath(String _path) { this.filePath = _path; }
	public void setSelected(boolean _isSelected) {
		this.isSelected = _isSelected;
		setSize();
	}
	private void getTimestamp() {
		SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		try {
			// the timestamp follows "VID_" in the file name
			int startOffset = filePath.indexOf("VID");

			String pars = filePath.substring(startOffset+4);
			Log.d(TAG, pars);	// debugging
			
			// parse(String) reads from the start and ignores trailing text such as the file
			// extension. If any step fails, the stack trace is printed and the previous date and
			// time strings stay in place.
			Date dt = sdFormat.parse(pars);
			Calendar cal = Calendar.getInstance();
			cal.setTime(dt);
			int month = cal.get(Calendar.MONTH)+1;
			int day = cal.get(Calendar.DATE);
			int ampm = cal.get(Calendar.AM_PM);
			// Uses the 12-hour field, so 15:05 becomes hour 3 with "PM", and minutes are not
			// zero-padded, so the label reads "PM 3:5".
			int hour = cal.get(Calendar.HOUR);
			int min = cal.get(Calendar.MINUTE);
			String am;
			if (ampm == Calendar.PM) {
				am = "PM";
			} else {
				am = "AM";
			}
			this.recordedDate = ""+month+"."+day;
			this.recordedTime = ""+am+" "+hour+":"+min;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
