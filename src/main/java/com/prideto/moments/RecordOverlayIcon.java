/*
 * Draws a full-width overlay anchored at the bottom of the screen, holding six recording-time
 * buttons and one gallery button that slide into place when onFloating runs. The overlay consumes
 * every touch itself: while the finger moves, the button under the raw screen point is dimmed, and
 * hovering the gallery button shows its hint text. On release, recordTime is set to the number
 * written on the time button under the finger, to -1 for the gallery button, or to 0 when the
 * finger is over none of them. The owner reads that choice through getRecordTime after the gesture
 * ends.
 */
package com.prideto.moments;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 
 * 촬영 버튼을 누르고 뗄 때 애니메이션과 함께 나타나는 버튼들에 관한 Class.
 * 오버레이 모습에 관한 것과 안의 버튼들에 대한 동작들을 포함합니다.
 *
 */
public class RecordOverlayIcon extends FrameLayout{

    /** 
     * 이 오버플레이가 올라올 ViewGroup의 context 
     */
    private Context ctx;

    /**
     * 버튼이 선택되어 결정된 녹화 시간. 결정되지 않았을 경우 0. <br>
     * 갤러리가 선택되었을 때 -1.
     */
    private int recordTime;

    /**
     * 버튼의 애니메이션을 담당하는 TranslateAnimation.
     */
    private TranslateAnimation[] transAnim;
    
    /**
     * 갤러리 버튼을 설명하는 글.
     */
    private TextView galleryHintText;


    /**
     * Button 참조 변수
     */
    private Button[] timeBtn;

    // For Touch Event Monitoring
    private int iconSizePixel; 
    private int iconSizeHalfPixel; 
    private int paddingPixel; 

    /**
     * yPosition becomes the layout's bottom margin, which lifts the button row by that many pixels
     * above the bottom edge.
     */
    public RecordOverlayIcon(Context context, int yPosition){
        super(context);
        ctx = context;
        recordTime = 0;

        /** 안의 이미지를 레이아웃에 맞춤 */
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.recordoverlay_layout, null);
        LayoutParams lp = new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        lp.setMargins(0, 0, 0, yPosition);
        Log.d("margin", String.valueOf(yPosition));
        
        addView(v, lp);
        
        galleryHintText = (TextView) findViewById(R.id.recBtn_gallery_text);

        /** Button Setting */
        timeBtn = new Button[7];
        // Indices 0 to 5 are time buttons whose label text must parse as an integer on release;
        // index 6 is the gallery button, and the touch code relies on that position.
        timeBtn[0] = (Button) findViewById(R.id.recBtn_time_1);
        timeBtn[1] = (Button) findViewById(R.id.recBtn_time_2);
        timeBtn[2] = (Button) findViewById(R.id.recBtn_time_3);
        timeBtn[3] = (Button) findViewById(R.id.recBtn_time_4);
        timeBtn[4] = (Button) findViewById(R.id.recBtn_time_5);
        timeBtn[5] = (Button) findViewById(R.id.recBtn_time_6);
        timeBtn[6] = (Button) findViewById(R.id.recBtn_gallery);

        // One grid step is the icon plus its padding in pixels; at a density of 2.0 that is 96 + 6
        // = 102 px.
        float iconSizeDp = 48; 
        float paddingDp = 3;
        iconSizePixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, iconSizeDp, 
                getResources().getDisplayMetrics());
        paddingPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingDp, 
                getResources().getDisplayMetrics());
        iconSizeHalfPixel = iconSizePixel/2;

        /** For Animation. Order corresponding icon SEQUENCE */
        transAnim = new TranslateAnimation[7];
        // Odd indices slide in from the left by 1, 2 or 3 steps, indices 0, 2 and 4 rise from
        // below by 1, 2 or 3 steps, and the gallery button slides in from the right by one step.
        // With a 102 px step, transAnim[5] starts at -306 px.
        transAnim[1] = new TranslateAnimation((iconSizePixel+paddingPixel) * (-1), 0, 0, 0);
        transAnim[3] = new TranslateAnimation((iconSizePixel+paddingPixel) * (-2), 0, 0, 0);
        transAnim[5] = new TranslateAnimation((iconSizePixel+paddingPixel) * (-3), 0, 0, 0);
        transAnim[0] = new TranslateAnimation(0, 0, iconSizePixel+paddingPixel, 0);
        transAnim[2] = new TranslateAnimation(0, 0, 2*(iconSizePixel+paddingPixel), 0);
        transAnim[4] = new TranslateAnimation(0, 0, 3*(iconSizePixel+paddingPixel), 0);
        transAnim[6] = new TranslateAnimation(iconSizePixel+paddingPixel, 0, 0, 0);
        // All seven share a 400 ms duration and a decelerating curve, so the buttons settle
        // together.
        for(int i=0; i<7; i++){
            transAnim[i].setDuration(400);
            transAnim[i].setInterpolator(new DecelerateInterpolator(1.5f));
        }
    }

    /**
     * Floating 애니메이션을 실행합니다.
     */
    public void onFloating(){
        // Each button plays its own slide from the matching transAnim entry.
        for(int i=0; i<7; i++){
            timeBtn[i].startAnimation(transAnim[i]);
        }
    }

    /**
     * 버튼이 선택되어 결정된 녹화 시간을 반환합니다. 결정되지 않았으면 0, 갤러리가 선택되었을 때 -1을 반환합니다.
     * 
     * @return 녹화 시간(초). 결정되지 않은 경우 0. <br> 갤러리가 선택되었을 경우 -1.
     */
    public int getRecordTime(){
        // The value is updated only on ACTION_UP, so reading it mid-gesture returns the previous
        // result.
        return recordTime;
    }

    /*
     * overlapping 확인위해 추가
     */
    private boolean isViewContains(View v, int rx, int ry) {
        // Bounds come from getLocationOnScreen, which matches the raw screen coordinates used in
        // onTouchEvent.
        int[] l = new int[2];
        v.getLocationOnScreen(l);
        Rect rect = new Rect(l[0], l[1], l[0] + v.getWidth(), l[1] + v.getHeight());
        return rect.contains(rx, ry);
    }

    /**
     * 이 오버플레이의 터치이벤트입니다. <br>
     * 적절히 수행합니다.
     * 
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Raw coordinates are used because the buttons are tested against their on-screen
        // positions, not against this view's local coordinates.
        final int ex = (int) ev.getRawX(); 
        final int ey = (int) ev.getRawY();

        switch(ev.getAction()){
        case MotionEvent.ACTION_DOWN:
            break;

        case MotionEvent.ACTION_MOVE:
            // Each button is checked independently: the one under the finger is dimmed to 0.6
            // alpha and all others restored, so the highlight follows the finger.
            for(int i=0; i<7; i++){
                if(isViewContains(timeBtn[i], ex,ey)){
                    timeBtn[i].setAlpha(0.6f);
                    if(i == 6) galleryHintText.setVisibility(View.VISIBLE);
                }else{
                    timeBtn[i].setAlpha(1.0f);
                    if(i == 6) galleryHintText.setVisibility(View.INVISIBLE);
                }
            }
            break;

        case MotionEvent.ACTION_UP:
            // Misses before the first hit reset recordTime to 0, and the loop stops at the first
            // hit. For example, releasing over index 2 labelled "10" gives 10, and releasing over
            // nothing leaves 0.
            for(int i=0; i<7; i++){
                if(isViewContains(timeBtn[i], ex,ey)){
                    timeBtn[i].setAlpha(1.0f);
                    if(i < 6){
                        recordTime = Integer.parseInt(timeBtn[i].getText().toString());
                        break;
                    }else{
                        recordTime = -1;
                        break;
                    }
                }else{
                    recordTime = 0;
                }
            }
            break;
        }
        // Returning true for every action keeps this view receiving the MOVE and UP events of the
        // gesture.
        return true;
    }


}
