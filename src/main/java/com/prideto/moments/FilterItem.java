/*
 * A custom LinearLayout for one filter choice. It inflates its own layout and fills the name, text
 * colour, preview image and index from XML attributes. It dims itself while pressed and shows a
 * selection overlay when selected. The layout must be inflated before any findViewById call, which
 * is why the constructor runs LayoutInit first.
 */
package com.prideto.moments;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FilterItem extends LinearLayout {

    /**
     * Kept so LayoutInit and loadingInitAttrs can reach the inflater and styled attributes after
     * the super call.
     */
    private Context ctx;
    /**
     * Set from the filterIndex attribute; stays 0 when that attribute is absent.
     */
    private int index;

    public int getIndex() { return index; }

    public FilterItem(Context context, AttributeSet attrs) {
        super(context,attrs);
        ctx = context;
        LayoutInit(attrs);
        // A clickable view has its touches consumed by the base onTouchEvent, so the ACTION_UP
        // that restores alpha reaches this item.
        setClickable(true);

        // The selection overlay starts hidden.
        LinearLayout selLayout = (LinearLayout)findViewById(R.id.filter_selected);
        selLayout.setVisibility(INVISIBLE);
        // bringToFront moves the overlay to the end of its parent's child order, so it draws over
        // the image and text.
        selLayout.bringToFront();

    }

    private void LayoutInit(AttributeSet attrs){
        LayoutInflater li = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this makes the inflated views children of this item, so findViewById on it
        // can find them.
        li.inflate(R.layout.filteritem_layout,this,true);

        loadingInitAttrs(attrs);
    }

    private void loadingInitAttrs(AttributeSet attrs){
        TypedArray attrArray = ctx.obtainStyledAttributes(attrs, R.styleable.FilterItem);
        // getIndexCount covers only the attributes actually set, so unset ones keep the defaults
        // from the layout.
        int indexCount = attrArray.getIndexCount();
        for(int i = 0; i < indexCount; i++){
            int attr = attrArray.getIndex(i);

            switch(attr){
                case R.styleable.FilterItem_filterName:
                    String filterName = attrArray.getString(attr);
                    TextView nameText = (TextView)findViewById(R.id.filter_text);
                    nameText.setText(filterName);

                    // The text size is fixed at 12sp whatever the attributes say.
                    nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    nameText.bringToFront();
                    break;
                case R.styleable.FilterItem_filterTextColor:
                    // 0x0AAFFFFF is used only when the attribute has no colour value.
                    int textColor = attrArray.getColor(attr, 0x0AAFFFFF);
                    TextView titleText = (TextView)findViewById(R.id.filter_text);
                    titleText.setTextColor(textColor);
                    titleText.bringToFront();
                    break;
                case R.styleable.FilterItem_filterImage:
                    Drawable filterImage = attrArray.getDrawable(attr);
                    ImageView prevView = (ImageView)findViewById(R.id.filter_image);
                    prevView.setImageDrawable(filterImage);
                    prevView.bringToFront();
                    break;
                case R.styleable.FilterItem_filterIndex:
                    index = attrArray.getInteger(attr, 0);
                    break;
            }
        }
        // recycle hands the array back for reuse, so it must not be touched afterwards.
        attrArray.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // The item stays at half alpha while pressed; ACTION_CANCEL also restores full
                // alpha, so an intercepted touch doesn't leave it dimmed.
                setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setAlpha(1.0f);
                break;
        }
        // Passing the event to super keeps the normal click handling and its return value.
        return super.onTouchEvent(event);
    }

    @Override
    public void setSelected(boolean sel) {

        LinearLayout selLayout = (LinearLayout)findViewById(R.id.filter_selected);

        if(sel){
            selLayout.setVisibility(VISIBLE);
        } else {
            selLayout.setVisibility(INVISIBLE);
        }

    }
}
