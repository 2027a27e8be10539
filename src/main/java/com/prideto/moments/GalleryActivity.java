/*
 * Lists the mp4 videos in the gallery folder as expandable rows and handles each row's play, save,
 * rename, share and delete buttons. onCreate starts a background thread that reads each video's
 * metadata in buildMomentsList and posts one message per video to ListHandler. On the main thread,
 * ListHandler adds a MomentsItem to mArray, re-sorts it newest first and refreshes MomentsAdapter.
 * Saving copies a file on another thread through saveFile and reports one of three state codes to
 * SaveHandler, which closes the shared progress dialog and shows a toast. Rename and delete change
 * the files on disk first and update the list only when that works.
 */
package com.prideto.moments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tjerkw.slideexpandable.ActionSlideExpandableListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GalleryActivity extends Activity
{
	private final String TAG = GalleryActivity.class.getSimpleName();
	
	/**
	 * Result codes returned by saveFile; SaveHandler keeps its own copies of these values, so both
	 * sets must stay equal.
	 */
	private final int SAVE_OK = 0;
	private final int SAVE_EXIST = 1;
	private final int SAVE_ERROR = 2;
	/**
	 * Progress dialog of the current save, created on the save click and dismissed by SaveHandler
	 * when the copy thread reports back.
	 */
	private ProgressDialog progDialog = null;
	
	private MomentsAdapter mAdapter = null;
	/**
	 * Backing list of the adapter; ListHandler appends to it and sorts it on the main thread.
	 */
	ArrayList<MomentsItem> mArray = null;
	
	/**
	 * Both handlers are created while the activity is constructed on the main thread, so their
	 * messages are handled there.
	 */
	private final SaveHandler saveHandler = new SaveHandler(this);
	private final ListHandler listHandler = new ListHandler(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// set action bar
		ActionBar acBar = getActionBar();
		acBar.setDisplayUseLogoEnabled(false);
		acBar.setDisplayShowHomeEnabled(false);
		
		setContentView(R.layout.activity_gallery);
		
		// Listview
		ActionSlideExpandableListView list = (ActionSlideExpandableListView) findViewById(R.id.list);

		mArray = new ArrayList<MomentsItem>();
		mAdapter = new MomentsAdapter(this, R.layout.expandable_list_item, mArray);
		list.setAdapter(mAdapter);
		
		// The file scan runs off the main thread; results reach the list only through listHandler
		// messages, so mArray is not touched from this thread.
		new Thread(
			new Runnable() {
				@Override
				public void run() {
					buildMomentsList();
				}
			}
		).start();
		
		// The listener is bound to the five button ids passed after it; position is the row whose
		// button was clicked.
		list.setItemActionListener(new ActionSlideExpandableListView.OnActionClickListener() {
			public void onClick(final View listView, View buttonview, final int position) {
				int vid = buttonview.getId();
				
				final MomentsItem item = mAdapter.getItem(position);
				
				switch (vid) {
				
				// 재생
				case R.id.gallery_btn_play:			
					Intent playIntent = new Intent(Intent.ACTION_VIEW);
					playIntent.setDataAndType(Uri.parse(item.getFilePath()),"video/*");
					startActivity(playIntent);
					break;
					
				case R.id.gallery_btn_save:

					final String filePath = item.getFilePath();
					final String fileName = item.getFileName();
					
					progDialog = new ProgressDialog(GalleryActivity.this);
					progDialog.setCancelable(false); 
					progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progDialog.setMessage(getApplicationContext().getString(R.string.prog_dialog));
					progDialog.show();
					
					new Thread(
						new Runnable() {
							@Override
							public void run() {
				
								// The copy target is the camera folder with the same base name, so
								// saving clip twice gives SAVE_EXIST the second time.
								String outPath = FilepathManager.getInstance().getCameraFilePath();			
								outPath += (File.separator + fileName + ".mp4");
								
								int state = saveFile(filePath, outPath);
								// The state is passed to saveHandler rather than acted on here,
								// because the dialog and toasts must be touched on the main
								// thread.
								sendMessageToHandler(saveHandler, "saveReturn", state);
							}
						}
					).start();
					
					break;
					
				// 제목 변경
				case R.id.gallery_btn_rename:
					renameVideo(position);
					break;
					
				// 공유	
				case R.id.gallery_btn_share:
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("video/*");

					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(item.getFilePath())));

					startActivity(Intent.createChooser(shareIntent, "Share"));
					break;
					
				// 삭제
				case R.id.gallery_btn_delete:
					deleteVideo(position);
					break;
	
				}
			}
		}, R.id.gallery_btn_play, R.id.gallery_btn_save, R.id.gallery_btn_rename, R.id.gallery_btn_share, R.id.gallery_btn_delete);				
	}
	

	private void renameVideo(int position) {
		if (position == -1)
			return;
		
		final MomentsItem item = mAdapter.getItem(position);
		
		// The dialog is given the video path; on dismiss, getString holds the typed name and
		// getFilePath the path, both read back below.
		final RenameDialog renameDialog = new RenameDialog(GalleryActivity.this, item.getFilePath());
		
		renameDialog.setEditString(item.getFileName());
		
		renameDialog.setOnDismissListener(
			new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
	
					final ProgressDialog pDialog = new ProgressDialog(GalleryActivity.this);
					pDialog.setCancelable(false); 
					pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pDialog.setMessage(getApplicationContext().getString(R.string.prog_dialog));
					pDialog.show();
					
					// pre-check
					RenameDialog dial = (RenameDialog) dialog;
					String returnStr = dial.getString();
					
					// 입력하지 않아 빈 문자열인 경우
					if (returnStr.length()<1)
					{
						CustomToast toast = new CustomToast(GalleryActivity.this, CustomToast.WARNING, R.string.rename_err);
						toast.show();
					}
					else if (returnStr.equals(" "))
					{	
						CustomToast toast = new CustomToast(GalleryActivity.this, CustomToast.WARNING, R.string.rename_err);
						toast.show();
					}
					else
					{
						// 파일명 변경
						String srcPath = dial.getFilePath();
						String galDir = FilepathManager.getInstance().getGalleryFilePath();
						File src = new File(srcPath);
						// The new file goes into the gallery folder with mp4 added to the typed
						// name, e.g. "trip" becomes trip.mp4.
						File dst = new File(galDir, (returnStr + ".mp4"));
						
						// File name change
						if (dst.exists()) // Check same filename
						{
							CustomToast toast = new CustomToast(GalleryActivity.this, CustomToast.WARNING, R.string.rename_exist);
							toast.show();
							pDialog.dismiss();
							return;
						}
						// The video is renamed first. If it has a thumbnail and that rename then
						// fails, the video is moved back so the pair keeps matching names.
						if (src.renameTo(dst))
						{
							File thmSrc = new File(srcPath.replaceAll("mp4$", "jpeg"));
							File thmDst = new File(galDir, (returnStr + ".jpeg"));

							// A missing thumbnail counts as success, so a video without one is
							// renamed alone.
							if (!thmSrc.exists() || thmSrc.renameTo(thmDst))
							{
								// The item that the dialog was opened for, wherever the list has
								// since moved it.
								item.changeFile(returnStr, dst.getPath());
								mAdapter.notifyDataSetChanged();
								pDialog.dismiss();
								return;
							}
							else
							{								
								CustomToast toast = new CustomToast(GalleryActivity.this, CustomToast.WARNING, R.string.rename_failed);
								toast.show();
								dst.renameTo(src);
							}
						}
						else
						{
							CustomToast toast = new CustomToast(GalleryActivity.this, CustomToast.WARNING, R.string.rename_failed);
							toast.show();
						}
					}
					// Reached after every refusal or failure, so the spinner is always closed.
					pDialog.dismiss();
				}
			}
		);
		renameDialog.show();
	}
	
	private void deleteVideo(int position) {
		
		if (position == -1)
			return;
		
		// The item is captured now, so the confirm action removes this object even if sorting has
		// moved its row.
		final MomentsItem item = mAdapter.getItem(position);

		final CustomDialog newDial = new CustomDialog(GalleryActivity.this);
		newDial.setText(R.string.capture_videoDel);
		newDial.setAccListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					// The row is removed only once the video itself is gone.
					File delTarget = new File(item.getFilePath());
					delTarget.delete();
					
					// The thumbnail is removed too; delete on a missing file just returns false.
					File delTarget1 = new File(item.getFilePath().replaceAll("mp4$", "jpeg"));
					delTarget1.delete();
					
					newDial.dismiss();
					
					if (delTarget.exists())
						return;
					mAdapter.remove(item);
					mAdapter.notifyDataSetChanged();
				}
			}
		);
		newDial.show();
	}
	
	/**
	 * Copies inPath to outPath and returns SAVE_OK, SAVE_EXIST or SAVE_ERROR. It never overwrites:
	 * an existing target is reported and left as is, and a missing source gives SAVE_ERROR.
	 */
	private int saveFile(String inPath, String outPath)
	{
		File src = new File(inPath);
		File dst = new File(outPath);
		int state;
		
		if (!src.exists())
			state = SAVE_ERROR;
		else if (dst.exists())
			state = SAVE_EXIST;
		else
		{	
			// The streams are closed before the scan, and by the try itself when the copy fails.
			try (InputStream in = new FileInputStream(src);
				OutputStream out = new FileOutputStream(dst))
			{

				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				// Copies in chunks of up to 1024 bytes until read returns -1 at the end of the
				// source.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
				
				state = SAVE_OK;
				
				// Tell the media scanner about the new file so that it is immediately available to the user.
				broadcastFile(dst);
			}
			catch (FileNotFoundException e)
			{
				// Opening a stream failed before any bytes were copied.
				state = SAVE_ERROR;
			}
			catch (IOException e1)
			{
				state = SAVE_ERROR;
				// A partial copy is removed, so a later save does not find it as existing.
				dst.delete();
			}	
		}
		return state;	
	}
	
	/**
	 * Asks the media scanner to index one file and skips directories; the completion callback is
	 * empty, so the scan result is not used.
	 */
	public void broadcastFile(File file) {
	    if(!file.isDirectory()) {
	        MediaScannerConnection.scanFile(this, new String[] { file.getAbsolutePath() }, null,
	                new MediaScannerConnection.OnScanCompletedListener() {
	                    @Override
	                    public void onScanCompleted(String path, Uri uri) {
	                    }
	                });
	    }
	}
	
	/**
	 * Runs on the worker thread started in onCreate. Each readable mp4 in the gallery folder
	 * becomes one message, posted in directory order; sorting is left to ListHandler. Returns at
	 * once if the folder cannot be listed, since listFiles then gives null.
	 */
	private void buildMomentsList()
	{
		String gallPath = FilepathManager.getInstance().getGalleryFilePath();
		File gallDir = new File(gallPath);
		File[] gallList = gallDir.listFiles();
		if (gallList == null)
			return;
		
		for (File item : gallList)
		{
			String name = item.getName();
			
			// If mp4 file,
			if (name.endsWith(".mp4"))
			{
				String path = item.getPath();
				// A file is posted only if its metadata can be read and its duration parses as a
				// number; any exception skips to the next file.
				String duration = null;
				String vSize = null;
				String fileSize = null;
				long mDate = 0;

				MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();

				try {
					// A damaged file throws here and is skipped like any other unreadable one.
					metaRetriever.setDataSource(path);
					duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
					String width = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
					String height = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
					
					mDate = item.lastModified();
					
					Log.d(TAG, mDate + "");
					
					// Size is shown in MB with the leftover KB as tenths of a MB, rounded down. For
					// example, 5,300,000 bytes gives 5175 KB, which is 5 MB plus 55 KB, shown as "5".
					long sizeKb = item.length() / 1024;
					long sizeMb = sizeKb / 1024;
					sizeKb = sizeKb % 1024 * 10 / 1024;
					fileSize = String.valueOf(sizeMb);
					// A zero tenth adds no decimal, so 1 MB plus 512 KB shows as 1.5 but 1 MB plus
					// 55 KB shows as 1.
					if (sizeKb > 0)
						fileSize += ( "." + String.valueOf(sizeKb) );
					

					// Duration metadata is in milliseconds; integer division drops the fraction,
					// e.g. 12900 ms shows as 12.
					long sec = Long.parseLong(duration) / 1000;
					duration = String.valueOf(sec);

					vSize = width + "x" + height;
				}
				catch (Exception ex) {
					continue;
				}
				finally {
					// The finally block also runs for skipped files, so the retriever is released
					// before continue moves to the next file.
					try { metaRetriever.release(); } catch (IOException e) { }
				}

				// Strips the four-character ".mp4" extension to get the display name.
				name = name.substring(0, name.length()-4);
				
				// The thumbnail is a sibling file found by swapping the mp4 extension for jpeg, e.g.
				// clip.mp4 becomes clip.jpeg. Null means there is no thumbnail, and getView shows no
				// image.
				String thm = path.replaceAll("mp4$", "jpeg");
				if (!new File(thm).exists())
					thm = null;
				
				// Each video travels as its own message; the Bundle keys must match the ones
				// ListHandler reads.
				Message msg = listHandler.obtainMessage();
				Bundle bundle = new Bundle();
				
				bundle.putString("thm", thm);
				bundle.putString("name", name);
				bundle.putString("path", path);
				bundle.putString("duration", duration);
				bundle.putString("vSize", vSize);
				bundle.putString("fileSize", fileSize);
				bundle.putLong("mDate", mDate);
				
				msg.setData(bundle);
				listHandler.sendMessage(msg);
			}
		}	
	}
	
	private void sendMessageToHandler(Handler handler, String key, int data)
	{
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		
		bundle.putInt(key, data);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
	
	/**
	 * Adapter over mArray; getView reuses a recycled row when one is given and fills in the
	 * thumbnail, the name, the duration in seconds, the resolution and the size in MB.
	 */
	private class MomentsAdapter extends ArrayAdapter<MomentsItem> {

		private ArrayList<MomentsItem> items;

		public MomentsAdapter(Context context, int textViewResourceId, ArrayList<MomentsItem> itemList) {
			super(context, textViewResourceId, itemList);
			// Holds the same list that was passed to super, so changes through the adapter and
			// direct changes to mArray act on one list.
			this.items = itemList;
			
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.expandable_list_item, null);
			}
			
			MomentsItem moment = items.get(position); 
			if (moment != null) {
				
				ImageView thmIView = (ImageView) v.findViewById(R.id.gallery_thumbnailView);
				TextView fileTView = (TextView) v.findViewById(R.id.gallery_filename);
				TextView durTView = (TextView) v.findViewById(R.id.gallery_duration);
				TextView resTView = (TextView) v.findViewById(R.id.gallery_resolution);
				TextView sizeTView = (TextView) v.findViewById(R.id.gallery_filesize);

				// videos without a thumbnail file have a null thumbnail path
				String thmPath = moment.getThumbnailPath();
				// setImageURI with null clears the image, so a recycled row does not keep an
				// earlier row's thumbnail.
				thmIView.setImageURI(thmPath != null ? Uri.parse(thmPath) : null);
				fileTView.setText(moment.getFileName());
				durTView.setText(moment.getDuration() + "초");
				resTView.setText(moment.getResolution());
				sizeTView.setText(moment.getFileSize() + "MB");
			} 
			
			return v;
		}		
	}
	
	/**
	 * Display data for one video; every field except the last-modified time is a string already
	 * formatted in buildMomentsList, and the time is used for sorting.
	 */
	public class MomentsItem {
		
		private String thumbnailPath;
		private String fileName;
		private String filePath;
		private String duration;
		private String resolution;
		private String fileSize;
		private long mDate;
		
		public MomentsItem(String thm, String name, String path, String dur, String res, String fSize, long date) {
			thumbnailPath = thm;
			fileName = name;
			filePath = path;
			duration = dur;
			resolution = res;
			fileSize = fSize;
			mDate = date;
		}
		
		public String getThumbnailPath() {
			return thumbnailPath;
		}

		public String getFileName() {
			return fileName;
		}
		
		public String getFilePath() {
			return filePath;
		}
		
		public String getDuration() {
			return duration;
		}
		
		public String getResolution() {
			return resolution;
		}
		
		public String getFileSize() {
			return fileSize;
		}
		
		public long getModDate() {
			return mDate;
		}
		
		/**
		 * After a rename, updates the path and name in place and derives the thumbnail path from
		 * the new path.
		 */
		public void changeFile(String newName, String newPath) {
			filePath = newPath;
			thumbnailPath = newPath.replaceAll("mp4$", "jpeg");
			fileName = newName;
		}

	}
	
	/**
	 * Static and holding the activity weakly, so queued messages do not keep a closed activity
	 * alive; messages that arrive after it is collected are dropped.
	 */
	static class ListHandler extends Handler 
	{
		private final WeakReference<GalleryActivity> mActivity;

		public ListHandler(GalleryActivity activity) {
			mActivity = new WeakReference<GalleryActivity>(activity);
		}

	    // newest first
	    private Comparator<MomentsItem> itemComparator = new Comparator<MomentsItem>()  
	    {  
	        @Override  
	        public int compare(MomentsItem mItem1, MomentsItem mItem2)  
	        {  
	            long date1 = mItem1.getModDate();
	            long date2 = mItem2.getModDate();
	            
	            // Comparing date2 to date1 gives descending order, and Long.compare avoids the
	            // overflow that a subtraction cast to int could cause.
	            return Long.compare(date2, date1);
	        }
	    };
		
	    @Override
	    public void handleMessage(Message msg) 
	    {
	    	final GalleryActivity activity = mActivity.get();
	    	
	    	if (activity != null) 
	    	{
				Bundle bundle = msg.getData();
				
				String thm = bundle.getString("thm");
				String name = bundle.getString("name");
				String path = bundle.getString("path");
				String dur = bundle.getString("duration");
				String vSize = bundle.getString("vSize");
				String fSize = bundle.getString("fileSize");
				long mDate = bundle.getLong("mDate");
				
				MomentsItem mItem = activity.new MomentsItem(thm, name, path, dur, vSize, fSize, mDate);
				activity.mArray.add(mItem);
				// The whole list is re-sorted after every insert, so it stays newest first
				// whatever order the files were listed in.
				Collections.sort(activity.mArray, itemComparator);
				activity.mAdapter.notifyDataSetChanged();
	    	}
	    }
	}
	
	/**
	 * Turns the save state code from the copy thread into a toast; an unknown code only dismisses
	 * the dialog.
	 */
	private static class SaveHandler extends Handler
	{
		private final int SAVE_OK = 0;
		private final int SAVE_EXIST = 1;
		private final int SAVE_ERROR = 2;
		
		private final WeakReference<GalleryActivity> mActivity;

		public SaveHandler(GalleryActivity activity) {
			mActivity = new WeakReference<GalleryActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			final GalleryActivity activity = mActivity.get();
			
			if (activity != null)
			{
				// progDialog is the dialog shown by the most recent save click.
				activity.progDialog.dismiss();

				Bundle bundle = msg.getData();

				int saveReturn = bundle.getInt("saveReturn");

				switch (saveReturn) {
				case SAVE_OK:
					CustomToast toast = new CustomToast(activity, CustomToast.CHECK, R.string.encoding_saveok);
					toast.show();
					break;

				case SAVE_EXIST:
					CustomToast toast1 = new CustomToast(activity, CustomToast.WARNING, R.string.encoding_saveexist);
					toast1.show();
					break;

				case SAVE_ERROR:
					CustomToast toast2 = new CustomToast(activity, CustomToast.WARNING, R.string.encoding_saveerr);
					toast2.show();
					break;
				}
			}
		}
	}	
}
