/*
 * Runs the final video build for the app and then lets the user play, share or save the result.
 * onCreate reads the build options from the launching Intent and draws an ending-credit image into
 * the cache. The start button's animation then launches a worker thread that calls the FFmpegCall
 * stages one after another. Each stage's return code is posted to FFmpegHandler, which updates the
 * progress text on the UI thread and, on final success, calls encodingSuccess to write a thumbnail
 * and show the completion buttons. The back key, the home menu item and the save thread all branch
 * on the shared completeFlag and encodingFlag.
 */
package com.prideto.moments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.todddavies.components.progressbar.ProgressWheel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public class EncodingActivity extends Activity {

	private final String TAG ="EncodingActivity";
	/**
	 * Result codes returned by saveFile. SaveHandler declares its own copies with the same values,
	 * and the two sets must stay equal for the toasts to match.
	 */
	private final int SAVE_OK = 0;
	private final int SAVE_EXIST = 1;
	private final int SAVE_ERROR = 2;

	private int numOfVideo;
	private int totalRecTime;

	/**
	 * True once the build has finished, or has failed without a user stop. It makes the home menu
	 * item visible and makes the back key go home.
	 */
	private boolean completeFlag;
	/**
	 * Set when the start button is pressed and cleared when the user confirms a stop. While it is
	 * true and completeFlag is false, the back key asks whether to stop.
	 */
	private boolean encodingFlag;
	private Thread ffmpegThread;

	private ProgressWheel pw;

	/**
	 * These three stay null unless the matching boolean extra is set. makeEndingCredit folds
	 * dateTo into dateFrom.
	 */
	private String dateTo = null;
	private String dateFrom = null;
	private String credit = null;

	private boolean isStartTitle = false;
	private boolean isBGM;
	private boolean isVideoSound;
	private int selectedFilter;
	private int vWidth;
	private int vHeight;
	private ProgressDialog progDialog = null;
	private ProgressDialog stopProgDialog = null;
	private CustomDialog stopDial = null;

	private LinearLayout btnLayout;
	/**
	 * True while the stop confirmation is showing, so that the worker thread dismisses it once its
	 * stages return.
	 */
	private boolean stopDialFlag;

	/**
	 * These stay -1 unless both background music and video sound are on. They are passed unchanged
	 * to runMergeAudio.
	 */
	private int bgmVolume = -1;
	private int videoVolume = -1;

	/**
	 * Both handlers are created with the activity on the main thread, so their handleMessage runs
	 * on the UI thread even though the worker thread posts to them.
	 */
	private final SaveHandler saveHandler = new SaveHandler(this);
	private final FFmpegHandler confirmHandler = new FFmpegHandler(this);

	/**
	 * Holds the activity weakly, so a pending message does not keep a destroyed activity alive. A
	 * message that arrives after the activity is collected is dropped.
	 */
	private static class FFmpegHandler extends Handler {
		private final WeakReference<EncodingActivity> mActivity;
		private final String TAG = "FFmpegHandler";

		public FFmpegHandler(EncodingActivity activity) {
			mActivity = new WeakReference<EncodingActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			EncodingActivity activity = mActivity.get();
			if (activity != null) {
				// Each success code switches the text to the label of the next stage, so the text
				// always names the stage now running.
				int nativeReturn = msg.getData().getInt("nativeReturn");
				TextView progText = (TextView) activity.findViewById(R.id.encoding_progtext);

				switch (nativeReturn) {
					case FFmpegCall.NATIVE_RETURN_CREDIT_OK:
						Log.d(TAG, "NATIVE_RETURN_CREDIT_OK");
						progText.setText(Html.fromHtml(activity.getString(R.string.encoding_concat)));
						break;
					case FFmpegCall.NATIVE_RETURN_CONCAT_OK:
						Log.d(TAG, "NATIVE_RETURN_CONCAT_OK");
						progText.setText(Html.fromHtml(activity.getString(R.string.encoding_audio)));
						break;
					case FFmpegCall.NATIVE_RETURN_AUDIO_OK:
						Log.d(TAG, "NATIVE_RETURN_AUDIO_OK");
						progText.setText(Html.fromHtml(activity.getString(R.string.encoding_final)));
						break;
					// Either final code ends the build. The wheel stops and encodingSuccess writes
					// the thumbnail and reveals the result buttons.
					case FFmpegCall.NATIVE_RETURN_FINAL_OK:
						Log.d(TAG, "NATIVE_RETURN_FINAL_OK");
						progText.setText(Html.fromHtml(activity.getString(R.string.encoding_end)));
						activity.pw.stopSpinning();
						activity.encodingSuccess();
						break;
					case FFmpegCall.NATIVE_RETURN_FINAL_CONCAT_OK:
						Log.d(TAG, "NATIVE_RETURN_FINAL_CONCAT_OK");
						progText.setText(Html.fromHtml(activity.getString(R.string.encoding_end)));
						activity.pw.stopSpinning();
						activity.encodingSuccess();
						break;
					// An interrupted build leaves completeFlag false, so the home item stays
					// hidden and back does not go home.
					case FFmpegCall.NATIVE_INTERRUPTED:
						progText.setText(Html.fromHtml(activity.getString(R.string.encoding_fail)));
						FFmpegCall.getInstance().cleanTempFiles();
						activity.completeFlag = false;
						activity.invalidateOptionsMenu();
						break;
					// Any other code, including the -1 sent on an IOException, lands here. If the
					// stop progress dialog is showing, the failure is read as the user's stop: the
					// text says stopped and completeFlag stays false. Otherwise the text reports
					// failure and completeFlag becomes true, so the user can leave through the
					// home item or the back key.
					default:
						Log.d(TAG, "NATIVE ERROR! : " + nativeReturn);
						FFmpegCall.getInstance().cleanTempFiles();
						if(activity.stopProgDialog != null && activity.stopProgDialog.isShowing()) {
							progText.setText(Html.fromHtml(activity.getString(R.string.encoding_stopped)));
							activity.stopProgDialog.dismiss();
							activity.completeFlag = false;
						}
						else {
							progText.setText(Html.fromHtml(activity.getString(R.string.encoding_fail)));
							activity.completeFlag = true;
						}
						if(activity.pw.isSpinning())
							activity.pw.stopSpinning();
						activity.invalidateOptionsMenu();
				}
			}
		}
	}

	/**
	 * Reports the save thread's result as a toast. It first dismisses progDialog, which
	 * completeBtnListener shows before it starts that thread. An unknown code only dismisses the
	 * dialog.
	 */
	private static class SaveHandler extends Handler {
		private final int SAVE_OK = 0;
		private final int SAVE_EXIST = 1;
		private final int SAVE_ERROR = 2;
		private final WeakReference<EncodingActivity> mActivity;
		public SaveHandler (EncodingActivity activity) {
			mActivity = new WeakReference<EncodingActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			EncodingActivity activity = mActivity.get();
			if(activity != null) {
				activity.progDialog.dismiss();
				int saveReturn = msg.getData().getInt("saveReturn");
				switch (saveReturn) {
					case SAVE_OK:
						final CustomToast toast = new CustomToast(activity,
								CustomToast.CHECK, R.string.encoding_saveok);
						toast.show();
						break;
					case SAVE_EXIST:
						final CustomToast toast2 = new CustomToast(activity,
								CustomToast.WARNING, R.string.encoding_saveexist);
						toast2.show();
						break;
					case SAVE_ERROR:
						final CustomToast toast3 = new CustomToast(activity,
								CustomToast.WARNING, R.string.encoding_saveerr);
						toast3.show();
						break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_encoding);

		ActionBar actbar = getActionBar();
		actbar.setDisplayUseLogoEnabled(false);
		actbar.setHomeButtonEnabled(false);
		actbar.setDisplayShowHomeEnabled(false);
		actbar.setDisplayHomeAsUpEnabled(false);

		// Keeps the screen on while this activity is shown, so a long build is not broken off by
		// the screen sleeping.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		completeFlag = false;
		encodingFlag = false;
		progDialog = null;
		stopProgDialog = null;
		stopDial = null;
		stopDialFlag = false;

		Intent fromIntent = getIntent();
		// Output size defaults to 720x480. makeEndingCredit uses it as the credit image size.
		vWidth = fromIntent.getIntExtra("vWidth", 720);
		vHeight = fromIntent.getIntExtra("vHeight", 480);
		selectedFilter = fromIntent.getIntExtra("filter", FilterList.FILTER_ORIGINAL);
		if(fromIntent.getBooleanExtra("datefrombool", false)) {
			dateFrom = fromIntent.getStringExtra("datefromtext");
			Log.d(TAG, "from : " + dateFrom);
		}
		if(fromIntent.getBooleanExtra("datetobool", false)) {
			dateTo = fromIntent.getStringExtra("datetotext");
			Log.d(TAG, "to : " + dateTo);
		}
		if(fromIntent.getBooleanExtra("titlebool", false)) {
			credit = fromIntent.getStringExtra("titletext");
			Log.d(TAG, "etitle : " + credit);
		}
		// The start title is turned off when its text is empty, whatever startbool says.
		isStartTitle = fromIntent.getBooleanExtra("startbool", false);
		String titleStr = fromIntent.getStringExtra("starttext");
		if(titleStr.length() < 1)
			isStartTitle = false;
		isBGM = fromIntent.getBooleanExtra("bgmbool", false);
		isVideoSound = fromIntent.getBooleanExtra("videosoundbool", true);
		if(isBGM && isVideoSound) {
			bgmVolume = fromIntent.getIntExtra("bgmvolume", 100);
			videoVolume = fromIntent.getIntExtra("videoVolume", 100);
		}
		Button btnStart = (Button) findViewById(R.id.encoding_startbtn);
		btnStart.setText(Html.fromHtml(getString(R.string.encoding_btnstart)));

		// Drawn here, before the start button can be pressed, because the first worker stage
		// builds the credit video from this image.
		makeEndingCredit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Interrupts a running worker. The thread reports NATIVE_INTERRUPTED only when a stage
		// throws InterruptedException.
		stopFFmpegThread();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_encoding, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The home item appears only after completion. Handlers call invalidateOptionsMenu when
		// completeFlag changes so that this runs again.
		if(completeFlag)
			menu.findItem(R.id.action_encoding_home).setVisible(true);
		else
			menu.findItem(R.id.action_encoding_home).setVisible(false);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.action_encoding_home:
				gotoHome();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back has three outcomes. During a build it asks whether to stop. After completion it
		// offers to go home. Otherwise it falls through to the default, which closes the activity.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(encodingFlag && !completeFlag) {
				stopDial = new CustomDialog(this);
				stopProgDialog = new ProgressDialog(this);
				stopProgDialog.setCancelable(false);
				stopProgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				stopProgDialog.setMessage(getString(R.string.encoding_stopprog));

				// Accepting asks FFmpegCall to shut down and shows a spinner that cannot be
				// cancelled. The default branch of FFmpegHandler dismisses that spinner when the
				// stopped stage returns. The confirmation itself stays open until the worker
				// closes it through stopDialFlag.
				stopDial.setAccListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FFmpegCall.getInstance().shutdownFFmpeg();
						encodingFlag = false;
						pw.stopSpinning();
						stopProgDialog.show();
					}
				});
				stopDial.setDecListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clearing the flag keeps the worker from dismissing this dialog again
						// later.
						stopDialFlag = false;
						stopDial.dismiss();
					}
				});
				stopDial.setText(R.string.encoding_stop);
				stopDialFlag = true;
				stopDial.show();
				return true;
			}
			else if (completeFlag) {
				gotoHome();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void stopFFmpegThread() {
		if(ffmpegThread != null && ffmpegThread.isAlive())
			ffmpegThread.interrupt();
	}

	/**
	 * Asks for confirmation before returning to MainActivity with CLEAR_TOP. If the box is ticked,
	 * every stored clip is deleted and the existVideo preference is set to false before the
	 * switch.
	 */
	private void gotoHome() {
		CustomDialog newDial = new CustomDialog(this);
		newDial.setText(R.string.encoding_gohome);
		newDial.isCheckBox(true);
		newDial.setAccListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(newDial.getChecked()) {
					FilepathManager.getInstance().deleteAll();
					SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putBoolean(getString(R.string.pref_key_existVideo), false);
					editor.apply();
				}
				Intent intent = new Intent(EncodingActivity.this, MainActivity.class);
				newDial.dismiss();
				startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
		});
		newDial.show();
	}

	/**
	 * Draws the credit frame at the output size: a black background with white centred text. Text
	 * size follows the width, so 1280 gives 20, 720 gives 15 and 320 gives 10. Returns false if
	 * the PNG cannot be written or closed.
	 */
	private boolean makeEndingCredit() {
		Bitmap creditBmp = Bitmap.createBitmap(vWidth, vHeight, Bitmap.Config.RGB_565);
		Canvas creditCanvas = new Canvas(creditBmp);
		creditCanvas.drawRGB(0, 0, 0);

		Paint dateToPnt = new Paint();
		dateToPnt.setFlags(Paint.ANTI_ALIAS_FLAG);
		dateToPnt.setColor(Color.WHITE);
		if (vWidth > 800)
			dateToPnt.setTextSize(20);
		else if (vWidth < 400)
			dateToPnt.setTextSize(10);
		else
			dateToPnt.setTextSize(15);

		Typeface fontface = Typeface.createFromAsset(getAssets(),
				"NotoSansKR-DemiLight.otf");
		dateToPnt.setTypeface(fontface);
		dateToPnt.setTextAlign(Paint.Align.CENTER);

		// Ascent is negative, so subtracting half of descent plus ascent lowers the baseline until
		// the glyphs sit centred. For a 480-high frame with descent+ascent of -11, the baseline is
		// 240 + 5.5, stored as 245.
		int dateToXPos = creditCanvas.getWidth() / 2;
		int dateToYPos = (int) ((creditCanvas.getHeight() / 2) - ((dateToPnt
				.descent() + dateToPnt.ascent()) / 2));

		// Without a from-date the line holds the to-date alone, or nothing.
		if (dateFrom == null)
			dateFrom = (dateTo != null) ? dateTo : "";
		else if (dateTo != null)
			dateFrom += " - " + dateTo;

		if(credit == null)
			creditCanvas.drawText(dateFrom, dateToXPos, dateToYPos, dateToPnt);
		else {
			// With a credit, the date moves up by one text height less 10, then the credit is
			// drawn two text heights lower. For the -11 example, the date baseline is 245 - 11 +
			// 10 = 244 and the credit baseline is 244 + 22 = 266.
			dateToYPos += (dateToPnt.descent() + dateToPnt.ascent()) + 10;
			creditCanvas.drawText(dateFrom, dateToXPos, dateToYPos, dateToPnt);

			dateToYPos -= (dateToPnt.descent() + dateToPnt.ascent()) * 2;
			creditCanvas.drawText(credit, dateToXPos, dateToYPos, dateToPnt);
		}
		FileOutputStream fos = null;
		String creditPath = FilepathManager.getInstance()
				.getCacheFilePath() + "/credit.png";
		try {
			fos = new FileOutputStream(creditPath);
			// PNG is lossless, so the quality value of 90 has no effect on the output.
			creditBmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(TAG, "make credit out stream failed");
			return false;
		} finally {
			if (fos != null) {
				try {
					Log.d(TAG, "credit file stream closed");
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
					Log.d(TAG, "close credit file stream failed");
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Called from the layout. The worker starts only when the incoming card-flip animation ends,
	 * so the first stage text is visible before work begins.
	 */
	public void startClickListener(View view) {
		int vid = view.getId();

		switch (vid) {
			case R.id.encoding_startbtn:
				encodingFlag = true;
				Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.anim_cardflip_left_in);
				anim1.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) { }

					@Override
					public void onAnimationRepeat(Animation animation) { }

					@Override
					public void onAnimationEnd(Animation animation) {
						// Each stage runs only if the one before returned its own success code.
						// Every result is posted, so the handler sees the code that ended the
						// chain. Without background music, the chain stops after the concat stage.
						ffmpegThread = new Thread(new Runnable() {
							public void run() {
								try {
									//create credit video first
									int ffmpegReturn = FFmpegCall.getInstance().runMakeCredit();

									sendMessageToHandler(confirmHandler, "nativeReturn", ffmpegReturn);
									if(ffmpegReturn == FFmpegCall.NATIVE_RETURN_CREDIT_OK) {
										ffmpegReturn = FFmpegCall.getInstance().runConcatVideo(selectedFilter, isBGM, isVideoSound, isStartTitle);
										sendMessageToHandler(confirmHandler, "nativeReturn", ffmpegReturn);
									}

									if(isBGM) {
										if (ffmpegReturn == FFmpegCall.NATIVE_RETURN_CONCAT_OK) {
											ffmpegReturn = FFmpegCall.getInstance().runAudioFade();
											sendMessageToHandler(confirmHandler, "nativeReturn", ffmpegReturn);
										}
										if (ffmpegReturn == FFmpegCall.NATIVE_RETURN_AUDIO_OK) {
											ffmpegReturn = FFmpegCall.getInstance().runMergeAudio(isVideoSound, bgmVolume, videoVolume);
											sendMessageToHandler(confirmHandler, "nativeReturn", ffmpegReturn);
										}
									}
									// The stop confirmation is still open only if the user neither
									// accepted nor declined it, or accepted it. It is dismissed
									// here, from the worker thread, once all stages have returned.
									if(stopDialFlag) {
										stopDial.dismiss();
										stopDialFlag = false;
										stopDial = null;
									}
								} catch (IOException e) {
									e.printStackTrace();
									// -1 is no stage's code, so the handler reports a failure.
									sendMessageToHandler(confirmHandler, "nativeReturn", -1);
								} catch (InterruptedException e) {
									Log.d(TAG, "ffmpegThread is interrupted");
									sendMessageToHandler(confirmHandler, "nativeReturn", FFmpegCall.NATIVE_INTERRUPTED);
									e.printStackTrace();
								}
							}
						});
						// The wheel is found and started on the UI thread before the worker
						// starts. FFmpegHandler stops it on the final code or on an error.
						pw = (ProgressWheel) findViewById(R.id.pw_spinner);
						 pw.spin();
						ffmpegThread.start();
					}
				});
				Animation anim2 = AnimationUtils.loadAnimation(this, R.anim.anim_cardflip_left_out);
				Button startbtn = (Button) findViewById(vid);
				TextView progText = (TextView) findViewById(R.id.encoding_progtext);
				progText.setVisibility(View.VISIBLE);
				startbtn.startAnimation(anim2);
				progText.startAnimation(anim1);
				startbtn.setVisibility(View.INVISIBLE);
				progText.setText(Html.fromHtml(getString(R.string.encoding_start)));
		}
	}

	/**
	 * Wraps one int in a Bundle under the given key. obtainMessage takes a pooled Message already
	 * bound to the handler, and sendMessage queues it for the handler's thread.
	 */
	private void sendMessageToHandler(Handler handler, String udKey, int nr) {
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putInt(udKey, nr);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * Clears the cache, then saves the frame at 2,000,000 microseconds (two seconds) as a JPEG
	 * beside the result. replace changes every "mp4" in the path, so ".../a.mp4" becomes
	 * ".../a.jpeg". It then marks the build complete, refreshes the menu and swaps the progress
	 * text for the result buttons.
	 */
	private void encodingSuccess() {
		FilepathManager.getInstance().deleteCacheDir();
		String resultPath = FFmpegCall.getInstance().getResultPath();
		MediaMetadataRetriever videoRetriever = new MediaMetadataRetriever();
		try {
			videoRetriever.setDataSource(resultPath);
			Bitmap bm = videoRetriever.getFrameAtTime(2000000);
			FileOutputStream fos = new FileOutputStream(resultPath.replace("mp4", "jpeg"));
			bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.close();
			videoRetriever.release();
		}  catch (IOException e) {
			Log.d(TAG, "encodingSuccess : making thumbnail failed");
			e.printStackTrace();
		}

		completeFlag = true;
		invalidateOptionsMenu();
		Animation anim3 = AnimationUtils.loadAnimation(this, R.anim.anim_upfadeout);
		anim3.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationStart(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation) {
				TextView progText = (TextView) findViewById(R.id.encoding_progtext);
				progText.setVisibility(View.GONE);
				// The button row fades in only after the text has faded out and been removed from
				// the layout.
				Animation btnAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_fadein);
				btnLayout = (LinearLayout) findViewById(R.id.encoding_complete_btnlayout);
				btnLayout.startAnimation(btnAnim);
				btnLayout.setVisibility(View.VISIBLE);
			}
		});

		final TextView progText = (TextView) findViewById(R.id.encoding_progtext);
		progText.startAnimation(anim3);
	}

	/**
	 * Shared listener for the play, share and save buttons. A null result path makes Uri.parse
	 * throw, which is caught and leaves resultUri null.
	 */
	public void completeBtnListener(View view) {
		int vId = view.getId();
		String resultPath = FFmpegCall.getInstance().getResultPath();
		Uri resultUri = null;
		try {
			resultUri = Uri.parse(resultPath);
		} catch (NullPointerException e) {}

		switch (vId) {
			case R.id.encoding_playbtn:
				Intent playIntent = new Intent(Intent.ACTION_VIEW);
				playIntent.setDataAndType(resultUri, "video/*");
				startActivity(playIntent);
				break;
			case R.id.encoding_sharebtn:
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("video/*");
				shareIntent.putExtra(Intent.EXTRA_STREAM, resultUri);
				startActivity(Intent.createChooser(shareIntent, "Share"));
				break;
			case R.id.encoding_savebtn:
				// The dialog cannot be cancelled and stays up until SaveHandler gets the save
				// result.
				progDialog = new ProgressDialog(this);
				progDialog.setCancelable(false);
				progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progDialog.setMessage(getString(R.string.prog_dialog));
				progDialog.show();

				new Thread(new Runnable() {
					public void run() {
						String inPath = FFmpegCall.getInstance().getResultPath();
						// The copy keeps the result's file name and goes into the camera folder.
						String outPath = FilepathManager.getInstance().getCameraFilePath();
						outPath += File.separator + FFmpegCall.getInstance().getResultName();
						int state = saveFile(inPath, outPath);

						sendMessageToHandler(saveHandler, "saveReturn", state);
					}
				}).start();
				break;
		}
	}

	/**
	 * Copies the result without ever overwriting. The return is SAVE_ERROR if the source is
	 * missing or the copy fails, SAVE_EXIST if the target already exists, and SAVE_OK after a full
	 * copy.
	 */
	public int saveFile(String inPath, String outPath) {
		File inFile = new File(inPath);
		File outFile = new File(outPath);
		int fileSaved = SAVE_OK;

		if(!inFile.exists())
			fileSaved = SAVE_ERROR;
		else if(outFile.exists())
			fileSaved = SAVE_EXIST;
		else{
			// The streams are closed before the scan, and by the try itself when the copy fails.
			try (InputStream is = new FileInputStream(inFile);
					OutputStream os = new FileOutputStream(outFile)) {
					// Copies in 1 KB blocks. read returns -1 at end of file, which ends the loop.
					byte[] buff = new byte[1024];
					int len;
					while ((len = is.read(buff)) > 0) {
						os.write(buff, 0, len);
					}
					is.close();
					os.close();
					// Registers the finished copy with the media scanner, so gallery apps can list
					// it.
					broadcastFile(outFile);
			} catch (FileNotFoundException e) {
				fileSaved = SAVE_ERROR;
			} catch (IOException e) {
				fileSaved = SAVE_ERROR;
				// A partial copy is removed, so a later save does not find it as existing.
				outFile.delete();
			}
		}
		return fileSaved;
	}

	/**
	 * Asks the system media scanner to index one file and ignores the completion callback.
	 * Directories are skipped.
	 */
	public void broadcastFile(File file) {
		if (file.isDirectory())
			return;
		MediaScannerConnection.scanFile(this, new String[] { file.getAbsolutePath() },
				null,
				new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
					}
				});
	}
}
