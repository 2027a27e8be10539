/*
 * Builds and cleans the app's storage folders and reads a per-recording index file. A lazily
 * created single instance holds the application context and some state shared between calls:
 * totalRecTime and numberOfVideos, which the list readers refill from the index file, and the
 * background-music extension that a caller sets before asking for the music file name. Each
 * directory getter creates its folder when needed and returns the path without a trailing
 * separator, so the TEMP_ names, which start with a slash, can be appended to it directly. The
 * delete methods empty the Cache and Moments folders one entry at a time.
 */
package com.prideto.moments;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FilepathManager {
    private static final String TAG = "FilepathManager.class";

    /**
     * Each name starts with "/" because the directory getters return paths with no trailing
     * separator, so getCacheFilePath() + TEMP_CONCATVIDEO forms a full file path.
     */
    public static final String TEMP_CONCATVIDEO = "/concated.mp4";
    public static final String TEMP_CREDITVIDEO = "/credit.mp4";
    public static final String TEMP_CREDITIMAGE = "/credit.png";
    public static final String TEMP_TITLEIMAGE = "/title.png";
    public static final String TEMP_FADEBGM = "/fadebgm.mp4";

    private static FilepathManager singletonInstance = null;
    /**
     * Read once, when the single instance is built, so every method works against the same
     * context.
     */
    private Context context = ApplicationContext.get();
    /**
     * Sum of the size fields read from the index file; both list readers reset and refill it, so
     * getTotalTime reflects whichever of them ran last.
     */
    private int totalRecTime = 0;
    /**
     * Count of non-empty index lines; only getVideoFileList resets and fills it.
     */
    private int numberOfVideos = 0;
    private String bgmExtension;

    public int getTotalTime() { return totalRecTime; }
    public int getNumberOfVideos() { return numberOfVideos; }

    /**
     * The extension is appended exactly as given, so any dot must be part of it: after
     * setBGMExtension(".m4a") this returns "BGM.m4a". Set the extension before calling this.
     */
    public String getBGMFileName() { return "BGM" + bgmExtension; }
    public void setBGMExtension(String extension) { bgmExtension = extension; }

    // Constructor
    private FilepathManager() {};

    // Singleton Access
    public static FilepathManager getInstance() {
        // The outer check skips the lock once the instance exists; the inner check, inside the
        // lock, stops two threads that both saw null from building two instances.
        if(singletonInstance == null) {
            synchronized (FilepathManager.class) {
                if(singletonInstance == null) {
                    singletonInstance = new FilepathManager();
                }
            }
        }
        return singletonInstance;
    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only the read-write mounted state counts, so a read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public void deleteAll() {
        // Cache is emptied first, then the Moments folder.
        deleteCacheDir();

        File mediaDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "Moments");
        String mPath =  mediaDir.getPath() + "/";

        if(mediaDir.exists()) {
            // list() returns null when the folder can't be listed as a directory, and the method
            // stops there.
            String[] list = mediaDir.list();
            if(list == null) {return;}

            File file;
            for (int i = 0; i < list.length; i++) {
                String filename = list[i];
                // Only direct entries of the folder are handled; the loop does not descend into
                // subfolders.
                file = new File(mPath + filename);
                if(file.exists()) {
                    Log.d(TAG, "Delete " + file.getPath());
                    file.delete();
                }
            }
        }
    }

    public void deleteCacheDir() {
        File mediaDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "Cache");
        String mPath =  mediaDir.getPath() + "/";

        if(mediaDir.exists()) {
            String[] list = mediaDir.list();
            if(list == null) {return;}

            File file;
            for (int i=0; i<list.length; i++) {
                String filename = list[i];
                file = new File(mPath + filename);
                if(file.exists()) {
                    Log.d(TAG, "Delete " + file.getPath());
                    file.delete();
                }
            }
        }
    }

    public void deleteCacheThumbnail() {
        File mediaDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "Cache");
        String mPath =  mediaDir.getPath() + "/";

        if(mediaDir.exists()) {
            String[] list = mediaDir.list();
            if(list == null) {return;}

            File file;
            for (int i=0; i<list.length; i++) {
                String filename = list[i];
                // The suffix test is exact and case-sensitive, so names ending ".JPG" or ".jpeg"
                // are kept.
                if(filename.endsWith(".jpg")){
                    file = new File(mPath + filename);
                    if(file.exists()) {
                        Log.d(TAG, "Delete " + file.getPath());
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Returns the Moments folder under the app's external Movies directory and creates it if it is
     * missing; returns null only when creation fails.
     */
    public String getMediaFilePath()
    {
        File mediaStorageDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "Moments");
        String filePath;
        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            // mkdirs also creates missing parent folders; false means the folder still doesn't
            // exist, so null goes back to the caller to check.
            if (! mediaStorageDir.mkdirs()){
                Log.d(TAG, "failed to create directory");
                filePath = null;
            } else {
                filePath = mediaStorageDir.getPath();
            }
        } else {
            filePath = mediaStorageDir.getPath();
        }
        return filePath;
    }

    /**
     * Same pattern as getMediaFilePath, for the Gallery folder.
     */
    public String getGalleryFilePath()
    {
        File mediaStorageDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "Gallery");
        String filePath;
        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d(TAG, "failed to create directory");
                filePath = null;
            } else {
                filePath = mediaStorageDir.getPath();
            }
        } else {
            filePath = mediaStorageDir.getPath();
        }
        return filePath;
    }

    /**
     * Same pattern, for the Cache folder that the delete methods empty.
     */
    public String getCacheFilePath()
    {
        File mediaStorageDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "Cache");
        String filePath;
        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d(TAG, "failed to create directory");
                filePath = null;
            } else {
                filePath = mediaStorageDir.getPath();
            }
        } else {
            filePath = mediaStorageDir.getPath();
        }
        return filePath;
    }
    /**
     * Unlike the other getters, this folder sits in the shared public DCIM directory, not in
     * app-specific storage.
     */
    public String getCameraFilePath()
    {
        File mediaDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Moments");
        String filePath;
        // Create the storage directory if it does not exist
        if (! mediaDir.exists()){
            if (! mediaDir.mkdirs()){
                Log.d(TAG, "failed to create directory");
                filePath = null;
            } else {
                filePath = mediaDir.getPath();
            }
        } else {
            filePath = mediaDir.getPath();
        }
        return filePath;
    }
    public ArrayList<String> getVideoFileList() {
        ArrayList<String> videoList;
        final String FILENAME = "videoInfoFile.txt";
        String mPath;

        // Null when the Moments folder can't be created; the method then returns null and leaves
        // the counters unchanged.
        mPath = getMediaFilePath();
        if (mPath == null) {
            Log.d(TAG, "failed videofile list failed");
            return null;
        }

        // The reader is closed however the reading ends.
        try (BufferedReader bufRead = new BufferedReader(new FileReader(mPath + "/" + FILENAME))) {

            videoList = new ArrayList<>();
            // The counters are reset only after the file has opened, so a missing index file keeps
            // the previous totals.
            totalRecTime = 0;
            numberOfVideos = 0;

            // Reads exactly 30 lines. Each is split on ';', with field 1 a size and field 2 a file
            // name, and a size of "0" marks an empty slot that is skipped. For "a;12;VID_1.mp4",
            // numberOfVideos grows by one, totalRecTime by 12, and "VID_1.mp4" is added.
            for(int i = 0; i < 30; i++) {
                String filename = bufRead.readLine();
                String[] tempStr = filename.split(";");
                if (tempStr[1].equals("0")) {  //if vdeoSize == 0, informationFile is empty
                }else{
                    numberOfVideos++;
                    totalRecTime = totalRecTime + Integer.parseInt(tempStr[1]);
                    videoList.add(tempStr[2]);
                }
            }
        } catch (IOException e) {
            // Any read error, including failure to open the file, returns null; if it happens
            // mid-loop, the counters keep the values reached so far.
            Log.d(TAG, "videofile list buffer error");
            return null;
        }

        return videoList;
    }

    /**
     * Reads the same index file as getVideoFileList but returns thumbnail names; it resets
     * totalRecTime but leaves numberOfVideos alone.
     */
    public ArrayList<String> getThumbnailList() {
        ArrayList<String> thmList = new ArrayList<>();
        final String FILENAME = "videoInfoFile.txt";
        FileReader fr;

        File infoFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "Moments");

        // Returns null when the Moments folder is absent; unlike getVideoFileList, this method
        // never creates the folder.
        if(!infoFile.exists()){ return null; }

        try {
            fr = new FileReader(infoFile.toString()+"/"+FILENAME);
        } catch (FileNotFoundException e1) {
            Log.d(TAG, "filereader open error");
            e1.printStackTrace();
            return null;
        }

        BufferedReader bufRead = new BufferedReader(fr);

        totalRecTime = 0;
        // The Java 9 form of try-with-resources takes the reader opened above, so it is closed
        // however the loop ends.
        try (bufRead) {
            for(int i = 0; i < 30; i++) {
                String filename = bufRead.readLine();
                String[] tempStr = filename.split(";");
                if (tempStr[1].equals("0")) {  //if vdeoSize == 0, informationFile is empty
                }else{
                    totalRecTime = totalRecTime + Integer.parseInt(tempStr[1]);
                    // replace swaps every "mp4" in the name, not only the extension: "VID_1.mp4"
                    // becomes "VID_1.jpeg".
                    thmList.add(tempStr[2].replace("mp4", "jpeg"));
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "bufread error");
            e.printStackTrace();
            return null;
        }

        return thmList;
    }

    public File getOutputMediaFile() {
        String mPath = getMediaFilePath();

        // The timestamp has one-second resolution, so two calls in the same second yield the same
        // name. Only the File object is built here; nothing is created on disk.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.KOREA).format(new Date());
        File mediaFile = new File(mPath + File.separator +
                "VID_"+ timeStamp + ".mp4");
        return mediaFile;
    }

}
