/*
 * Lets the user start a new video at a chosen camera resolution, resume the saved one, or open the
 * gallery and information screens. onCreate initialises the application singletons, checks that
 * external storage is writable, probes the camera's supported video sizes and builds the capture
 * intent. onStart reads the stored existVideo flag, which decides both whether the edit button
 * shows and whether starting a new video first asks for confirmation. Accepting a resolution
 * clears the stored files, saves the chosen size and the flag to SharedPreferences, and launches
 * CaptureActivity. The edit path later reads that same saved size.
 */
package com.prideto.moments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity{
    private static final String TAG = "MainActivity";

    /**
     * Loaded from preferences in onStart, so it reflects whatever the last accepted resolution
     * dialog wrote.
     */
    private boolean existVideo;
    /**
     * Created once in onCreate and reused by both the new and edit paths; each path sets all three
     * extras before starting, so values from an earlier launch are always overwritten.
     */
    private Intent intent;
    /**
     * Parallel arrays, where index i of each describes one size; both stay null if the camera
     * could not be opened.
     */
    private int[] videoWidths = null;
    private int[] videoHeights = null;

    /**
     * Kept in a field so yesButtonClickListener and the cancel listener can dismiss the same
     * dialog instance.
     */
    private CustomDialog newDial;

    private SharedPreferences sharedPref;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		ApplicationContext.getInstance().init(this.getApplicationContext());
		
		// External Storage Writable Check
		if(!FilepathManager.getInstance().isExternalStorageWritable()){
			Toast.makeText(this, R.string.storageError, Toast.LENGTH_SHORT).show();
			moveTaskToBack(true);
			finish();
			Process.killProcess(Process.myPid());
		}
		
		// The camera is probed once per creation, and the resulting arrays feed every later
		// ResolutionDialog.
		getSupportedVideoSizes();
		if(videoWidths==null){
			Log.d(TAG, "Can't Get Supported Video Sizes");
		}
		
		intent = new Intent(this, CaptureActivity.class);
	}

    /**
     * Activity is launched.
     */
	@Override
	protected void onStart() {
		// Read on every start rather than once, so coming back from the capture screen after a new
		// video shows the edit button.
		sharedPref=getSharedPreferences( getString(R.string.preference_file_key) , Context.MODE_PRIVATE );
		existVideo=sharedPref.getBoolean(getString(R.string.pref_key_existVideo) , false);
		
		RippleButton btn = (RippleButton) findViewById(R.id.button_main_edit);
		
		if(!existVideo){
			btn.setVisibility(View.INVISIBLE);
		}else{
			btn.setVisibility(View.VISIBLE);
		}
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.linear_button);
		layout.invalidate();
		super.onStart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

    /**
     * Get Supported Video Sizes.
     */
    private void getSupportedVideoSizes() {
        Camera camera = null;
        try{
            camera = Camera.open(0);
        }catch(Exception e){
            //Exception
            Log.d(TAG,"camera open error");
            CustomToast camerrToast = new CustomToast(this, 
                    CustomToast.WARNING, "카메라를 사용할 수 없습니다");
            camerrToast.show();
            return;
        }
        Camera.Parameters param = camera.getParameters();
        // Android returns null here when video sizes match preview sizes, so the preview list is
        // used instead.
        List<Camera.Size> videoSizes = param.getSupportedVideoSizes();
        if (videoSizes == null) {
            videoSizes = param.getSupportedPreviewSizes();
        }

        ArrayList<Integer> vWidth = new ArrayList<Integer>();
        ArrayList<Integer> vHeight = new ArrayList<Integer>();
        for(Camera.Size size : videoSizes){
            // Only widths strictly between 300 and 1000 are offered; for example 640x480 and
            // 720x480 pass, while 176x144 and 1280x720 are dropped.
            if(size.width > 300 && size.width < 1000){
                vWidth.add(size.width);
                vHeight.add(size.height);
            }
        }

        // The boxed lists are copied into the int arrays that ResolutionDialog takes; both lists
        // grew together, so the lengths match.
        videoWidths = new int[vWidth.size()];
        videoHeights = new int[vHeight.size()];
        int widthIndex = 0;
        for(Integer width : vWidth){
            videoWidths[widthIndex++] = width;
        }
        int heightIndex = 0;
        for(Integer height : vHeight){
            videoHeights[heightIndex++] = height;
        }

        // The camera is opened here only to read its parameters, so it is released once the sizes
        // are copied.
        camera.release();
    }

    // On Click
    public void onClickNew(View view){
        // With a saved video present, the user must confirm first, because accepting a resolution
        // deletes the existing files.
        if(existVideo){
            newDial = new CustomDialog(this);
            newDial.setText(R.string.main_newsel_string);
            newDial.setAccListener(yesButtonClickListener);
            newDial.setDecListener(new View.OnClickListener() {
                public void onClick(View v) {
                    newDial.dismiss();
                }
            });
            newDial.show();
        }else{
            showResolutionDialog();
        }
    }

    public void onClickEdit(View view){
        sharedPref=getSharedPreferences(getString(R.string.preference_file_key) , Context.MODE_PRIVATE );
        // A -1 default means no size was ever saved; both values must be present before the
        // capture screen is resumed.
        int sWidth=sharedPref.getInt(getString(R.string.pref_key_videoWidth), -1);
        int sHeight=sharedPref.getInt(getString(R.string.pref_key_videoHeight), -1);
        if(sWidth>=0 && sHeight>=0 ){
            intent.putExtra("vWidth", sWidth);
            intent.putExtra("vHeight", sHeight);
            intent.putExtra("isNew", false);
            startActivity(intent);
        }else{
            // Nothing is started on this branch; the user has to use the new-video path instead.
            Log.d(TAG,"Video Size Inform load failed!! Go to New Video");
        }
    }

    public void onClickGallery(View view){
        Intent galleryIntent = new Intent(this, GalleryActivity.class);
        startActivity(galleryIntent);
    }

    public void onClickInformation(View view){
        Intent informationIntent = new Intent(this, InformationActivity.class);
        startActivity(informationIntent);
    }


    /**
     * 해상도 다이얼로그를 띄워 주는 메소드입니다.
     */
    private void showResolutionDialog(){
        // The dialog lists the camera sizes gathered in getSupportedVideoSizes.
        ResolutionDialog rd = new ResolutionDialog(this, videoWidths, videoHeights);
        // ResolutionDialog invokes this listener only from its accept button, so cancelling never
        // deletes files or starts capture.
        rd.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface _dialog) {
                /** Start Capture Activity
                 */
                // Pass Data
                int sWidth = ((ResolutionDialog)_dialog).getWidth();
                int sHeight = ((ResolutionDialog)_dialog).getHeight();

                // Stored files are removed before a new video starts with isNew set to true.
                FilepathManager.getInstance().deleteAll();

                intent.putExtra("isNew", true);
                intent.putExtra("vWidth", sWidth);
                intent.putExtra("vHeight", sHeight);

                // Persisting the flag and size lets the next onStart show the edit button and lets
                // onClickEdit resume with the same resolution.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(getString(R.string.pref_key_existVideo), true);
                editor.putInt(getString(R.string.pref_key_videoWidth), sWidth);
                editor.putInt(getString(R.string.pref_key_videoHeight), sHeight);
                editor.apply();

                startActivity(intent);
            }
        });
        rd.show();
    }

    /**
     * Callback Listeners
     */
    
    private View.OnClickListener yesButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The confirmation closes before the resolution dialog opens, so the two dialogs never
            // stack.
            newDial.dismiss();
            showResolutionDialog();
        }
    };

}
