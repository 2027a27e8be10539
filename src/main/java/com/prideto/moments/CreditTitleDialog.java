/*
 * Shows a one-field text prompt whose text the caller reads back after the accept button is
 * pressed. The accept handler stores the text in titleStr, calls the listener registered through
 * setOnDismissListener, then closes the dialog. The cancel button only closes it, so getString
 * stays null unless accept was pressed. Type TITLE_TYPE_START limits input to 15 characters from
 * an allowed set; any other type hides the help text and applies no filter. The keyboard is raised
 * in onStart and hidden again in dismiss.
 */
package com.prideto.moments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Pattern;

/**
 * 새로운 대본 생성과 끝 지점을 입력하는 다이얼로그 관리
 *
 */
public class CreditTitleDialog extends Dialog {
	//	제목과 부제를 위한 상수
	public static final int TITLE_TYPE_START = 0;
	public static final int TITLE_TYPE_END = 1;
	
	private Context context;
	private DialogInterface.OnDismissListener _listener;
	
	private EditText titleEdit;
	private String titleStr;
	
	public CreditTitleDialog(Context _context, int type) {
		
		super(_context);
		
		context = _context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.credittitle_dialog);
		
				
		// decListener is a field initializer, and field initializers run before the constructor
		// body, so it is already set here.
		setDecListener(decListener);
		
		titleEdit = (EditText)findViewById(R.id.creditdial_edittext);
		
		if(type == TITLE_TYPE_START)
		{
			titleEdit.setHint(R.string.credit_title_hint);
			// The length filter runs first. filterInputCheck then rejects a whole insertion if any
			// character in it falls outside the set; for example, pasting "ab_" adds nothing.
			titleEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15), filterInputCheck});
		}
		else
		{
			TextView tv = (TextView)findViewById(R.id.creditdial_helptext);
			tv.setVisibility(View.GONE);
		}
		
		
		Button accBtn = (Button)findViewById(R.id.main_newsel_acc);
		
		accBtn.setOnClickListener(new View.OnClickListener() {
			
			
			public void onClick(View v) {
				titleStr = titleEdit.getText().toString();
				if(_listener != null)
				{
					_listener.onDismiss(CreditTitleDialog.this);
				}
				dismiss();
			}
		});
		
		
	}
	
	public String getString()
	{
		return titleStr;
	}
	
	public void setEditString(String str)
	{
		titleEdit.setText(str);
		titleEdit.setSelection(str.length());
	}
	
	/**
	 * The listener is kept in a field instead of being passed to Dialog. It therefore fires only
	 * from the accept button, not on cancel or any other dismissal.
	 */
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
	    _listener = listener;
	};
	
    public InputFilter filterInputCheck = new InputFilter() { 
		public CharSequence filter(CharSequence source, int start, int end,  Spanned dest, int dstart, int dend) { 
			// only English letters, digits and a limited set of symbols are accepted
			Pattern ps = Pattern.compile("^[a-zA-Z0-9,+!@ \\-?#$%^&*]+$"); 
			if(!ps.matcher(source).matches())
			{
				return "";
			} 
			return null; 
		} 
	};
    
	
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
	
	@Override
	public void dismiss() {
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);

		super.dismiss();
	}
	
	@Override
	public void onStart() {
		//키보드 자동 올라오게
    	titleEdit.setFocusable(true);
    	titleEdit.requestFocus();
	    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);	
	}

}
