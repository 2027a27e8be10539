/*
 * Shows a title-entry dialog tied to a file path, with accept and cancel buttons. An input filter
 * drops any typed chunk that contains a character outside the allowed set. Accepting stores the
 * text, calls the listener set through setOnDismissListener and then dismisses; cancelling only
 * dismisses, and that listener is not called. The keyboard is forced up in onStart and hidden in
 * dismiss.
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

import java.util.regex.Pattern;

/**
 * A dialog for entering a new title.
 */
public class RenameDialog extends Dialog{

    private Context context;
    private String inputPath;
    private String titleStr;
    /**
     * Stored here instead of being passed to Dialog, so it fires only from the accept button and
     * never on cancel or a back-press.
     */
    private DialogInterface.OnDismissListener _listener;

    private EditText titleEdit;

    public RenameDialog(Context _context, String _inpath){
        super(_context);
        context = _context;
        inputPath = _inpath;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rename_dialog);

        // Default cancel behaviour; a caller can replace it through setDecListener.
        setDecListener(decListener);

        titleEdit = (EditText) findViewById(R.id.creditdial_edittext);
        // The array holds only this filter, so any other filters set on this field are replaced.
        titleEdit.setFilters(new InputFilter[] { filterInputCheck });
        
        Button accBtn = (Button) findViewById(R.id.main_newsel_acc);
        accBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The text is saved before the listener runs, so getString already returns it
                // inside the callback.
                titleStr = titleEdit.getText().toString();
                if(_listener != null){
                    _listener.onDismiss(RenameDialog.this);
                }
                dismiss();
            }
        });

    }

    public String getFilePath() {
        return inputPath;
    }

    /**
     * Returns null until the accept button has been pressed.
     */
    public String getString() {
        return titleStr;
    }

    /**
     * The cursor moves to the end so typing continues after the preset text.
     */
    public void setEditString(String str){
        titleEdit.setText(str);
        titleEdit.setSelection(titleEdit.getText().length());
    }

    @Override
    public void setOnDismissListener(
            DialogInterface.OnDismissListener onDismissListener) {
        _listener = onDismissListener;
    }

    public void setDecListener(View.OnClickListener lis){
        Button decBtn = (Button) findViewById(R.id.main_newsel_dec);
        decBtn.setOnClickListener(lis);
    }

    View.OnClickListener decListener = new View.OnClickListener(){
        public void onClick(View v) {
            Dismiss();
        }
    };

    private void Dismiss(){
        dismiss();
    }

    @Override
    public void dismiss(){
        // The keyboard is hidden before the window closes; every close path goes through this
        // override, including accept and cancel.
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
        super.dismiss();
    }

    @Override
    public void onStart(){
        titleEdit.setFocusable(true);
        titleEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE); 
        // The keyboard is forced open because the dialog exists only for typing.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);   
    }

    /**
     * 제목 입력을 위한 필터입니다.
     */
    public InputFilter filterInputCheck = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {
            // 입력하는 글자(source)를 필터에 적용을 하여 확인한다. 왜냐하면 = source 가 가장 마지막에서 변경된 글자입니다.
            Pattern ps = Pattern.compile("^[a-zA-Z0-9\u3131-\u314e\uac00-\ud7a3_,+!@ -]+$");
            // The whole inserted chunk is checked, so a paste with a single disallowed character
            // is dropped entirely.
            if (!ps.matcher(source).matches()) {
                return "";
            }
            // 필터를 통과한 문자열은 그대로 둡니다.
            return null;
        }
    };

}
