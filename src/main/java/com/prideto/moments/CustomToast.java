/*
 * Shows a short toast at the bottom of the screen, with a layout that holds a message and either a
 * check icon or a warning icon. Both constructors inflate the layout and set the message, from a
 * string or from a string resource. They then pick the icon through setType. setCustomText later
 * swaps the message on that same view.
 */
package com.prideto.moments;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class CustomToast extends Toast {
	
	public static final int CHECK = 0;
	public static final int WARNING = 1;
	
	private int duration;
	
	public CustomToast(Context context, int type, String msg) {
		super(context);

		duration = Toast.LENGTH_SHORT;
		
		setDuration(duration);
		setGravity(Gravity.BOTTOM, 0, 0);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The context is cast to Activity to find the root view, so passing any other kind of
		// Context throws ClassCastException.
		View view = inflater.inflate(R.layout.custom_toast, (ViewGroup) ((Activity)context).findViewById(R.id.toast_layout)); 
		
		setView(view);
		
		TextView textView = (TextView) view.findViewById(R.id.toast_text);
		textView.setText(msg);

		setType(type, view);
	}
	
	public CustomToast(Context context, int type, int msgId) {
		super(context);

		duration = Toast.LENGTH_SHORT;
		
		setDuration(duration);
		setGravity(Gravity.BOTTOM, 0, 0);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.custom_toast, (ViewGroup) ((Activity)context).findViewById(R.id.toast_layout)); 

		
		setView(view);
		
		TextView textView = (TextView) view.findViewById(R.id.toast_text);
		textView.setText(msgId);

		setType(type, view);
	}
	
	//0:체크, 1:경고용
	public void setType(int type, View view)
	{
		// CHECK shows only the check icon and WARNING only the warning icon. Any other value
		// leaves both icons as the layout sets them.
		ImageView chkView = (ImageView) view.findViewById(R.id.toast_chkimg);
		ImageView warnView = (ImageView) view.findViewById(R.id.toast_warnimg);
		
		switch(type)
		{
		case CHECK:
			warnView.setVisibility(View.GONE);
			chkView.setVisibility(View.VISIBLE);
			break;
		case WARNING:
			chkView.setVisibility(View.GONE);
			warnView.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	public void setCustomText(String msg)
	{
		// The text goes on the toast's own view, the one that show() displays.
		View view = getView();
		
		TextView textView = (TextView) view.findViewById(R.id.toast_text);
		textView.setText(msg);
	}
	
	public void setCustomText(int msgId)
	{
		// This is the view the constructor installed with setView.
		View view = getView();
		
		TextView textView = (TextView) view.findViewById(R.id.toast_text);
		textView.setText(msgId);
	}

}
