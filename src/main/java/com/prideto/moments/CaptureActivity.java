/*
 * Manages a strip of 30 clip slots, each a VideoButton in a horizontal gallery, and tracks which
 * slot is selected through selectedNum. Pressing the record button shows an overlay. The overlay's
 * result either starts VideoRecActivity to record a clip or starts VideoEditDialogActivity to pick
 * one from the gallery. Both results fill the selected slot, and totalRecTime adds up their
 * durations against a 45-second limit. Slot state is kept in the instance-state bundle across
 * recreation and in a semicolon-separated text file, which edit mode reads back. Completion needs
 * at least two filled slots, writes the file and then starts FilterActivity.
 */
package com.prideto.moments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Lets the user record or load up to 30 clips, reorder and delete them,
 * and preview the selected clip.
 */
public class CaptureActivity extends Activity {
	
	/**
	 * Request codes passed to startActivityForResult and told apart again in onActivityResult.
	 */
	private final static int VIDEO_CAPTURED = 1, VIDEO_EDIT = 2;
	/**
	 * Thumbnail sizes in dp for unselected and selected slots, turned into pixels in onCreate and
	 * used to work out gallery scroll distances.
	 */
	private final static int UNSEL = 80, SEL = 100;
	/**
	 * Limit on the summed duration of all clips. VideoRecord refuses when the total plus the new
	 * duration would exceed it. LoadVideoFromGallery refuses only when the total has already
	 * reached it.
	 */
	private final static int MAX_REC_TIME = 45; //45 seconds
	private final static String TAG = "CaptureActivity";
	/**
	 * One entry per slot, held in gallery order. swapVideoBtnOrder keeps array index, view
	 * position and order number in step.
	 */
	private VideoButton[] videoButton = null;
	private int vWidth, vHeight;
	private int selSize, unselSize;
	/**
	 * Sum of the durations of the filled slots. It is raised in onActivityResult, lowered on
	 * delete, and rebuilt from saved data or the info file in onCreate.
	 */
	private int totalRecTime = 0;
	private String videoFileUri;
	private Button prevPlayBtn;
	private HorizontalScrollView scrollGalleryView;
	private LinearLayout scrollGallery;
	private VideoView videoView;
	private RelativeLayout videoPLayout;
	private ImageView thumbnailView;
	private RecordOverlayIcon recOverlay;
	private Intent captureVideoIntent;
	private Intent completeCaptureIntent;
	private CustomDialog newDial;
	/**
	 * Path last handed to the VideoView, so replaying the same clip can reuse the view without
	 * loading it again.
	 */
	private String prevPlayedPath;
	/**
	 * Written by the background camera check that onCreate starts, and read when the recorder is
	 * launched; it stays false until that check finishes.
	 */
	private boolean facingCamera = false;
	private int displayHeight, displayWidth;
	/**
	 * Built only once the window first gains focus, so they are still null while onCreate runs.
	 */
	private ArcTranslate floatInAnim, floatOutAnim;
	/**
	 * Shared by every VideoView this activity creates, so each preview gets the same aspect-fitted
	 * size and centring rules.
	 */
	private RelativeLayout.LayoutParams videoViewParam;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		
		// Get ActionBar and customize
		ActionBar acBar = getActionBar();
		acBar.setDisplayUseLogoEnabled(false);
		acBar.setDisplayShowHomeEnabled(false);
		
		// Getting resolution information value
		Intent fromMainIntent = getIntent();
		// A missing extra counts as a new project, so all slots start empty.
		boolean isNew =  fromMainIntent.getBooleanExtra("isNew", true);
		// Without extras the resolution falls back to 720 x 480. It sizes the preview and is
		// passed on to the recorder, the gallery picker and the filter screen.
		vWidth = fromMainIntent.getIntExtra("vWidth", 720);
		vHeight = fromMainIntent.getIntExtra("vHeight", 480);
		TextView resText = (TextView) findViewById(R.id.capture_resolution_text);
		resText.setText(vWidth + " x " + vHeight);
		
		scrollGalleryView = (HorizontalScrollView)findViewById(R.id.scrollGalleryView);
		scrollGallery = (LinearLayout)findViewById(R.id.scrollGallery);
		prevPlayBtn = (Button)findViewById(R.id.previewPlayBtn);
		// Converts the dp constants to pixels for this screen's density. At density 2.0, 80dp
		// becomes 160px and 100dp becomes 200px.
		unselSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, UNSEL, this.getResources().getDisplayMetrics());
		selSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SEL, this.getResources().getDisplayMetrics());
		thumbnailView = (ImageView)findViewById(R.id.thmimageView);
		videoPLayout = (RelativeLayout) findViewById(R.id.videoPreviewLayout);
		prevPlayedPath = "";
		
		// The preview is 202dp tall and as wide as the clip's aspect ratio allows. At 720 x 480
		// the ratio is 1.5, so 303px of height gives 454px of width.
		int videoViewHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 202, this.getResources().getDisplayMetrics());
		int videoViewWidth = (int)(videoViewHeight * ((float)vWidth / (float)vHeight));
		videoViewParam = new RelativeLayout.LayoutParams(videoViewWidth, videoViewHeight);
		// RelativeLayout treats -1 as TRUE for these verb rules.
		videoViewParam.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		videoViewParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		videoViewParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
		videoView = new VideoView(this);
		videoView.setBackgroundColor(Color.TRANSPARENT);
		// Hidden until the play button is released, so the thumbnail shows in its place.
		videoView.setVisibility(View.INVISIBLE);
		videoPLayout.addView(videoView, videoViewParam);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// The screen height places the floating buttons' animation and overlay; the width is used
		// to centre a tapped slot.
		displayHeight = displaymetrics.heightPixels;
		displayWidth = displaymetrics.widthPixels;
		
		floatInAnim = null;
		floatOutAnim = null;
		recOverlay = null;
		captureVideoIntent = new Intent(this, VideoRecActivity.class);
		completeCaptureIntent = new Intent(this, FilterActivity.class);
		
		// Opening the camera to read its sizes runs on its own thread, and its result lands in
		// facingCamera.
		new Thread(new Runnable(){
			public void run(){
				facingCamera = isFacingSupport(vWidth, vHeight);
			}
		}).start();
		
		// Must match the literal 30 used by newVideoInit and editVideoInit, since those fill the
		// same array.
		int size = 30;
		videoButton = new VideoButton[size];
		
		totalRecTime = 0;
		
		/** If Saved instance, reuse saved data.
		 *  Else, consider auxiliary value that isNew or not.
		 *  If the caller sent isNew == true, this is new movie.
		 *  Else, this is edit mode, need to read from the information file.
		 * */
		if(savedInstanceState != null) {
			// These arrays were written by onSaveInstanceState with one entry per slot at the same
			// index. The loop expects all of them to hold 30 entries.
			Bundle bundle = savedInstanceState.getBundle("saved_videobutton");
			
			String[] pathArr = bundle.getStringArray("path");
			int[] durationArr = bundle.getIntArray("duration");
			int[] orderArr = bundle.getIntArray("order");
			
			for(int i = 0; i < size; i += 1) {
				videoButton[i] = new VideoButton(this, orderArr[i], pathArr[i], durationArr[i]);
				// totalRecTime is rebuilt from the saved durations rather than kept in the bundle.
				totalRecTime += durationArr[i];
				videoButton[i].setButtonClickListener(onBtnClickListener);
				scrollGallery.addView(videoButton[i].getLayout());
			}
			
		} else {
			// Edit mode fills slots from the info file. Any exception, such as the file not
			// existing, falls back to empty slots.
			if(isNew) newVideoInit();
			else {
				try {
					editVideoInit();
				} catch (Exception e) {
					e.printStackTrace();
					// Slots that a missing or damaged info file left unread start empty.
					for(int i = 0; i < size; i += 1) {
						// editVideoInit may fail partway, after some slots already have buttons
						// and gallery views, so only the slots still null are filled here.
						if(videoButton[i] != null) continue;
						videoButton[i] = new VideoButton(this, i);
						videoButton[i].setButtonClickListener(onBtnClickListener);
						scrollGallery.addView(videoButton[i].getLayout());
					}
				}
			}
		}
		
		// Initialize selected state
		changedSelected(0);
		
		// Initialize Delete Button and attach listener.
		Button delBtn = (Button)findViewById(R.id.buttonDelete);
		// Delete, move-left and move-right share one click listener that branches on the view id.
		delBtn.setOnClickListener(onFloatBtnClickListener);
		// Initialize Record Button and attach listener.
		Button recBtn = (Button)findViewById(R.id.buttonRecord);
		// The record button takes raw touches because the overlay follows the finger from press to
		// release.
		recBtn.setOnTouchListener(onRecBtnTouchListener);
		// Initialize Move Left Button and attach listener.
		Button leftBtn = (Button)findViewById(R.id.buttonMoveLeft);
		leftBtn.setOnClickListener(onFloatBtnClickListener);
		// Initialize Move Right Button and attach listener.
		Button rightBtn = (Button)findViewById(R.id.buttonMoveRight);
		rightBtn.setOnClickListener(onFloatBtnClickListener);
		
		// Initialize Play Button
		prevPlayBtn.setOnTouchListener(playBtnTouchListener);
		
		//Set TextProgressBar
		setProgressBar(totalRecTime);
		
		// changedSelected(0) leaves the buttons alone when the old and new slot are the same, so
		// the first visible bottom button is chosen here from slot 0's state.
		if(videoButton[selectedNum].getRecorded()) {
			recBtn.setVisibility(View.INVISIBLE);
			delBtn.setAnimation(floatInAnim);
		} else {
			delBtn.setVisibility(View.INVISIBLE);
			recBtn.setAnimation(floatInAnim);
		}
		leftBtn.setAnimation(floatInAnim);
		rightBtn.setAnimation(floatInAnim);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		Bundle bundle = new Bundle();
		// The three arrays are parallel, with index i describing slot i.
		int size = videoButton.length;
		
		// Initialize local array using videoButton information
		int[] durationArr = new int[size];
		int[] orderArr = new int[size];
		String[] pathArr = new String[size];
		for(int i = 0; i < size; i+= 1) {
			durationArr[i] = videoButton[i].getDuration();
			orderArr[i] = videoButton[i].getOrderNum();
			pathArr[i] = videoButton[i].getFilePath();
		}
		
		// Bundle preferences.
		bundle.putIntArray("duration", durationArr);
		bundle.putIntArray("order", orderArr);
		bundle.putStringArray("path", pathArr);
		
		// The key and the inner keys must match the ones onCreate reads back.
		outState.putBundle("saved_videobutton", bundle);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		//Once the view is laid out, build the animations and overlay that depend on its position
		if(hasFocus){
			// Window focus is gained again after every return from another activity, so everything
			// below is guarded to build only once.
			Button rightBtn = (Button)findViewById(R.id.buttonMoveRight);			
			
			int[] floatBtnLoc = new int[2];
			rightBtn.getLocationOnScreen(floatBtnLoc);
			int floatBtnHeight = rightBtn.getMeasuredHeight();
			// Distance in pixels from the move-right button's top edge to the bottom of the
			// screen, used as the vertical travel of the float animations.
			int floatYPosition = displayHeight - floatBtnLoc[1];
			
			// floatOutAnim is created together with floatInAnim, so one null check covers both.
			if(floatInAnim == null){
				floatInAnim = new ArcTranslate(-30, 0, floatYPosition, 0, -30, -50);
				floatInAnim.setInterpolator(new DecelerateInterpolator(1.5f));
				floatInAnim.setDuration(400);
				
				floatOutAnim = new ArcTranslate(0, 30, 0, floatYPosition, 30, 0);
				floatOutAnim.setInterpolator(new DecelerateInterpolator(1f));
				floatOutAnim.setDuration(400);
			}
			if(recOverlay == null) {
				// The overlay is placed one button height above that distance. The record button's
				// ACTION_DOWN adds this object to the layout, so it has to exist before the first
				// press.
				recOverlay = new RecordOverlayIcon(this, floatYPosition - floatBtnHeight);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_capture, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch(item.getItemId()) {
		case R.id.action_capture_complete:
			// Counts filled slots and adds up their durations for the dialog text and the extras
			// passed to the next screen.
			int numberOfRecord = 0, totalDuration = 0;
			for(int i = 0; i < videoButton.length; i++) {
				if(videoButton[i].getRecorded()){
					numberOfRecord++;
					totalDuration += videoButton[i].getDuration();
				}
			}
			// Fewer than two filled slots shows a warning and leaves the menu item unhandled here.
			if(numberOfRecord < 2) {
				CustomToast toast = new CustomToast(this, CustomToast.WARNING, R.string.edit_complete_error);
				toast.show();
				return super.onOptionsItemSelected(item);
			}
			
			completeCaptureIntent.putExtra("numberOfRecord", numberOfRecord);
			completeCaptureIntent.putExtra("totalDuration", totalDuration);
			completeCaptureIntent.putExtra("vWidth", vWidth);
			completeCaptureIntent.putExtra("vHeight", vHeight);
			newDial = new CustomDialog(this);
			
			String dialStr = getString(R.string.edit_complete_string1);
			dialStr += String.valueOf(numberOfRecord);
			dialStr += getString(R.string.edit_complete_string2);
			dialStr += String.valueOf(totalDuration);
			dialStr += getString(R.string.edit_complete_string3);
			
			newDial.setText(dialStr);
			// On accept, the info file is written before the next activity starts. Any exception
			// in these steps is only logged, and the dialog then stays open.
			newDial.setAccListener(new View.OnClickListener() {
				public void onClick(View v) {
					try{
						saveRecordInformation();
						newDial.dismiss();
						startActivity(completeCaptureIntent);
					}catch(Exception e){
						Log.e("Ringdroid", e.toString());
					}
				}
			});
			newDial.show();
			ret = true;
			
			break;
			
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
	
	@Override
	public void onStop(){
		// Each stop rewrites the info file, so edit mode can reload the slots later.
		super.onStop();
		
		saveRecordInformation();
		if(videoView != null) {
			if(videoView.isPlaying()) videoView.stopPlayback();
			// After clearing the field, the play listener builds a new VideoView on the next
			// press.
			videoView.setVideoURI(null);
			videoView = null;
		}
	}

	/**
	 * Writes one line per slot in array order, as "order;duration;path", to videoInfoFile.txt
	 * under a Moments folder in the app's external movies directory. editVideoInit parses the same
	 * format.
	 */
	private void saveRecordInformation() {
		FileWriter fw;
		//open file
		String FILENAME = "videoInfoFile.txt";
		try{
            // A failed mkdirs is only logged; the FileWriter below then fails and the IOException
            // branch reports it.
            File infoFile = new File (getExternalFilesDir(Environment.DIRECTORY_MOVIES), "Moments");
            if (!infoFile.exists())
            {
                if (!infoFile.mkdirs())
                {
                    Log.d(TAG, "failed to create directory");
                }
            }
            // false truncates the file, so each save replaces the previous contents completely.
            fw = new FileWriter(infoFile.toString() + "/" + FILENAME, false);
			
			//Write down Information
			for(int i = 0; i < videoButton.length; i++) {
				String tempStr = String.valueOf(videoButton[i].getOrderNum()) + ";";
				tempStr += String.valueOf(videoButton[i].getDuration()) + ";";
				tempStr += videoButton[i].getFilePath() + "\n";
				fw.write(tempStr);
			}
			
			//Flush data then Close
			fw.flush();
			fw.close();
		} catch(FileNotFoundException e) {
			Toast.makeText(this, "FileNotFoundException", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} catch(IOException e) {
			Toast.makeText(this, "IOException", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens camera id 1 and reports whether it lists exactly width x height among its video sizes.
	 * It falls back to preview sizes when the camera reports no video-size list. The camera is
	 * released before the list is searched.
	 */
	private boolean isFacingSupport(int width, int height){
		boolean ret = false;
		Camera camera = null;
		try{
			camera = Camera.open(1);
		} catch(Exception e){
			Log.d(TAG, "camera open error");
			// This runs on the check's own thread, so the toast is made and shown on the UI
			// thread.
			runOnUiThread(new Runnable(){
				public void run(){
					CustomToast camerrToast = new CustomToast(CaptureActivity.this, CustomToast.WARNING, "전면 카메라를 사용할 수 없습니다");
					camerrToast.show();
				}
			});
			// If camera 1 cannot be opened, the result is false and a warning toast is posted to
			// the UI thread.
			return ret;
		}
		if(camera != null){
			Camera.Parameters param = camera.getParameters();
			List<Camera.Size> videoSizes = param.getSupportedVideoSizes(); 
			if( videoSizes== null ){
				videoSizes = param.getSupportedPreviewSizes();
			}
			camera.release();
			for(Iterator<Camera.Size> i = videoSizes.iterator(); i.hasNext();){
				Camera.Size s = i.next();
				// Only an exact match on both sides counts, so a listed 1280 x 720 does not
				// satisfy a 720 x 480 request.
				if(s.width == width && s.height == height){
					ret = true;
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Shows the summed seconds both as the bar's progress value and as "time/45 Seconds" text.
	 */
	private void setProgressBar(int time) {
		TextProgressBar timePBar = (TextProgressBar)findViewById(R.id.timeProgressBar);
		timePBar.setProgress(time);
		timePBar.setText(String.valueOf(time) + "/" + String.valueOf(MAX_REC_TIME) + " Seconds");
		timePBar.invalidate();
	}
	
	private void newVideoInit() {
		// Each empty slot gets an order number equal to its index, which swapVideoBtnOrder relies
		// on when it uses order numbers as array bounds.
		for(int i = 0; i < 30; i += 1) {
			videoButton[i] = new VideoButton(this, i);
			scrollGallery.addView(videoButton[i].getLayout());
			videoButton[i].setButtonClickListener(onBtnClickListener);
		}
	}
	
	//this opens information file and add contents to videoButton
	private void editVideoInit() throws IOException {
		//initialize variables
		FileReader fr;
		BufferedReader bufRead;
		// Same file name and directory as saveRecordInformation.
		String FILENAME = "videoInfoFile.txt";
		
		//open file
        File infoFile = new File (getExternalFilesDir(Environment.DIRECTORY_MOVIES), "Moments");
        if (!infoFile.exists())
        {
            if (!infoFile.mkdirs())
            {
                Log.d(TAG, "failed to create directory");
            }
        }
        // If the file does not exist this throws FileNotFoundException, which onCreate catches
        // before any slot is filled.
        fr = new FileReader(infoFile.toString() + "/" + FILENAME);
		bufRead = new BufferedReader(fr);
		
		//Read information and add on videoButton; the reader is closed even when a line fails
		try (bufRead) {
			for(int i = 0; i < 30; i++){
				// Each line is "order;duration;path". If there are fewer than 30 lines, readLine
				// returns null and the split throws, leaving the remaining slots to onCreate's
				// fallback.
				String[] tempStr = bufRead.readLine().split(";");
				// Only the exact text "0" marks an empty slot, and its path field is then ignored.
				if(tempStr[1].equals("0")) videoButton[i] = new VideoButton(this, Integer.parseInt(tempStr[0]));
				else {
					int duration = Integer.parseInt(tempStr[1]);
					videoButton[i] = new VideoButton(this, Integer.parseInt(tempStr[0]), tempStr[2], duration);
					totalRecTime += duration;
				}
				videoButton[i].setButtonClickListener(onBtnClickListener);
				scrollGallery.addView(videoButton[i].getLayout());
			}
		}
	}
	
	/**
	 * Index into videoButton of the selected slot. It starts at 0 and changes through
	 * changedSelected and the move buttons.
	 */
	private int selectedNum;
	
	/**
	 * Dims the button while it is pressed and starts preview playback of the selected slot on
	 * release. Returning false lets the view's own touch handling continue.
	 */
	private View.OnTouchListener playBtnTouchListener = new View.OnTouchListener(){

		public boolean onTouch(View v, MotionEvent event) {
			Button imgBtn = (Button)v;
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				imgBtn.setAlpha(0.6f);
			}else if(event.getAction() == MotionEvent.ACTION_UP) {
				imgBtn.setAlpha(1f);
				
				// The existing VideoView is reused only when the same clip is replayed and onStop
				// has not let the view go. Otherwise a fresh view is made, and the old one is
				// removed from its parent first.
				if(videoView == null || !prevPlayedPath.equals(videoButton[selectedNum].getFilePath())) {
					if(videoView != null){
						((ViewManager)videoView.getParent()).removeView(videoView);
						videoView = null;
					}
					videoView = new VideoView(v.getContext());
					videoView.setLayoutParams(videoViewParam);
					videoView.setBackgroundColor(Color.TRANSPARENT);
					videoPLayout.addView(videoView, videoViewParam);
					
					// When playback ends, the play button and thumbnail come back and the video
					// surface is hidden again.
					videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
						public void onCompletion(MediaPlayer mp) {
							prevPlayBtn.setVisibility(View.VISIBLE);
							thumbnailView.setVisibility(View.VISIBLE);
							videoView.setVisibility(View.INVISIBLE);
						}
					});
					prevPlayedPath = videoButton[selectedNum].getFilePath();
					videoView.setVideoPath(prevPlayedPath);
				}else{
					videoView.setVisibility(View.VISIBLE);
				}
				// On the reuse path this restarts the same clip; on the new path playback begins
				// once the newly set path is prepared.
				videoView.start();
				
				prevPlayBtn.setVisibility(View.INVISIBLE);
				thumbnailView.setVisibility(View.INVISIBLE);
				
			}
			return false;
		}
		
	};
	
	//Record button touch: shows the record overlay and acts on its result on release.
	View.OnTouchListener onRecBtnTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				Button moveLeftBtn = (Button)findViewById(R.id.buttonMoveLeft);
				Button moveRightBtn = (Button)findViewById(R.id.buttonMoveRight);
				moveLeftBtn.setVisibility(View.INVISIBLE);
				moveRightBtn.setVisibility(View.INVISIBLE);
				
				FrameLayout layout = (FrameLayout)findViewById(R.id.parentFrameLayout);
				layout.addView(recOverlay);
				recOverlay.onFloating();

				break;
			case MotionEvent.ACTION_UP:
				// The release is forwarded first, so the overlay can settle on a result before
				// getRecordTime is read.
				recOverlay.dispatchTouchEvent(event);
				int recTime = recOverlay.getRecordTime();
				FrameLayout flayout = (FrameLayout)findViewById(R.id.parentFrameLayout);
				flayout.removeView(recOverlay);
				Button moveLeftBtn2 = (Button)findViewById(R.id.buttonMoveLeft);
				Button moveRightBtn2 = (Button)findViewById(R.id.buttonMoveRight);
				moveLeftBtn2.setVisibility(View.VISIBLE);
				moveRightBtn2.setVisibility(View.VISIBLE);
				// A positive value is a duration in seconds to record, and -1 means load from the
				// gallery. Any other value, including 0, does nothing.
				if(recTime > 0) VideoRecord(recTime);
				else if(recTime == -1) LoadVideoFromGallery();
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves are forwarded so the overlay can track the finger while it is held.
				recOverlay.dispatchTouchEvent(event);
				break;
			}
			return false;
		}
	};
	
	// Ask for confirmation, then delete the selected video and its thumbnail and reset its state.
	private void deleteVideoDialog() {
		newDial = new CustomDialog(this);
		newDial.setText(R.string.capture_videoDel);
		newDial.setAccListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The thumbnail path is made by replacing every "mp4" in the clip path with
				// "jpeg", the same rule displayThumbnail uses. The results of both deletes are
				// ignored.
				String targetPath = videoButton[selectedNum].getFilePath();
				File delTarget = new File(targetPath);
				delTarget.delete();
				File delTarget1 = new File(targetPath.replace("mp4", "jpeg"));
				delTarget1.delete();
				
				// The duration is subtracted before setRecorded is called with a zero duration
				// below.
				totalRecTime = totalRecTime - videoButton[selectedNum].getDuration();
				setProgressBar(totalRecTime);
				
				videoButton[selectedNum].setRecorded(false, 0);
				// The literal "no" is written in place of a path and is saved to the info file on
				// the next save.
				videoButton[selectedNum].setFilePath("no");
				setVideoPreview(false);
				newDial.dismiss();
				
				Button delBtn = (Button)findViewById(R.id.buttonDelete);
				Button recBtn = (Button)findViewById(R.id.buttonRecord);
				delBtn.startAnimation(floatOutAnim);
				delBtn.setVisibility(View.INVISIBLE);
				recBtn.setVisibility(View.VISIBLE);
				recBtn.startAnimation(floatInAnim);
				
			}
		});
		newDial.show();
	}
	
	/**
	 * Move-left and move-right swap the selected slot with its neighbour in the gallery view and
	 * in the array, keep the same clip selected, and scroll by one slot. Delete opens the confirm
	 * dialog.
	 */
	private View.OnClickListener onFloatBtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int num = selectedNum;
			
	        switch (v.getId())
	        {
	        case R.id.buttonMoveLeft:
	        	// Slot 0 cannot move left, and the last slot cannot move right.
	        	if(num != 0){
	        		scrollGallery.removeView(videoButton[num].getLayout());
	        		scrollGallery.addView(videoButton[num].getLayout(), num - 1);
	        		swapVideoBtnOrder(videoButton[num], videoButton[num - 1]);
	    			selectedNum -= 1;
	    			// The scroll distance is half a selected slot plus half an unselected one. At
	    			// density 1.0 that is 50 + 40 = 90px, scrolled leftwards here.
	    			scrollGalleryView.smoothScrollBy((selSize/ 2 + unselSize / 2) * -1, 0);
	    		}
	            break;
	        	
	        case R.id.buttonDelete:
	        	deleteVideoDialog();
	        	break;
	        	
	        case R.id.buttonMoveRight:
	        	if(num != videoButton.length - 1){
	        		scrollGallery.removeView(videoButton[num].getLayout());
	        		scrollGallery.addView(videoButton[num].getLayout(), num + 1);
	        		swapVideoBtnOrder(videoButton[num], videoButton[num + 1]);
	    			selectedNum += 1;
	    			scrollGalleryView.smoothScrollBy(selSize/ 2 + unselSize / 2, 0);
	    		}
	        	break;
	        }
		}
	};
	
	/**
	 * Finds the slot whose button was clicked and selects it. Clicking the slot that is already
	 * selected returns without scrolling or stopping playback.
	 */
	View.OnClickListener onBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			for(int i = 0; i < videoButton.length; i++) {
				if(videoButton[i].getButton().equals(v)) {
					if(!videoButton[i].getSelected()) {
						videoButton[selectedNum].setSelected(false);
						
						changedSelected(i);
					} else {
						return;
					}
					break;
				}
			}
			// Scrolling and stopping playback happen only after the selection has actually
			// changed.
			moveButtonToCenter(v);
			
			if(videoView != null) {
				if(videoView.isPlaying()) videoView.stopPlayback();
				videoView.setVisibility(View.INVISIBLE);
			}
		}
		
		// Works out a horizontal scroll that brings the tapped slot towards the screen centre.
		// With a 1080px screen (centre 540), a slot at x = 100 that is 200px wide gives 100 + 100
		// - 540 = -340, a scroll left. A slot at x = 800 gives 260 plus a quarter of the
		// unselected size, a scroll right.
		public void moveButtonToCenter(View v) {
			final int[] lo = new int[2];
			v.getLocationOnScreen(lo);
			int posX = lo[0];
			int halfWidth = (int)(v.getWidth() * 0.5f);
			int halfScreenWidth = (int)(displayWidth * 0.5f);
			
			final int i;
			if(posX > halfScreenWidth) {
				i = (posX - halfScreenWidth) + (int)(unselSize * 0.25);
			} else {
				i = posX + halfWidth - halfScreenWidth;
			}
			//Scroll gallery view and set button to center.
			scrollGalleryView.post(new Runnable() {
				public void run() {
					scrollGalleryView.smoothScrollBy(i, 0);
				}
			});
		}
	};
	
	@Override
	public boolean deleteFile(String targetPath) {
		File delTarget = new File(targetPath);
		return delTarget.delete();
	}
	
	//timeExceedWarn - warn that when exceed max record time.
	private void timeExceedWarn() {
		// Alert when exceeding time limit
		CustomToast timeWarn = new CustomToast(this, CustomToast.WARNING, R.string.edit_time_exceed);
		timeWarn.show();
	}
	
	//VideoRecord - Launch new intent using overlay
	public void VideoRecord(int duration) {
		
		// With 40 seconds used, a 10-second request gives 50 > 45 and is refused, while a 5-second
		// request reaches exactly 45 and is allowed.
		if(totalRecTime + duration > MAX_REC_TIME) 
			timeExceedWarn();
		else {
			Log.d(TAG, String.valueOf(duration));
			captureVideoIntent.putExtra("recTime", duration);
			captureVideoIntent.putExtra("vWidth", vWidth);
			captureVideoIntent.putExtra("vHeight", vHeight);
			// facingCamera may still be false if the background camera check has not finished.
			captureVideoIntent.putExtra("facingCamera", facingCamera);
			startActivityForResult(captureVideoIntent, VIDEO_CAPTURED);
		}
	}
	
	//LoadVideoFromGallery - Launch activity that show gallery video. using overlay
	public void LoadVideoFromGallery() {
		
		// Only a full budget is refused here; the current total is passed on so the picker can see
		// how much time remains.
		if(totalRecTime >= MAX_REC_TIME) 
			timeExceedWarn();
		else {
			Intent veditIntent = new Intent(this, VideoEditDialogActivity.class);
			veditIntent.putExtra("vWidth", vWidth);
			veditIntent.putExtra("vHeight", vHeight);
			veditIntent.putExtra("totalRecTime", totalRecTime);
			startActivityForResult(veditIntent, VIDEO_EDIT);
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both request codes are handled the same way: the clip path and duration fill the
		// selected slot, the total and progress bar update, and record gives way to delete. A
		// missing duration extra reads as -1.
		if (resultCode == RESULT_OK && requestCode == VIDEO_CAPTURED){
			//record getting working done
			if(data != null) {
				//parsing return data
				videoFileUri = data.getStringExtra("resultUri");
				int duration = data.getIntExtra("recedTime", -1);
				
				//Update VideoButton with returning data
				videoButton[selectedNum].setFilePath(videoFileUri);
				videoButton[selectedNum].setRecorded(true, duration);
				setVideoPreview(true);
				
				//Add and refresh totalRecTime
				totalRecTime += duration;
				setProgressBar(totalRecTime);
				
				//Change Lower overlay button (Record Btn to Delete Btn)  
				Button delBtn = (Button)findViewById(R.id.buttonDelete);
				Button recBtn = (Button)findViewById(R.id.buttonRecord);
				recBtn.startAnimation(floatOutAnim);
				recBtn.setVisibility(View.INVISIBLE);
				delBtn.setVisibility(View.VISIBLE);
				delBtn.startAnimation(floatInAnim);
 
			}
		} else if(resultCode == RESULT_OK && requestCode == VIDEO_EDIT) {
			//gallery getting working done
			if(data != null) {
				//parsing return data
				videoFileUri = data.getStringExtra("resultUri");
				int duration = data.getIntExtra("recedTime", -1);
				
				//Update VideoButton with returning data
				videoButton[selectedNum].setFilePath(videoFileUri);
				videoButton[selectedNum].setRecorded(true, duration);
				setVideoPreview(true);
				
				//Add and refresh totalRecTime
				totalRecTime += duration;
				setProgressBar(totalRecTime);
				
				//Change Lower overlay button (Record Btn to Delete Btn)  
				Button delBtn = (Button)findViewById(R.id.buttonDelete);
				Button recBtn = (Button)findViewById(R.id.buttonRecord);
				recBtn.startAnimation(floatOutAnim);
				recBtn.setVisibility(View.INVISIBLE);
				delBtn.setVisibility(View.VISIBLE);
				delBtn.startAnimation(floatInAnim);
			}
			
		}
	}
	
	//changedSelected - Control Selected Video Button to other button pushed
	public void changedSelected(int _selectedNum){
		boolean wasRecorded = videoButton[selectedNum].getRecorded();
		boolean isRecorded = videoButton[_selectedNum].getRecorded();

		videoButton[_selectedNum].setSelected(true);
		// Selecting the slot that is already selected must not clear its highlight.
		if(selectedNum != _selectedNum) videoButton[selectedNum].setSelected(false);
		selectedNum = _selectedNum;
		
		//Condition for changing lower button ( record <-> delete )
		if(wasRecorded){
			if(!isRecorded){
				Button delBtn = (Button)findViewById(R.id.buttonDelete);
				Button recBtn = (Button)findViewById(R.id.buttonRecord);
				delBtn.startAnimation(floatOutAnim);
				delBtn.setVisibility(View.INVISIBLE);
				recBtn.setVisibility(View.VISIBLE);
				recBtn.startAnimation(floatInAnim);
			}
		}else{
			if(isRecorded){
				Button delBtn = (Button)findViewById(R.id.buttonDelete);
				Button recBtn = (Button)findViewById(R.id.buttonRecord);
				recBtn.startAnimation(floatOutAnim);
				recBtn.setVisibility(View.INVISIBLE);
				delBtn.setVisibility(View.VISIBLE);
				delBtn.startAnimation(floatInAnim);
			}
		}
		
		// The preview shows the new slot's thumbnail and play button only when it holds a clip.
		if(isRecorded)
			setVideoPreview(true);
		else
			setVideoPreview(false);
	}
	
	private void setVideoPreview(boolean isRec) {
		if(isRec) {
			prevPlayBtn.setEnabled(true);
			prevPlayBtn.setVisibility(View.VISIBLE);
			displayThumbnail(true);
		} else{
			prevPlayBtn.setEnabled(false);
			prevPlayBtn.setVisibility(View.INVISIBLE);
			displayThumbnail(false);
		}
	}
	
	public void displayThumbnail(boolean isRec){
		if(isRec){
			// The thumbnail is expected next to the clip, at the same path with "mp4" replaced by
			// "jpeg".
			Uri thmJPG = Uri.parse(videoButton[selectedNum].getFilePath().replace("mp4", "jpeg"));
			thumbnailView.setImageURI(thmJPG);
			thumbnailView.setVisibility(View.VISIBLE);
		}else{
			thumbnailView.setImageURI(null);
			thumbnailView.setVisibility(View.INVISIBLE);
		}
	}
	
	// Swap the order numbers of two buttons and re-sort the affected range.
	private void swapVideoBtnOrder(VideoButton v1, VideoButton v2) {
		// After the swap the order numbers are used as array bounds, with the upper bound
		// increased by one because Arrays.sort excludes it. Moving slot 5 left gives it order 4
		// and its neighbour order 5, so the slice from 4 to 6 is sorted and the two entries change
		// places.
		int temp = v1.getOrderNum();
		v1.setOrderNum(v2.getOrderNum());
		v2.setOrderNum(temp);
			
		if(v1.getOrderNum() < v2.getOrderNum())
			Arrays.sort(videoButton, v1.getOrderNum(), v2.getOrderNum() + 1);
		else
			Arrays.sort(videoButton, v2.getOrderNum(), v1.getOrderNum() + 1);
	}
}
