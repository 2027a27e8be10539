/*
 * Opens the gallery picker on first creation and reads the chosen video's duration and size with
 * MediaMetadataRetriever. It then shows the video with a seek bar for the start second. OK runs
 * FFmpegCall.runLoadVideo on a worker thread behind a modal spinner. On success it writes a JPEG
 * thumbnail beside the output and returns the path and rounded seconds; any failure shows a
 * warning toast and finishes.
 */
package com.prideto.moments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Loads a clip from the phone's gallery: the user picks a video and its start second, and the part
 * from there (at most the time left of 45 s) is converted to the project's size. Returns
 * "resultUri" and "recedTime" as VideoRecActivity does.
 */
public class VideoEditDialogActivity extends Activity {
	private static final String TAG = "VideoEditDialogActivity";
	private final static int PICK_VIDEO = 1;
	/**
	 * The project's total length limit in seconds, which totalRecTime is measured against.
	 */
	private final static int MAX_REC_TIME = 45;

	private int vWidth, vHeight, totalRecTime;
	private String srcPath;
	private long videoDuration;
	private int videoWidth, videoHeight;
	private SeekBar rangeBar;
	private VideoView videoView;
	private ProgressDialog progDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videoedit);

		Intent fromCaptureIntent = getIntent();
		vWidth = fromCaptureIntent.getIntExtra("vWidth", 720);
		vHeight = fromCaptureIntent.getIntExtra("vHeight", 480);
		// Seconds already used by the project's clips; 0 if the caller sends none.
		totalRecTime = fromCaptureIntent.getIntExtra("totalRecTime", 0);

		// Only on first creation, so a recreated activity does not open a second picker.
		if(savedInstanceState == null) {
			Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			pickIntent.setType("video/*");
			startActivityForResult(pickIntent, PICK_VIDEO);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode != PICK_VIDEO) return;
		// A back-out from the picker ends this screen as cancelled, so the caller gets no clip.
		if(resultCode != RESULT_OK || data == null || data.getData() == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		srcPath = getPath(data.getData());
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A null path, an unreadable file or missing metadata throws a RuntimeException here
			// or in the parses, and all of them lead to loadFailed.
			retriever.setDataSource(srcPath);
			videoDuration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
			videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
		} catch (RuntimeException e) {
			// Not a video, or its metadata can't be read.
			loadFailed();
			return;
		}
		showVideo();
	}

	/**
	 * The file path of a file: Uri, or of a content: Uri through its MediaStore DATA column.
	 */
	private String getPath(Uri uri) {
		// A file: Uri already carries the path; any other Uri is resolved through the DATA column
		// and yields null when no row comes back.
		if("file".equals(uri.getScheme())) return uri.getPath();
		String path = null;
		Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Video.Media.DATA }, null, null, null);
		if(cursor != null) {
			if(cursor.moveToFirst()) path = cursor.getString(0);
			cursor.close();
		}
		return path;
	}

	private void showVideo() {
		videoView = new VideoView(this);
		((ViewGroup) findViewById(R.id.vedit_videoview_layout)).addView(videoView);
		videoView.setVideoPath(srcPath);

		rangeBar = (SeekBar) findViewById(R.id.vedit_rangebar);
		// The start second; the clip runs from there to the video's end.
		rangeBar.setMax((int) Math.max(0, (videoDuration - 1) / 1000));
		rangeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress is in seconds and seekTo wants milliseconds.
				videoView.seekTo(progress * 1000);
				showRange();
			}
			public void onStartTrackingTouch(SeekBar seekBar) { }
			public void onStopTrackingTouch(SeekBar seekBar) { }
		});
		showRange();

		((Button) findViewById(R.id.vedit_videostart_btn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				videoView.seekTo(rangeBar.getProgress() * 1000);
				videoView.start();
			}
		});
		((Button) findViewById(R.id.vedit_cancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		((Button) findViewById(R.id.vedit_ok)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadVideo();
			}
		});
	}

	private long getStartMs() {
		return rangeBar.getProgress() * 1000L;
	}

	/**
	 * From the start to the video's end, but no longer than the time left of 45 s.
	 */
	private long getLengthMs() {
		// Example: a 50 s video, a start of 20 s and 40 s already used gives min(30000, 5000) =
		// 5000 ms.
		return Math.min(videoDuration - getStartMs(), (MAX_REC_TIME - totalRecTime) * 1000L);
	}

	private void showRange() {
		TextView title = (TextView) findViewById(R.id.vedit_title);
		long start = getStartMs() / 1000;
		// With the example above, the title reads "(20s - 25s)".
		title.setText(getString(R.string.vedit_title) + " (" + start + "s - " + (start + getLengthMs() / 1000) + "s)");
	}

	private void loadVideo() {
		// Playback is stopped so the preview doesn't keep running while the file is converted.
		if(videoView.isPlaying()) videoView.stopPlayback();
		progDialog = new ProgressDialog(this);
		progDialog.setCancelable(false);
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setMessage(getString(R.string.vedit_progress));
		progDialog.show();

		// Read on the UI thread before the worker starts, so moving the bar during conversion
		// can't change what is converted.
		final long startMs = getStartMs();
		final long lengthMs = getLengthMs();
		final String dstPath = FilepathManager.getInstance().getOutputMediaFile().getPath();
		new Thread(new Runnable() {
			public void run() {
				int ret;
				try {
					ret = FFmpegCall.getInstance().runLoadVideo(srcPath, dstPath, startMs, lengthMs,
							videoWidth, videoHeight, vWidth, vHeight);
				} catch (IOException e) {
					// -1 is not NATIVE_RETURN_OK, so an I/O failure reaches loadFailed like any
					// other error code.
					ret = -1;
				} catch (InterruptedException e) {
					ret = FFmpegCall.NATIVE_INTERRUPTED;
				}
				final int result = ret;
				runOnUiThread(new Runnable() {
					public void run() {
						progDialog.dismiss();
						if(result == FFmpegCall.NATIVE_RETURN_OK) {
							// Rounded to whole seconds: 4600 ms is reported as 5.
							returnResult(dstPath, (int) Math.round(lengthMs / 1000.0));
						} else {
							Log.d(TAG, "load video failed : " + result);
							loadFailed();
						}
					}
				});
			}
		}).start();
	}

	private void returnResult(String dstPath, int recedTime) {
		Bitmap thumbnailBmp = ThumbnailUtils.createVideoThumbnail(dstPath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
		if(thumbnailBmp != null) {
			// The thumbnail sits beside the clip under the same name with jpeg, the pair the
			// capture screen lists and deletes together; a failed thumbnail still returns the
			// clip.
			try (FileOutputStream fos = new FileOutputStream(dstPath.replace("mp4", "jpeg"))) {
				thumbnailBmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent output = new Intent();
		output.putExtra("resultUri", dstPath);
		output.putExtra("recedTime", recedTime);
		setResult(RESULT_OK, output);
		finish();
	}

	/**
	 * No result is set, so the caller receives the activity's default RESULT_CANCELED.
	 */
	private void loadFailed() {
		CustomToast toast = new CustomToast(this, CustomToast.WARNING, R.string.vedit_loadfail);
		toast.show();
		finish();
	}
}
