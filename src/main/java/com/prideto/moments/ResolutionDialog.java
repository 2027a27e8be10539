/*
 * Builds a resolution picker with one radio button for each width and height pair it is given,
 * each labelled with its reduced aspect ratio. The second option starts checked. Accept maps the
 * checked button back to its index in the parallel arrays, stores that size, calls the listener
 * set through setOnDismissListener and then dismisses. Cancel only dismisses, so the caller's
 * listener runs only after an accept and can read getWidth and getHeight.
 */
package com.prideto.moments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * 해상도 선택 다이얼로그를 생성하고 Layout을 설정해 줍니다.
 */
public class ResolutionDialog extends Dialog {
    private static final String TAG = "ResolutionDialog";

    private Context ctx;
    /**
     * Held locally instead of being passed to Dialog, so cancel and back-press close the dialog
     * without calling it.
     */
    private DialogInterface.OnDismissListener _listener;

    private int[] videoWidth;
    private int[] videoHeight;
    private RadioGroup radioGroup;
    private RadioButton[] resButton;

    private int selectedWidth;
    private int selectedHeight;

    private int btnWidth;
    private int btnHeight;
    private int margin;

    public ResolutionDialog(Context context, int[] width, int[] height) {
        super(context);
        ctx=context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.resolution_dialog);
        Button decBtn = (Button) findViewById(R.id.resolution_dec);
        decBtn.setOnClickListener(decListener);

        // Each button is 150 by 37 dp with 8 dp above and below, converted to pixels for this
        // display.
        btnWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, 
                ctx.getResources().getDisplayMetrics());
        btnHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 37, 
                ctx.getResources().getDisplayMetrics());
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, 
                ctx.getResources().getDisplayMetrics());

        videoWidth = width;
        videoHeight = height;
        radioGroup = (RadioGroup) findViewById(R.id.resolution_radiogroup);

        // The height array is indexed with the same positions, so it must be at least as long as
        // the width array.
        int size = videoWidth.length;
        resButton = new RadioButton[size];

        for(int i=0; i<size; i++){
            resButton[i] = addResButton(videoWidth[i], videoHeight[i]);
            // Index 1 starts checked; with fewer than two sizes nothing is preselected.
            if(i==1) resButton[i].setChecked(true);
        }

        Button accBtn = (Button) findViewById(R.id.resolution_acc);
        accBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Buttons get view ids when they are created, so the checked id is matched by
                // scanning resButton. If nothing is checked there is no match, and the stored size
                // stays 0 by 0.
                int selId = radioGroup.getCheckedRadioButtonId();
                for(int i=0; i<resButton.length; i++){
                    if(resButton[i].getId() == selId){
                        selectedWidth = videoWidth[i];
                        selectedHeight = videoHeight[i];
                        break;
                    }
                }
                if(_listener != null){
                    _listener.onDismiss(ResolutionDialog.this);
                }
                dismiss();
            }
        });
    }

    public int getWidth() {
        return selectedWidth;
    }

    public int getHeight() {
        return selectedHeight;
    }

    /**
     * Cancel closes the dialog without storing a size or calling the listener.
     */
    View.OnClickListener decListener = new View.OnClickListener(){
        public void onClick(View v) {
            dismiss();
        }
    };

    /*
     * Dynamic Radio Button.
     */
    private RadioButton addResButton(int width, int height){
        int gcd,war,har;
        String radioStr;

        // This is Euclid's algorithm. For 640x480: 640 % 480 = 160, then 480 % 160 = 0, so the
        // divisor is 160 and the ratio 4:3. If height exceeds width, the first step just swaps the
        // two values.
        int min = height, max = width;

        int temp;
        while(max % min != 0) {
            temp = max % min;
            max = min; 
            min = temp; 
        }
        gcd = min;

        war = width/gcd;
        har = height/gcd;

        // The label reads like "640 x 480 - 4:3".
        radioStr = " - "+war+":"+har;
        LinearLayout.LayoutParams lp 
        = new LinearLayout.LayoutParams(btnWidth, btnHeight);
        lp.setMargins(0, margin, 0, margin);

        RadioButton rbtn  = new RadioButton(ctx); 
        rbtn.setText(""+width+" x "+height+radioStr);
        rbtn.setBackgroundResource(R.drawable.btn_res_selector);
        // The radio circle is replaced and the selector background shows the checked state, so
        // each option looks like a plain button.
        rbtn.setButtonDrawable(R.drawable.null_selector);
        rbtn.setGravity(Gravity.CENTER);
        // Buttons are added in array order, which is what lets the accept handler map an index
        // back to the arrays.
        radioGroup.addView(rbtn, lp);

        return rbtn;
    }

    @Override
    public void setOnDismissListener(
            DialogInterface.OnDismissListener onDismissListener) {
        _listener = onDismissListener;
    }

    @Override
    public void dismiss(){
        super.dismiss();
    }

}
