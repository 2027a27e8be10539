/*
 * Builds an untitled dialog from a layout whose cancel button closes it by default, with setters
 * for its HTML message, its accept action and an optional check box.
 */
package com.prideto.moments;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public class CustomDialog extends Dialog{
	
	Context ctx;
	
	public CustomDialog(Context context) {
		
		super(context);
		
		ctx = context;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.custom_dialog);
		
		setDecListener(decListener);
		
	}
	
	/**
	 * Any layout passed here must hold a button with id main_newsel_dec, since setDecListener
	 * looks it up right away. The other setters need their own ids in the layout too.
	 */
	public CustomDialog(Context context, int layoutId) {
		
		super(context);
		
		ctx = context;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(layoutId);
		
		setDecListener(decListener);
		
	}
	
	/**
	 * True shows the box already ticked; false changes nothing and leaves the layout's own
	 * visibility.
	 */
	public void isCheckBox(boolean flag)
    {
		
		if(flag)
		{
	    	CheckBox cb = (CheckBox)findViewById(R.id.customdial_cb);
		    cb.setVisibility(View.VISIBLE);
		    cb.setChecked(true);
		
		}
    	
    }
	
	public boolean getChecked()
    {
    	CheckBox cb = (CheckBox)findViewById(R.id.customdial_cb);
		    
    	return cb.isChecked();
    }
	
	public void setText(int id)
    {
    	TextView text = (TextView)findViewById(R.id.main_newsel_text);   	
    	// The resource text is parsed as HTML, so tags in it format the message.
    	text.setText(Html.fromHtml(ctx.getString(id)));
    }
    
    public void setText(String source)
    {
    	TextView text = (TextView)findViewById(R.id.main_newsel_text);   	
    	text.setText(Html.fromHtml(source));
    }
    
    public void setAccListener(View.OnClickListener lis)
    {
    	Button accBtn = (Button)findViewById(R.id.main_newsel_acc);	
    	accBtn.setOnClickListener(lis);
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
