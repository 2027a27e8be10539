package com.prideto.moments;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FFmpegCall {
    /**
     * Constants for using ffmpeg
     */
    public final static int NATIVE_RETURN_OK = 300;
    /**
     * Success codes 100-105 pair with error codes 200-205 by adding 100.
     */
    public final static int NATIVE_RETURN_AUDIO_OK = 102;
    public final static int NATIVE_RETURN_CONCAT_OK = 101;
    public final static int NATIVE_RETURN_FINAL_CONCAT_OK = 105;
    public final static int NATIVE_RETURN_FILTER_OK = 104;
    public final static int NATIVE_RETURN_FINAL_OK = 103;
    public final static int NATIVE_RETURN_CREDIT_OK = 100;
    public final static int NATIVE_RETURN_FILTER_ERROR = 204;
    public final static int NATIVE_RETURN_FINAL_ERROR = 203;
    public final static int NATIVE_RETURN_AUDIO_ERROR = 202;
    public final static int NATIVE_RETURN_FINAL_CONCAT_ERROR = 205;
    public final static int NATIVE_RETURN_CONCAT_ERROR = 201;
    public final static int NATIVE_RETURN_CREDIT_ERROR = 200;
    public final static int NATIVE_INTERRUPTED = 301;

    private final static String TAG = "FFmpegCall.class";
    private static volatile FFmpegCall singletonInstance = null;
    private static final int IO_BUFFER_SIZE = 1024;
    /**
     * The field initializer runs before the constructor body, so installFfmpeg can already use the
     * context.
     */
    private Context context = ApplicationContext.get();
    private int cores;
    private String installPath;
    private String lastResult;
    private String lastName;
    private Process proc;
    private Runtime runtime;
    private FFmpegCall() {
        // Only the start of os.arch is compared. Any architecture other than ARMV7* gets the
        // armv5te binary.
        String arc = System.getProperty("os.arch").toUpperCase();
        Log.d(TAG, "Proccesor arch : " + arc);
        boolean available;

        /**
         * Get proccesor specification
         */
        if(arc.startsWith("ARMV7"))
            available = installFfmpeg(R.raw.ffmpeg_armv7neon);
        else
            available = installFfmpeg(R.raw.ffmpeg_armv5te);
        // A failed install is only logged; the instance is still created and later runs will fail
        // at exec.
        if(!available)	Log.d(TAG, "FFMPEG install failed!!");

        lastResult = null;
        lastName = null;
        proc = null;
        runtime = Runtime.getRuntime();
        cores = runtime.availableProcessors();
        Log.d(TAG, "processor cores : "+cores);
    }

    public static FFmpegCall getInstance() {
        // The first call copies the ffmpeg binary, so it does file I/O on the calling thread.
        if(singletonInstance == null) {
            synchronized(FFmpegCall.class) {
                if(singletonInstance == null) {
                    singletonInstance = new FFmpegCall();
                }
            }
        }
        return singletonInstance;
    }

    /**
     * get result file path
     */
    public String getResultPath() { return lastResult; }

    /**
     * get ffmpeg install path
     */
    public String getInstallPath() { return installPath; }

    /**
     * get conversion result file name
     */
    public String getResultName() { return lastName; }

    /**
     * shutdown ffmpeg process
     */

    public void shutdownFFmpeg() {
        // Does nothing when no ffmpeg run is in progress.
        if(proc != null) {
            Log.d(TAG, "shutdown ffmpeg process");
            proc.destroy();
        }
    }

    /**
     * delete temp files
     */
    public void cleanTempFiles() {
        FilepathManager fm = FilepathManager.getInstance();
        fm.deleteCacheDir();
        // lastResult is the gallery output of the last final step, so calling this after a
        // successful run also deletes that result.
        if(lastResult != null) {
            File tmpResult = new File(lastResult);
            if(tmpResult.exists()) {
                Log.d(TAG, "Delete result temp file");
                tmpResult.delete();
            }
        }
    }

    /**
     * Method that executes ffmpeg commands
     * @param cmdArray converted args to String[]
     * @throws InterruptedException
     */
    public int runFFmpeg(String[] cmdArray) throws IOException, InterruptedException {
        // proc is kept in a field so shutdownFFmpeg can destroy it from another thread. waitFor
        // then returns and the exit value is handed back as usual. ffmpeg's messages go to
        // /dev/null, so it never stalls on a full pipe that nobody reads.
        proc = new ProcessBuilder(cmdArray).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
        final int exitValue;
        try {
            exitValue = proc.waitFor();
        } catch (InterruptedException e) {
            // An interrupted wait stops ffmpeg too, so no run is left behind.
            proc.destroy();
            proc = null;
            throw e;
        }
        Log.d(TAG, "Process exitValue: " + exitValue);
        proc = null;
        return exitValue;
    }

    /**
     * Load one video and scale it
     * ffmpeg -y -i INPUTPATH -ss STARTSECOND -t DURATION -vf "scale=WIDTH:HEIGHT[,pad=...]" -vcodec libx264 ... OUTPATH
     */
    public int runLoadVideo(String srcPath, String dstPath, long startOffset, long duration,
                            int vidWidth, int vidHeight, int prevWidth, int prevHeight) throws IOException, InterruptedException {
        int resultWidth = prevWidth;
        int resultHeight = prevHeight;
        // Scaling option
        String scaleCmd;
        // The ratios are compared for exact float equality, e.g. 1280x720 and 640x360 both give
        // 1.7777778. Ratios that differ only slightly take the pad branch with near-zero padding.
        float vidRatio = (float)vidWidth/(float)vidHeight;
        float previewRatio = (float)resultWidth/(float)resultHeight;

        // Pad video
        if(Float.compare(vidRatio, previewRatio) == 0) {
            // Same aspect ratio, simple scaling
            scaleCmd = "scale=" + resultWidth + ":" + resultHeight;
        } else {
            float wrate = (float)resultWidth/(float)vidWidth;
            float hrate = (float)resultHeight/(float)vidHeight;
            float finalrate = Math.min(wrate, hrate);
            int shrinkedWidth = (int) ((float)vidWidth*finalrate);
            int shrinkedHeight = (int) ((float)vidHeight*finalrate);
            // Pads are computed from the unrounded scaled size, so they can differ by a pixel from
            // (Result - shrinked)/2. Example: 1920x1080 into 640x640 gives finalrate 0.3333, scale
            // 640:360 and pad 640:640:0:140.
            int padX = (int) (((float)resultWidth - ((float)vidWidth*finalrate))/2.0f);
            int padY = (int) (((float)resultHeight - ((float)vidHeight*finalrate))/2.0f);
            // shrink to fit, then pad to the target size centered
            scaleCmd = "scale="+shrinkedWidth+":"+shrinkedHeight+",pad="+resultWidth+":"+resultHeight+":"+padX+":"+padY;
        }
        // ffmpeg cmd array
        ArrayList<String> cmd = new ArrayList<String>();
        cmd.add(this.installPath);  // Call ffmpeg
        cmd.add("-y");
        cmd.add("-i");
        cmd.add(srcPath);
        cmd.add("-ss");
        // Milliseconds to seconds with one decimal, e.g. 12345 -> "12.3". -ss after -i seeks on
        // the output side, so ffmpeg decodes from the start and discards frames up to that point.
        cmd.add(String.format(Locale.US, "%.1f", startOffset/1000.0f));
        cmd.add("-t");
        cmd.add(String.format(Locale.US, "%.1f", duration/1000.0f));
        cmd.add("-vf");
        cmd.add(scaleCmd);
        cmd.add("-vcodec");
        cmd.add("libx264");
        cmd.add("-r");
        // 30000/1001 (about 29.97 fps) is also used by the credit and the concat step, so all
        // segments share one rate.
        cmd.add("30000/1001");
        cmd.add("-pix_fmt");
        cmd.add("yuv420p");
        cmd.add("-acodec");
        cmd.add("aac");
        cmd.add("-strict");
        cmd.add("-2");
        cmd.add("-threads");
        cmd.add(String.valueOf(cores));
        cmd.add(dstPath);		// output path

        // execution
        String runCmd = "";
        // runCmd is only used for the log. The process gets cmdArray through
        // a ProcessBuilder, which uses no shell, so each argument is passed as is and needs
        // no shell quoting.
        for(String s : cmd) {
            runCmd = runCmd+s+" ";
        }
        Log.d(TAG, "FFMPEG ARGS : "+runCmd);
        String cmdArray[] = new String[cmd.size()];
        cmdArray = cmd.toArray(cmdArray);		// convert to cmdargs
        int exitVal = runFFmpeg(cmdArray);
        return (exitVal==0) ? NATIVE_RETURN_OK : exitVal;
    }

    /**
     * mix all videos and BGM
     * ffmpeg -y -i concated.mp4 -i fadebgm.mp4 [-filter_complex AMERGE] -map ... -vcodec copy -acodec aac ... OUTPATH
     */
    public int runMergeAudio(boolean isVideoSound, int soundBgm, int soundVideo) throws IOException, InterruptedException {
        // Both inputs must already exist: concated.mp4 from runConcatVideo with isBGM true, and
        // fadebgm.mp4 from runAudioFade.
        String mergedVideo = FilepathManager.getInstance().getCacheFilePath()+"/concated.mp4";
        String inputBGM = FilepathManager.getInstance().getCacheFilePath()+"/fadebgm.mp4";
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.KOREA).format(new Date());
        String outputVideo = FilepathManager.getInstance().getGalleryFilePath()+File.separator+timeStamp+".mp4";
        // lastResult is set before ffmpeg runs, so cleanTempFiles can also remove a partial
        // output. Names have one-second resolution, and -y overwrites a file from the same second.
        lastResult = outputVideo;
        lastName = timeStamp+".mp4";

        ArrayList<String> cmd = new ArrayList<String>();
        cmd.add(this.installPath);  // Call ffmpeg
        cmd.add("-y");
        cmd.add("-i");
        cmd.add(mergedVideo);			// merged inputs
        cmd.add("-i");
        cmd.add(inputBGM);	// faded BGM

        if(isVideoSound) {
            // if sound is on, mix it
            cmd.add("-filter_complex");
            String amergeStr = "[0:a]volume=";
            // Percent to gain, e.g. 100 -> "1.00" and 50 -> "0.50".
            float sv = (float)soundVideo/100.0f;
            amergeStr += String.format(Locale.US, "%.2f", sv);
            amergeStr += "[a1],[1:a]volume=";
            float sb = (float)soundBgm/100.0f;
            amergeStr += String.format(Locale.US, "%.2f", sb);
            // amerge of two stereo inputs yields four channels c0..c3. pan folds c0+c2 into left
            // and c1+c3 into right, so this mapping assumes both inputs are stereo. pan's
            // arguments are separated by '|'; ffmpeg no longer reads ':' there.
            amergeStr += "[a2],[a1][a2]amerge,pan=stereo|c0<c0+c2|c1<c1+c3[out]";
            cmd.add(amergeStr);

            // MAP Filter + TRACK2 sound
            cmd.add("-map");
            cmd.add("0:v");
            cmd.add("-map");
            cmd.add("[out]");
        } else {
            // if no sound is on, AUDIO = TRACK2 sound
            cmd.add("-map");
            // Without video sound, only the BGM audio is kept.
            cmd.add("0:v:0");
            cmd.add("-map");
            cmd.add("1:a:0");
        }

        // AAC setting
        cmd.add("-vcodec");
        // Video is copied, not re-encoded; only audio is encoded.
        cmd.add("copy");
        cmd.add("-acodec");
        cmd.add("aac");
        cmd.add("-strict");
        cmd.add("-2");
        cmd.add("-ar");     // audio resample
        cmd.add("44100");
        cmd.add("-ab");     // audio bitrate
        cmd.add("128k");
        cmd.add("-ac");     // audio channels
        cmd.add("2");

        cmd.add(outputVideo);

        // execution
        String runCmd = "";
        for(String s : cmd) {
            runCmd = runCmd+s+" ";
        }
        Log.d(TAG, "FFMPEG ARGS : "+runCmd);
        String cmdArray[] = new String[cmd.size()];
        cmdArray = cmd.toArray(cmdArray);		// convert to cmdargs
        int exitVal = runFFmpeg(cmdArray);
        return (exitVal==0) ? NATIVE_RETURN_FINAL_OK : exitVal;
    }

    /**
     * Request fade effect about BGM
     * ffmpeg -y -i BGMNAME -af afade=t=in:ss=0:d=1.5,afade=t=out:st=START:d=1.5 ... OUTPATH
     */
    public int runAudioFade() throws IOException, InterruptedException {
        String inputPath = FilepathManager.getInstance().getMediaFilePath()+File.separator+FilepathManager.getInstance().getBGMFileName();
        String outputPath = FilepathManager.getInstance().getCacheFilePath()+"/fadebgm.mp4";
        // af argument
        ArrayList<String> cmd = new ArrayList<String>();
        cmd.add(this.installPath);  // Call ffmpeg
        cmd.add("-y");
        cmd.add("-i");
        cmd.add(inputPath);
        cmd.add("-af");
        int totalTime = FilepathManager.getInstance().getTotalTime();
        int numberOfVideo = FilepathManager.getInstance().getNumberOfVideos();
        // The fade-out start is truncated toward zero before totalTime is added, and afade reads
        // the sum as seconds. With 5 videos 0.3*5-1.5 = 0.0, so it starts at totalTime+2; with 3
        // videos -0.6 truncates to 0; with 10 videos 1.5 truncates to 1.
        double fadeOut = (0.3 * (double)numberOfVideo) - 1.5;
        int fadeOutStart = (int) fadeOut + totalTime + 2;
        cmd.add("afade=t=in:ss=0:d=1.5,afade=t=out:st="+String.valueOf(fadeOutStart)+":d=1.5");

        // AAC setting
        cmd.add("-acodec");
        cmd.add("aac");
        cmd.add("-strict");
        cmd.add("-2");
        cmd.add("-ar");     // audio resample
        cmd.add("44100");
        cmd.add("-ab");     // audio bitrate
        cmd.add("128k");
        cmd.add("-ac");     // audio channels
        cmd.add("2");

        cmd.add(outputPath);

        // execution
        String runCmd = "";
        for(String s : cmd) {
            runCmd = runCmd+s+" ";
        }
        Log.d(TAG, "FFMPEG ARGS : "+runCmd);
        String cmdArray[] = new String[cmd.size()];
        cmdArray = cmd.toArray(cmdArray);		// convert to cmdargs
        int exitVal = runFFmpeg(cmdArray);
        return (exitVal==0) ? NATIVE_RETURN_AUDIO_OK : exitVal;
    }

    /**
     * Concat all video files and the credit video with the concat filter
     * ffmpeg -y -i VIDEO... -i credit.mp4 [-i title.png] -filter_complex CONCATFILTER ... OUTPATH
     */
    public int runConcatVideo(int fid, boolean isBGM, boolean isVideoSound, boolean isStartTitle) throws IOException, InterruptedException {
        // Install curve file if fid not zero
        String curvePath = null;
        if(fid != FilterList.FILTER_ORIGINAL) {
            curvePath = installCurves(fid);
            if(curvePath == null) return NATIVE_RETURN_CONCAT_ERROR;
        }

        FilepathManager fm = FilepathManager.getInstance();
        ArrayList<String> vidList = fm.getVideoFileList();
        String outputPath;
        // With isBGM the result goes to cache/concated.mp4 for runMergeAudio; otherwise it goes
        // straight to the gallery and becomes lastResult.
        if(!isBGM) {
            // Set file path ; gallery dir/timestamp.mp4
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.KOREA).format(new Date());
            outputPath = FilepathManager.getInstance().getGalleryFilePath()+File.separator+timeStamp+".mp4";
            lastResult = outputPath;
            lastName = timeStamp+".mp4";
        } else {
            // set output file ; cache dir/concated.mp4
            outputPath = fm.getCacheFilePath()+"/concated.mp4";
        }
        String creditVideoPath = fm.getCacheFilePath()+"/credit.mp4";
        String titlePath = fm.getCacheFilePath()+"/title.png";
        // If title.png is missing, the title is silently dropped and the output maps [nofv]
        // instead of [fv].
        if(isStartTitle) {
            if(!new File(titlePath).exists()) isStartTitle = false;
        }

        ArrayList<String> cmd = new ArrayList<String>();
        cmd.add(this.installPath);  // Call ffmpeg
        cmd.add("-y");

        // add input files
        int vidSize = vidList.size();
        for(int i=0; i<vidSize; i++) {
            cmd.add("-i");
            cmd.add(vidList.get(i));
        }
        // Input indices are fixed by this order: videos are 0..vidSize-1, the credit is vidSize
        // and the title is vidSize+1. The filter labels below use these numbers, so the -i order
        // must not change.
        cmd.add("-i");
        cmd.add(creditVideoPath);

        // -framerate and -loop come before this -i so they apply only to the title image input.
        // -loop 1 turns the single PNG into a repeating video stream.
        if(isStartTitle) {
            // Add title watermark
            cmd.add("-framerate");
            cmd.add("30000/1001");
            cmd.add("-loop");
            cmd.add("1");
            cmd.add("-i");
            cmd.add(titlePath);
        }

        cmd.add("-vcodec");
        cmd.add("mpeg4");
        cmd.add("-acodec");
        cmd.add("aac");
        cmd.add("-pix_fmt");
        cmd.add("yuv420p");

        // concat filter
        cmd.add("-filter_complex");
        String sarFix = "";
        // first, fix sample aspect ratio
        for(int i=0; i<vidSize; i++)
            sarFix += "["+i+":v]setsar=1/1[sarfix"+i+"],";

        // use curve?
        String check = "";
        String concatPrefix = "sarfix";
        if(fid != FilterList.FILTER_ORIGINAL) {
            concatPrefix = "iv";
            // The curve path sits inside single quotes in the filtergraph, so it must not contain
            // a quote character.
            for(int i=0; i<vidSize; i++)
                check += "[sarfix"+i+"]curves=psfile='"+curvePath+"'[iv"+i+"],";
        }

        String concatFilter = "";
        // With sound, every segment including the credit must supply an audio pad. The credit gets
        // one from the silent track that runMakeCredit muxes in.
        if(isVideoSound) {
            // with AUDIO TRACK 1
            for(int i=0; i<vidSize; i++) {
                concatFilter += "["+concatPrefix+i+"]";
                concatFilter += "["+i+":a]";
            }
            // with credit concat
            concatFilter += "["+vidSize+":v]";
            concatFilter += "["+vidSize+":a]";
            concatFilter += "concat=n=";
            concatFilter += String.valueOf(vidSize+1);
            concatFilter += ":v=1:a=1[v][a]";
        } else {
            // without AUDIO
            for(int i=0; i<vidSize; i++) {
                concatFilter += "["+concatPrefix+i+"]";
            }
            // with credit concat
            concatFilter += "["+vidSize+":v]";
            concatFilter += "concat=n=";
            concatFilter += String.valueOf(vidSize+1);
            concatFilter += ":v=1[v]";
        }

        // add fade in filter for first video after concat
        String noFilterFade = ","+"[v]fade=t=in:st=0:d=1.5:alpha=1[nofv]";
        String watermarkFade = "";
        String watermarkOverlay = "";
        // format=yuva420p gives the title an alpha plane, so fade with alpha=1 makes it
        // transparent between 3 and 3.5 seconds. It is then overlaid centred on the faded stream.
        if(isStartTitle) {
            // [vid+1]:v with fade out
            watermarkFade = ",["+(vidSize+1)+":v]format=yuva420p,fade=t=out:st=3:d=0.5:alpha=1[watermark]";
            // [nofv],[watermark]overlay (center)
            watermarkOverlay = ",[nofv][watermark]overlay=main_w/2-overlay_w/2:main_h/2-overlay_h/2:repeatlast=0[fv]";
        }
        // Each chain ends with a comma, so the parts join into one filtergraph. Example for two
        // videos, no curves and sound:
        // "[0:v]setsar=1/1[sarfix0],[1:v]setsar=1/1[sarfix1],[sarfix0][0:a][sarfix1][1:a][2:v][2:a]concat=n=3:v=1:a=1[v][a],[v]fade=...[nofv]".
        concatFilter = sarFix+check+concatFilter+noFilterFade+watermarkFade+watermarkOverlay;
        cmd.add(concatFilter);

        cmd.add("-map");
        if(isStartTitle) cmd.add("[fv]");
        else cmd.add("[nofv]");
        if(isVideoSound) {
            cmd.add("-map");
            cmd.add("[a]");
            cmd.add("-strict");
            cmd.add("-2");
        }
        cmd.add("-q:v");
        cmd.add("0");
        cmd.add("-r:v");
        cmd.add("30000/1001");
        cmd.add("-threads");
        cmd.add(String.valueOf(cores));
        if(!isVideoSound) cmd.add("-an"); // without audio

        cmd.add(outputPath);

        // execution
        String runCmd = "";
        for(String s : cmd) {
            runCmd = runCmd+s+" ";
        }
        Log.d(TAG, "FFMPEG ARGS : "+runCmd);
        String cmdArray[] = new String[cmd.size()];
        cmdArray = cmd.toArray(cmdArray);		// convert to cmdargs
        // 0 maps to CONCAT_OK when BGM is still to be merged, or to FINAL_CONCAT_OK when the
        // gallery file is already final. Any other exit code is returned unchanged.
        int exitVal = runFFmpeg(cmdArray);
        // return value can be a BGM-pending(OK) or final(FINAL_OK) concat
        return (exitVal==0) ? ((isBGM) ? NATIVE_RETURN_CONCAT_OK : NATIVE_RETURN_FINAL_CONCAT_OK) : exitVal;
    }

    /**
     * Making credit video
     */
    public int runMakeCredit() throws IOException, InterruptedException {
        String nullSoundPath = installNullSound();
        String creditImagePath = FilepathManager.getInstance().getCacheFilePath()+"/credit.png";
        String creditVideoPath = FilepathManager.getInstance().getCacheFilePath()+"/credit.mp4";

        // 3 seconds video
        ArrayList<String> cmd = new ArrayList<String>();
        cmd.add(this.installPath);  // ffmpeg command
        cmd.add("-y");
        cmd.add("-loop");
        cmd.add("1");
        cmd.add("-i");
        cmd.add(creditImagePath);
        cmd.add("-i");
        // The silent track gives the credit an audio stream, so it can be concatenated with audio.
        cmd.add(nullSoundPath);
        cmd.add("-vcodec");
        cmd.add("libx264");
        cmd.add("-t");
        cmd.add("3");
        cmd.add("-r");
        cmd.add("30000/1001");
        cmd.add("-pix_fmt");
        cmd.add("yuv420p");
        cmd.add("-acodec");		// also need to encode audio to get final output
        cmd.add("aac");
        cmd.add("-strict");
        cmd.add("-2");
        cmd.add("-filter_complex");
        // setsar=1/1 matches the sar fix applied to the other concat segments.
        cmd.add("fade=t=in:st=0:d=1.7,setsar=sar=1/1");
        cmd.add("-threads");
        cmd.add(String.valueOf(cores));
        cmd.add(creditVideoPath);

        // execution
        String runCmd = "";
        for(String s : cmd) {
            runCmd = runCmd+s+" ";
        }
        Log.d(TAG, "FFMPEG ARGS : "+runCmd);
        String cmdArray[] = new String[cmd.size()];
        cmdArray = cmd.toArray(cmdArray);
        int exitVal = runFFmpeg(cmdArray);
        return (exitVal==0) ? NATIVE_RETURN_CREDIT_OK : exitVal;
    }

    /**
     * Apply filter to every thumbnail
     * ffmpeg -y -i THUMBNAIL -q 0 -vf "curves=psfile='CURVEPATH'" OUTPATH
     */
    public int runApplyFilter(int fid) throws IOException, InterruptedException {
        String curvePath = installCurves(fid);
        String filterName = FilterList.getString(fid, false);
        Log.d(TAG, "curve install OK");
        String mPath = FilepathManager.getInstance().getCacheFilePath();
        ArrayList<String> thmList = FilepathManager.getInstance().getThumbnailList();
        for(String s : thmList) {
            Log.d(TAG, s);
        }
        int listSize = thmList.size();
        for(int i=0; i<listSize; i++) {
            ArrayList<String> cmd = new ArrayList<String>();
            cmd.add(this.installPath);  // ffmpeg command
            cmd.add("-y");

            cmd.add("-i");
            cmd.add(thmList.get(i));

            cmd.add("-q");
            cmd.add("0");
            cmd.add("-vf");
            cmd.add("curves=psfile='"+curvePath+"'");

            // Output names use the index of each thumbnail in the list, so callers can match
            // results back by position.
            String outPath = mPath+"/thm_"+filterName+"_"+i+".jpg";
            cmd.add(outPath);

            // execution
            String runCmd = "";
            for(String s : cmd) {
                runCmd = runCmd+s+" ";
            }
            Log.d(TAG, "FFMPEG ARGS : "+runCmd);
            String cmdArray[] = new String[cmd.size()];
            cmdArray = cmd.toArray(cmdArray);
            int exitVal = runFFmpeg(cmdArray);
            // Stops at the first failure; thumbnails already written stay on disk.
            if(exitVal != 0) return exitVal;
        }
        return NATIVE_RETURN_FILTER_OK;
    }

    /**
     * private methods of install curve file
     */
    private String installCurves(int fid) {
        String curveName = FilterList.getString(fid, true);
        Log.d(TAG, "filter string : "+curveName);
        AssetManager am = context.getResources().getAssets();
        InputStream is = null;
        String curveInstallPath = null;

        try {
            is = am.open("filters/"+curveName);
            File file = new File(context.getCacheDir(), curveName);
            curveInstallPath = file.toString();
            Log.d(TAG, "curve install path: "+curveInstallPath);

            // An existing cached curve file is reused as is and is not refreshed from assets.
            if(!file.exists()) {
                try {
                    file.createNewFile();
                } catch(IOException e) {
                    Log.e(TAG, "Failed to create new curve file!", e);
                }

                OutputStream fos = getFileOutputStream(file);
                if(is != null && fos != null) {	// copy to fos
                    pipeStreams(is, fos);
                    try {
                        is.close();
                        fos.close();
                    } catch(IOException e) {
                        Log.e(TAG, "Failed to close streams!", e);
                    }
                    // 777 is appended as text, which chmod reads as octal.
                    doChmod(file, 777);
                }
                file.setReadable(true);
            } else {
                is.close();
            }
        } catch (IOException e) {
            // file not found
            Log.d(TAG, curveName+" not found!");
            e.printStackTrace();
            curveInstallPath = null;
        }
        return curveInstallPath;
    }

    private String installNullSound() {
        AssetManager am = context.getResources().getAssets();
        String nullSoundName = "nosound.mp3";
        InputStream is = null;
        String nullSoundInstallPath = null;
        try {
            is = am.open(nullSoundName);
            File file = new File(context.getCacheDir(), nullSoundName);
            nullSoundInstallPath = file.toString();
            Log.d(TAG, "null sound install path: "+nullSoundInstallPath);

            if(!file.exists()) {
                try {
                    file.createNewFile();
                } catch(IOException e) {
                    Log.e(TAG, "Failed to create new nullsound file!", e);
                }

                OutputStream fos = getFileOutputStream(file);
                if(is != null && fos != null) {	// copy to fos
                    pipeStreams(is, fos);
                    try {
                        is.close();
                        fos.close();
                    } catch(IOException e) {
                        Log.e(TAG, "Failed to close streams!", e);
                    }
                    doChmod(file, 777);
                }
                file.setReadable(true);
            } else {
                is.close();
            }
        } catch (IOException e) {
            // file not found
            Log.d(TAG, "nosound not found!");
            e.printStackTrace();
            nullSoundInstallPath = null;
        }
        return nullSoundInstallPath;
    }

    /**
     * private methods of install ffmpeg binary
     */
    private boolean installFfmpeg(int resId) {
        File file = new File(context.getCacheDir(), "ffmpeg");
        installPath = file.toString();
        Log.d(TAG, "ffmpeg install path: "+installPath);

        if(!file.exists()) {
            try {
                file.createNewFile();
            } catch(IOException e) {
                Log.e(TAG, "Failed to create new file!", e);
            }

            installBinaryFromRaw(resId, file);
        } else {
            // An existing binary is always replaced, so each new instance rewrites it from the raw
            // resource.
            file.delete();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            installBinaryFromRaw(resId, file);
            Log.d(TAG,"It was already installed");
        }
        file.setExecutable(true);
        return file.canExecute();
    }

    private void installBinaryFromRaw(int resId, File file) {
        InputStream is = context.getResources().openRawResource(resId);

        // lets stream our new binary to the file
        OutputStream fos = getFileOutputStream(file);

        if(is != null && fos != null) {
            // real work, copy the binary
            pipeStreams(is, fos);
            // close out
            try {
                is.close();
                fos.close();
            } catch(IOException e) {
                Log.e(TAG, "Failed to close streams!", e);
            }
            // exec cmd to file
            doChmod(file, 777);
        }
    }

    private OutputStream getFileOutputStream(File file) {
        // if the file cannot be opened, return null
        OutputStream fos = null;
        try {
            // Returns null when the file cannot be opened; callers then skip the copy.
            fos = new FileOutputStream(file);
        } catch(FileNotFoundException e) {
            Log.e(TAG, "File not found attempting to stream file.", e);
        }
        return fos;
    }

    private void pipeStreams(InputStream is, OutputStream os) {
        final byte ioBuffer[] = new byte[IO_BUFFER_SIZE];
        int len;
        try {
            // read returns -1 at end of stream. Errors are only logged, so a truncated file can
            // remain.
            while((len = is.read(ioBuffer)) > 0) {
                os.write(ioBuffer, 0, len);
            }
        } catch(IOException e) {
            Log.e(TAG, "Error writing stream.", e);
        }
    }

    private void doChmod(File file, int chmodValue) {
        StringBuilder cmdBuild = new StringBuilder();
        cmdBuild.append("chmod");
        cmdBuild.append(' ');
        cmdBuild.append(chmodValue);
        cmdBuild.append(' ');
        cmdBuild.append(file.getAbsolutePath());

        try {
            // chmod is waited for, then destroyed so that its streams are closed.
            Process chmod = Runtime.getRuntime().exec(cmdBuild.toString());
            chmod.waitFor();
            chmod.destroy();
        } catch(IOException e) {
            Log.e(TAG,"Error performing chmod", e);
        } catch(InterruptedException e) {
            Log.e(TAG,"Error performing chmod", e);
        }
    }
}
