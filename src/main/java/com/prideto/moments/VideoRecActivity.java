/*
 * Records a single clip of fixed length over a camera preview and hands its path back to the
 * calling activity. Frame size, clip length and whether a camera switch is offered come from
 * intent extras. The capture button or either volume key starts a MediaRecorder whose maximum
 * duration ends the clip. When that limit fires, the info listener stops and releases the
 * recorder, writes a JPEG thumbnail beside the video and finishes with RESULT_OK. While recording,
 * a Timer advances a progress wheel. mCamera and mMediaRecorder are shared among preparing,
 * releasing and the lifecycle callbacks.
 */
package com.prideto.moments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.todddavies.components.progressbar.ProgressWheel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class VideoRecActivity extends Activity {
	private static final String TAG = "VideoRecActivity";
	/**
	 * Progress-wheel tick period in milliseconds.
	 */
	private final int TIME_FREQ = 100;
	private boolean isRecording = false;
	private boolean isFacing = false;
	
	private Camera mCamera;
	private CameraPreview mPreview;
	private MediaRecorder mMediaRecorder;
	private CamcorderProfile camProfile;
	private int vWidth;
	private int vHeight;
	
	private int recTime;
	private String outputUri;
	
	private ProgressWheel progWheel;
	private Timer progWheelAdvancer;
	
	private ProgressDialog progDialog = null;
	
	private final int VIDEO_UNCAPTURED = 0;
	private final int VIDEO_CAPTURED = 1;
	
	private OrientationEventListener orientationEventListener=null;
	/**
	 * Last snapped device orientation in degrees: 0, 90, 180 or 270.
	 */
	private int currentOrientation=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videorec);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		Intent fromCaptureIntent = this.getIntent();
		// Defaults of 720x480 and 3 seconds apply when the caller omits these extras.
		this.vWidth = fromCaptureIntent.getIntExtra("vWidth", 720);
		this.vHeight = fromCaptureIntent.getIntExtra("vHeight", 480);
		this.recTime = fromCaptureIntent.getIntExtra("recTime", 3);
		isFacing = fromCaptureIntent.getBooleanExtra("facingCamera", false);
		
		mPreview = new CameraPreview(this, vWidth, vHeight);
		mCamera = mPreview.getCameraInstance();
		((ViewGroup) findViewById(R.id.camera_preview)).addView(mPreview);
		
		// Forwards raw sensor angles to the snapping logic below. The listener is enabled in
		// onResume and disabled in onPause.
		orientationEventListener = new OrientationEventListener(this) {

			@Override
			public void onOrientationChanged(int orientation) {
				VideoRecActivity.this.onOrientationChanged(orientation);
			}
			
		};

		// rule-of-thirds grid drawn over the preview
		ImageView gridLine = new ImageView(this) {
			@Override
			protected void onDraw(Canvas canvas) {
				Paint pnt = new Paint();
				// Faint white, alpha 50 out of 255, so the grid does not hide the preview.
				pnt.setColor(Color.argb(50, 255, 255, 255));
				pnt.setStrokeWidth(1);
				int mWidth = canvas.getWidth();
				int mHeight = canvas.getHeight();
				canvas.drawLine(mWidth/3, 0, mWidth/3, mHeight, pnt);
				canvas.drawLine((mWidth*2)/3, 0, (mWidth*2)/3, mHeight, pnt);
				canvas.drawLine(0, mHeight/3, mWidth, mHeight/3, pnt);
				canvas.drawLine(0, (mHeight*2)/3, mWidth, (mHeight*2)/3, pnt);
			}
		};
		((ViewGroup) findViewById(R.id.camera_preview)).addView(gridLine);
		
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.camera_btn_layout);
		// Keeps the controls above the preview and the grid in the same relative layout.
		layout.bringToFront();

		ImageButton captureButton = (ImageButton) findViewById(R.id.button_capture);
		captureButton.setOnClickListener(onCaptureBtnClickListener);

		progDialog = new ProgressDialog(this);
		// The dialog covers the thumbnail and result step, so the user cannot dismiss it mid-way.
		progDialog.setCancelable(false);
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setMessage(getApplicationContext().getString(R.string.prog_dialog));
		progWheel = (ProgressWheel) findViewById(R.id.camera_progress);
		progWheel.setProgress(0);
        progWheel.setBarColor(0xaaff0000);
        
        // The camera-switch button is shown only when the caller passes facingCamera as true.
        if (!isFacing) {
        	findViewById(R.id.button_cameraswitch).setVisibility(View.GONE);
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		WindowManager.LayoutParams layout = getWindow().getAttributes();
		// Sets the window to full brightness while the preview is showing.
		layout.screenBrightness = 1F;
		getWindow().setAttributes(layout);
		orientationEventListener.enable();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed as a shutter, so they do not change the volume here.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			recordVideo();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Ignores changes under 60 degrees to avoid jitter, measuring the distance around the circle.
	 * From 0, a reading of 350 gives diff 10 and is ignored. A reading of 80 gives diff 80 and
	 * snaps to ((80+45)/90*90)%360 = 90.
	 */
	private void onOrientationChanged(int orientation) {
		if(orientation==OrientationEventListener.ORIENTATION_UNKNOWN) return ;
		int diff = Math.abs(orientation-currentOrientation);
		if(diff > 180) diff = 360-diff;
		if(diff > 60) {
			// snap to the nearest multiple of 90 degrees
			int i = ((orientation+45)/90*90)%360;
			if (i != currentOrientation){
				currentOrientation = i;
			}
		}
	}

	private View.OnClickListener onCaptureBtnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			recordVideo();
		}
	};
	
	private void returnResultIntent() {
		Bitmap thumbnailBmp 
			= ThumbnailUtils.createVideoThumbnail(outputUri, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
		try {
			// String.replace changes every "mp4" in the path, turning "VID_x.mp4" into
			// "VID_x.jpeg" beside the video.
			FileOutputStream thumbnailOut = new FileOutputStream(outputUri.replace("mp4", "jpeg"));
			thumbnailBmp.compress(Bitmap.CompressFormat.JPEG, 90, thumbnailOut);
			thumbnailOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent output = new Intent();
		output.putExtra("resultUri", outputUri);
		// The extra key is spelled "recedTime"; the caller must read it under that exact key.
		output.putExtra("recedTime", recTime);
		setResult(RESULT_OK, output);
		progDialog.dismiss();
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseMediaRecorder();
	}
	private void recordVideo() {
		// Presses during a recording do nothing. The clip ends only when the recorder reports that
		// the maximum duration was reached.
		if (isRecording) {
			// done in MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
		} else {
			if (prepareVideoRecorder()) {
				mMediaRecorder.start();
				isRecording = true;
				// Wheel units added per tick. For recTime 3, 36000/3300 is about 10.9, but the int
				// cast on each sum means the wheel gains 10 per 100 ms tick after a 200 ms delay.
				final float term = 36000.0F/(recTime*1000+300);
				progWheelAdvancer = new Timer();
				progWheelAdvancer.scheduleAtFixedRate(new TimerTask() {
					
					@Override
					public void run() {
						int prev = progWheel.getProgress();
						progWheel.setProgress((int) (prev+term));
					}
				}, 200, TIME_FREQ);
			} else {
				releaseMediaRecorder();
			}
		}
	}
	
	public void cameraSwitchBtnListener(View view) {
		mPreview.switchCamera();
		// Switching replaces the preview's camera, so the cached reference must be refreshed
		// before the next recording.
		mCamera = mPreview.getCameraInstance();
	}

	private boolean prepareVideoRecorder() {
		
		if (mCamera == null) {
			mCamera = mPreview.getCameraInstance();
		}
		
		// Each recording gets a new recorder; releaseMediaRecorder clears it again.
		mMediaRecorder = new MediaRecorder();
		mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			
			@Override
			public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
				// Runs the whole finish sequence. The recorder must be stopped before release, and
				// the timer cancelled so the wheel stops.
				if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
					Log.d(TAG, "MEDIA_RECORDER_INFO_MAX_DURATION_REACHED");
					progDialog.show();
					mediaRecorder.stop();
					progWheelAdvancer.cancel();
					releaseMediaRecorder();
					Log.d(TAG, "MediaRecorder is stopped and released");
					isRecording = false;
					returnResultIntent();
				}
				
			}
		});
		
		// Step 1: Unlock and set camera to MediaRecorder
		mCamera.unlock();
		mMediaRecorder.setCamera(mCamera);

		// Step 2: Set sources
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		// Step 3: Set a CamcorderProfile
		camProfile = CamcorderProfile.get(mPreview.getCameraId(), mPreview.getVideoQuality());
		// The profile's own size and codecs come from the preview's camera and quality, then are
		// overridden here with the requested size, MPEG-4/H.264, 30 fps and 44.1 kHz audio.
		camProfile.videoFrameWidth = vWidth;
		camProfile.videoFrameHeight = vHeight;
		camProfile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
		camProfile.videoCodec = MediaRecorder.VideoEncoder.H264;
		camProfile.videoFrameRate = 30;
		camProfile.audioSampleRate = 44100;
		camProfile.audioBitRate = 128000;
		// Sources must be set before the profile, and setVideoSize after it, or the profile's size
		// would apply.
		mMediaRecorder.setProfile(camProfile);

		// Step 4: Set output file
		mMediaRecorder.setVideoSize(vWidth, vHeight);
		// Adds 500 ms beyond the requested length; for recTime 3 the limit is 3500 ms.
		mMediaRecorder.setMaxDuration(recTime*1000+500);
		mMediaRecorder.setOrientationHint(mPreview.getCurrentRotation());
		outputUri = FilepathManager.getInstance().getOutputMediaFile().getPath();
		mMediaRecorder.setOutputFile(outputUri);
		mMediaRecorder.setPreviewDisplay(mPreview.getSurf());

		// Step 5: Prepare configured MediaRecorder
		try {
			// On failure the recorder is released and the caller also releases it; the second call
			// does nothing because the field is already null.
			mMediaRecorder.prepare();
		} catch (IllegalStateException e) {
			Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
			releaseMediaRecorder();
			return false;
		} catch (IOException e) {
			Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
			releaseMediaRecorder();
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		orientationEventListener.disable();
		// A clip cut short here is dropped with its recorder and wheel, so the capture button
		// starts a new one on return.
		if (isRecording) {
			progWheelAdvancer.cancel();
			progWheel.setProgress(0);
			isRecording = false;
		}
		releaseMediaRecorder(); // if you are using MediaRecorder, release it first
	}

	/**
	 * Calls after the first do nothing because the field is set to null. The camera is relocked
	 * only when a recorder existed, matching the unlock done during preparation.
	 */
	private void releaseMediaRecorder() {
		if (mMediaRecorder != null) {
			mMediaRecorder.reset(); // clear recorder configuration
			mMediaRecorder.release(); // release the recorder object
			mMediaRecorder = null;
			if(mCamera != null) {
				mCamera.lock(); // lock camera for later use
			}
		}
	}
}
