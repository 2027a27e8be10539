/*
 * Collects the settings for the final video and passes them to EncodingActivity as intent extras.
 * Each filter tap runs FFmpegCall.runApplyFilter on a worker thread behind a modal spinner, and on
 * success reloads the thumbnail flipper from the files that call wrote into the cache folder. The
 * title boxes open CreditTitleDialog; an accepted start title is drawn into a transparent PNG in
 * the cache folder. Picking music goes through the system picker and onActivityResult, which
 * copies the file into the media folder. bgmName, set only by a finished copy, is what
 * startEncoding checks before it leaves.
 */
package com.prideto.moments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Gathers the choices for the final video: a colour filter, a start title, the ending credit with
 * its dates, background music and the sound volumes. Complete starts EncodingActivity with them.
 */
public class FilterActivity extends Activity {
	private static final String TAG = "FilterActivity";
	/**
	 * Request code that onActivityResult matches to tell the music picker's answer apart.
	 */
	private final static int PICK_BGM = 1;

	/**
	 * The order matters: filterItems[i] follows this array, and onCreate marks index 0 as the
	 * first selection, matching the FILTER_ORIGINAL default below.
	 */
	private static final int[] FILTER_ITEM_IDS = {
			R.id.filterOriginal, R.id.filterMartini, R.id.filterCoconut, R.id.filterStarcream,
			R.id.filterRocketpop, R.id.filterCasablanca, R.id.filterCasablanca2, R.id.filterIrish,
			R.id.filterIrish2, R.id.filterMoodyblue, R.id.filterMoodyblue2, R.id.filterBluemanzanita,
			R.id.filterBluemanzanita2, R.id.filterBluehawaii, R.id.filterOldfashioned,
			R.id.filterOldfashioned2, R.id.filterOldfashioned3, R.id.filterKiwikiss, R.id.filterPurplerain
	};

	private int vWidth, vHeight;
	/**
	 * The filter id sent to EncodingActivity; it is updated on tap, before the filter's thumbnails
	 * are ready.
	 */
	private int selectedFilter = FilterList.FILTER_ORIGINAL;
	private FilterItem[] filterItems;
	private ViewFlipper thmFlipper;
	/**
	 * Kept in a field so the worker's UI callback can dismiss the dialog that the tap showed.
	 */
	private ProgressDialog progDialog;

	private CheckBox startTitleCheck, creditTitleCheck, dateToCheck, bgmCheck, videoSoundCheck;
	private TextView startTitleText, creditTitleText, dateFromText, dateToText, bgmText;
	private SeekBar soundBar;
	private final Calendar dateFrom = Calendar.getInstance();
	private final Calendar dateTo = Calendar.getInstance();
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.US);
	/**
	 * Name of the chosen music file; null until one is copied.
	 */
	private String bgmName = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter);

		ActionBar acBar = getActionBar();
		acBar.setDisplayUseLogoEnabled(false);
		acBar.setDisplayShowHomeEnabled(false);

		Intent fromCaptureIntent = getIntent();
		// 720 x 480 is used when the caller sends no size; the title image is drawn at this size.
		vWidth = fromCaptureIntent.getIntExtra("vWidth", 720);
		vHeight = fromCaptureIntent.getIntExtra("vHeight", 480);

		thmFlipper = (ViewFlipper) findViewById(R.id.thmViewFlipper);
		thmFlipper.setInAnimation(this, R.anim.anim_thmflip_in);
		thmFlipper.setOutAnimation(this, R.anim.anim_thmflip_out);
		filterItems = new FilterItem[FILTER_ITEM_IDS.length];
		for(int i = 0; i < FILTER_ITEM_IDS.length; i++) {
			filterItems[i] = (FilterItem) findViewById(FILTER_ITEM_IDS[i]);
			filterItems[i].setOnClickListener(filterClickListener);
		}
		filterItems[0].setSelected(true);
		showThumbnails(FilterList.FILTER_ORIGINAL);

		startTitleCheck = (CheckBox) findViewById(R.id.startTitle_checkbox);
		startTitleText = (TextView) findViewById(R.id.startTitle_textview);
		creditTitleCheck = (CheckBox) findViewById(R.id.creditTitle_checkbox);
		creditTitleText = (TextView) findViewById(R.id.creditTitle_textview);
		dateFromText = (TextView) findViewById(R.id.datefrom_textview);
		dateToCheck = (CheckBox) findViewById(R.id.dateto_checkbox);
		dateToText = (TextView) findViewById(R.id.dateto_textview);
		bgmCheck = (CheckBox) findViewById(R.id.bgmselect_checkbox);
		bgmText = (TextView) findViewById(R.id.bgmselect_textview);
		videoSoundCheck = (CheckBox) findViewById(R.id.videosound_checkbox);
		soundBar = (SeekBar) findViewById(R.id.sound_rangebar);

		startTitleCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editTitle(startTitleCheck, CreditTitleDialog.TITLE_TYPE_START, startTitleText);
			}
		});
		creditTitleCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editTitle(creditTitleCheck, CreditTitleDialog.TITLE_TYPE_END, creditTitleText);
			}
		});

		// Both dates start as today; the credit always draws the from-date.
		dateFromText.setText(dateFormat.format(dateFrom.getTime()));
		dateToText.setText(dateFormat.format(dateTo.getTime()));
		findViewById(R.id.btn_filter_pickdatefrom).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pickDate(dateFrom, dateFromText);
			}
		});
		findViewById(R.id.btn_filter_pickdateto).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pickDate(dateTo, dateToText);
			}
		});

		bgmCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The picker opens only when the box turns on; its answer comes back through
				// onActivityResult.
				if(bgmCheck.isChecked()) {
					Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
					pickIntent.setType("audio/*");
					startActivityForResult(pickIntent, PICK_BGM);
				}
				showVolumeLayout();
			}
		});
		videoSoundCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showVolumeLayout();
			}
		});
		soundBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				showVolume(progress);
			}
			public void onStartTrackingTouch(SeekBar seekBar) { }
			public void onStopTrackingTouch(SeekBar seekBar) { }
		});
		// Syncs the volume labels and the row's visibility with the widgets' starting state, since
		// the listeners fire only on later changes.
		showVolume(soundBar.getProgress());
		showVolumeLayout();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_filter, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.action_filter_complete) {
			startEncoding();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the clips' thumbnails in the flipper: their own for the original, else the ones
	 * runApplyFilter wrote for the filter.
	 */
	private void showThumbnails(int fid) {
		// Stops and clears the flipper first so the previous filter's views don't stay in the
		// rotation.
		thmFlipper.stopFlipping();
		thmFlipper.removeAllViews();
		ArrayList<String> thmList = FilepathManager.getInstance().getThumbnailList();
		// With no list the flipper stays empty and stopped.
		if(thmList == null) return;
		String cachePath = FilepathManager.getInstance().getCacheFilePath();
		for(int i = 0; i < thmList.size(); i++) {
			String thmPath = thmList.get(i);
			// For a filter the path is built by index. For example, i = 2 gives cachePath +
			// "/thm_" + the filter's name + "_2.jpg", so the names must match what runApplyFilter
			// wrote.
			if(fid != FilterList.FILTER_ORIGINAL)
				thmPath = cachePath + "/thm_" + FilterList.getString(fid, false) + "_" + i + ".jpg";
			ImageView thmView = new ImageView(this);
			thmView.setImageURI(Uri.parse(thmPath));
			thmFlipper.addView(thmView);
		}
		thmFlipper.startFlipping();
	}

	private View.OnClickListener filterClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Marks only the tapped item as selected, unmarking the rest.
			for(FilterItem item : filterItems) item.setSelected(item == v);
			final int fid = ((FilterItem) v).getIndex();
			selectedFilter = fid;
			// The original needs no processing, so its thumbnails show at once with no spinner or
			// thread.
			if(fid == FilterList.FILTER_ORIGINAL) {
				showThumbnails(fid);
				return;
			}
			progDialog = new ProgressDialog(FilterActivity.this);
			// Not cancelable, so no other filter can be tapped while one is being applied.
			progDialog.setCancelable(false);
			progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDialog.setMessage(getString(R.string.prog_dialog));
			progDialog.show();
			new Thread(new Runnable() {
				public void run() {
					int ret;
					try {
						// Runs off the UI thread because the FFmpeg work blocks; exceptions are
						// turned into FFmpegCall's result codes so the UI step below handles one
						// int.
						ret = FFmpegCall.getInstance().runApplyFilter(fid);
					} catch (IOException e) {
						ret = FFmpegCall.NATIVE_RETURN_FILTER_ERROR;
					} catch (InterruptedException e) {
						ret = FFmpegCall.NATIVE_INTERRUPTED;
					}
					final int result = ret;
					// Dismissing the dialog and swapping the views have to happen on the UI
					// thread.
					runOnUiThread(new Runnable() {
						public void run() {
							progDialog.dismiss();
							if(result == FFmpegCall.NATIVE_RETURN_FILTER_OK) showThumbnails(fid);
							else Log.d(TAG, "apply filter failed : " + result);
						}
					});
				}
			}).start();
		}
	};

	/**
	 * A checked box opens CreditTitleDialog and stays checked only when a title is accepted; an
	 * unchecked box clears the title.
	 */
	private void editTitle(final CheckBox checkBox, final int type, final TextView titleView) {
		// The text is cleared and the box unchecked before the dialog opens. Unchecking the box
		// leaves the title empty; cancelling or entering nothing leaves the box unchecked.
		titleView.setText("");
		if(!checkBox.isChecked()) return;
		checkBox.setChecked(false);
		final CreditTitleDialog dialog = new CreditTitleDialog(this, type);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				String title = dialog.getString();
				titleView.setText(title);
				checkBox.setChecked(title.length() > 0);
				// Only the start title gets an image; the credit title travels to EncodingActivity
				// as text.
				if(type == CreditTitleDialog.TITLE_TYPE_START && title.length() > 0) makeTitleImage(title);
			}
		});
		dialog.show();
	}

	/**
	 * Draws the start title centred on a transparent picture of the video's size, which FFmpegCall
	 * lays over the first seconds.
	 */
	private void makeTitleImage(String title) {
		Bitmap titleBmp = Bitmap.createBitmap(vWidth, vHeight, Bitmap.Config.ARGB_8888);
		Canvas titleCanvas = new Canvas(titleBmp);
		Paint titlePnt = new Paint(Paint.ANTI_ALIAS_FLAG);
		titlePnt.setColor(Color.WHITE);
		// The text size is a tenth of the height, so 480 gives 48 px.
		titlePnt.setTextSize(vHeight / 10);
		titlePnt.setTypeface(Typeface.createFromAsset(getAssets(), "NotoSansKR-DemiLight.otf"));
		titlePnt.setTextAlign(Paint.Align.CENTER);
		// ascent is negative and descent positive, so subtracting half their sum moves the
		// baseline to centre the glyphs. Example: height 480, ascent -44, descent 12 gives 240 -
		// (-32 / 2) = 256.
		int yPos = (int) ((titleCanvas.getHeight() / 2) - ((titlePnt.descent() + titlePnt.ascent()) / 2));
		titleCanvas.drawText(title, titleCanvas.getWidth() / 2, yPos, titlePnt);
		((ImageView) findViewById(R.id.startTitle_preview)).setImageBitmap(titleBmp);
		try {
			FileOutputStream fos = new FileOutputStream(FilepathManager.getInstance().getCacheFilePath()
					+ FilepathManager.TEMP_TITLEIMAGE);
			titleBmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (IOException e) {
			Log.d(TAG, "make title image failed");
		}
	}

	/**
	 * The dialog works on a copy, so cancel keeps the date as it was.
	 */
	private void pickDate(final Calendar date, final TextView dateView) {
		final DatePickerDialog dialog = new DatePickerDialog(this, (Calendar) date.clone());
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				// Whatever date the dialog holds when it closes is copied back into the shared
				// Calendar, and the label is reformatted.
				date.setTime(dialog.getDate().getTime());
				dateView.setText(dateFormat.format(date.getTime()));
			}
		});
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick that carries a Uri is copied; otherwise bgmName keeps its
		// previous value.
		if(requestCode == PICK_BGM && resultCode == RESULT_OK && data != null && data.getData() != null) {
			copyBGM(data.getData());
		}
	}

	/**
	 * Copies the picked music into the Moments folder as BGM with the file's own extension.
	 */
	private void copyBGM(Uri uri) {
		// The last path segment is the fallback name; for content: Uris the provider's display
		// name replaces it when the query finds a row.
		String name = uri.getLastPathSegment();
		if("content".equals(uri.getScheme())) {
			Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			if(cursor != null) {
				if(cursor.moveToFirst()) name = cursor.getString(0);
				cursor.close();
			}
		}
		// The extension keeps its dot: "song.mp3" gives ".mp3", and a name with no dot gives "".
		int dot = name.lastIndexOf('.');
		FilepathManager fm = FilepathManager.getInstance();
		// The extension must be set before getBGMFileName builds the destination name below.
		fm.setBGMExtension(dot >= 0 ? name.substring(dot) : "");
		try {
			InputStream is = getContentResolver().openInputStream(uri);
			OutputStream os = new FileOutputStream(fm.getMediaFilePath() + File.separator + fm.getBGMFileName());
			byte[] buff = new byte[1024];
			int len;
			// Copies in 1 KB chunks until read returns -1 at the end of the stream.
			while ((len = is.read(buff)) > 0) {
				os.write(buff, 0, len);
			}
			is.close();
			os.close();
			// bgmName is set only after the whole copy succeeds; on failure it goes back to null,
			// so startEncoding refuses a checked box without a file.
			bgmName = name;
			bgmText.setText(name);
		} catch (IOException e) {
			Log.d(TAG, "copy bgm failed");
			bgmName = null;
			bgmText.setText(R.string.bgmunsel_text);
		}
	}

	/**
	 * The volume row shows only when the music and the clips' own sound are both on.
	 */
	private void showVolumeLayout() {
		// Either box off hides the row, because a split is only needed when both sounds play.
		boolean mixed = bgmCheck.isChecked() && videoSoundCheck.isChecked();
		findViewById(R.id.volumeset_layout).setVisibility(mixed ? View.VISIBLE : View.GONE);
	}

	/**
	 * The two labels always add up to 100: a progress of 30 shows 30 for the music and 70 for the
	 * clips.
	 */
	private void showVolume(int bgmVolume) {
		((TextView) findViewById(R.id.bgmvolume_text)).setText(String.valueOf(bgmVolume));
		((TextView) findViewById(R.id.videovolume_text)).setText(String.valueOf(100 - bgmVolume));
	}

	private void startEncoding() {
		// A checked music box with no copied file stops here with a warning, and EncodingActivity
		// is not started.
		if(bgmCheck.isChecked() && bgmName == null) {
			CustomToast toast = new CustomToast(this, CustomToast.WARNING, R.string.bgmSetError);
			toast.show();
			return;
		}
		Intent encodingIntent = new Intent(this, EncodingActivity.class);
		encodingIntent.putExtra("vWidth", vWidth);
		encodingIntent.putExtra("vHeight", vHeight);
		encodingIntent.putExtra("filter", selectedFilter);
		encodingIntent.putExtra("startbool", startTitleCheck.isChecked());
		encodingIntent.putExtra("starttext", startTitleText.getText().toString());
		encodingIntent.putExtra("titlebool", creditTitleCheck.isChecked());
		encodingIntent.putExtra("titletext", creditTitleText.getText().toString());
		encodingIntent.putExtra("datefrombool", true);
		encodingIntent.putExtra("datefromtext", dateFromText.getText().toString());
		encodingIntent.putExtra("datetobool", dateToCheck.isChecked());
		encodingIntent.putExtra("datetotext", dateToText.getText().toString());
		encodingIntent.putExtra("bgmbool", bgmCheck.isChecked());
		encodingIntent.putExtra("videosoundbool", videoSoundCheck.isChecked());
		encodingIntent.putExtra("bgmvolume", soundBar.getProgress());
		// The clips' volume is the complement of the bar, the same split that showVolume displays.
		encodingIntent.putExtra("videoVolume", 100 - soundBar.getProgress());
		startActivity(encodingIntent);
	}
}
