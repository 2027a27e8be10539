package com.prideto.moments;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone for the tests: mounted storage, a back and a front camera, the media decoder's
 * answers read from real files with ffprobe, and videos made by ffmpeg.
 */
final class TestDevice {
    private TestDevice() {}

    /** Mounts storage, adds the cameras and drops the singletons a previous test's app left. */
    static Application setUp() throws Exception {
        for (Class<?> c : new Class<?>[] {ApplicationContext.class, FilepathManager.class, FFmpegCall.class}) {
            Field f = c.getDeclaredField("singletonInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        Application app = RuntimeEnvironment.getApplication();
        ApplicationContext.getInstance().init(app);
        return app;
    }

    /** The activity that the given one started last, created, started and resumed. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, letting worker threads finish. */
    static void waitFor(java.util.function.BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Presses the capture screen's record button and lifts the finger over one of the overlay's buttons. */
    static void releaseOver(Activity capture, int overlayButtonId) {
        View record = capture.findViewById(R.id.buttonRecord);
        long t = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
        View target = capture.findViewById(overlayButtonId);
        int[] at = new int[2];
        target.getLocationOnScreen(at);
        record.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP,
                at[0] + target.getWidth() / 2f, at[1] + target.getHeight() / 2f, 0));
    }

    /** The text the capture screen's time bar draws, such as "12/45 Seconds". */
    static String total(Activity capture) throws Exception {
        Field text = TextProgressBar.class.getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(capture.findViewById(R.id.timeProgressBar));
    }

    /** The text of the latest CustomToast. */
    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** A clip with a test picture and a stereo tone, made by ffmpeg. */
    static File makeVideo(File file, int width, int height, int seconds) throws Exception {
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height + ":rate=30",
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100", "-t", String.valueOf(seconds),
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-ac", "2", file.getPath());
        registerMedia(file.getPath());
        return file;
    }

    /** Gives the media decoder stand-in the file's real duration, size and first frame. */
    static void registerMedia(String path) throws Exception {
        String[] info = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height:format=duration", "-of", "default=nw=1:nk=1", path).split("\n");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, info[0].trim());
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, info[1].trim());
        long ms = Math.round(Double.parseDouble(info[2].trim()) * 1000);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        File frame = File.createTempFile("frame", ".png");
        run("ffmpeg", "-v", "error", "-y", "-i", path, "-frames:v", "1", frame.getPath());
        android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeFile(frame.getPath());
        // ThumbnailUtils takes the middle frame; the encoding screen takes the one at 2 s.
        for (long t : new long[] {ms * 1000 / 2, 2000000}) ShadowMediaMetadataRetriever.addFrame(path, t, bmp);
        frame.delete();
    }

    /** Clips made by ffmpeg in the Moments folder with their thumbnails, saved as a project. */
    static List<File> project(int width, int height, Integer... seconds) throws Exception {
        List<File> clips = new ArrayList<>();
        for (int i = 0; i < seconds.length; i++) {
            File clip = new File(FilepathManager.getInstance().getMediaFilePath(), "VID_20261201_10150" + i + ".mp4");
            makeVideo(clip, width, height, seconds[i]);
            run("ffmpeg", "-v", "error", "-y", "-i", clip.getPath(), "-frames:v", "1", clip.getPath().replace("mp4", "jpeg"));
            clips.add(clip);
        }
        writeProject(clips, Arrays.asList(seconds));
        return clips;
    }

    /** Writes videoInfoFile.txt as CaptureActivity does, the clips in the first slots. */
    static void writeProject(List<File> clips, List<Integer> seconds) throws IOException {
        File dir = new File(FilepathManager.getInstance().getMediaFilePath());
        try (FileWriter fw = new FileWriter(new File(dir, "videoInfoFile.txt"))) {
            for (int i = 0; i < 30; i++) {
                fw.write(i < clips.size() ? i + ";" + seconds.get(i) + ";" + clips.get(i).getPath() + "\n" : i + ";0;no\n");
            }
        }
    }

    static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = r.readLine()) != null) out.append(line).append('\n');
        }
        if (p.waitFor() != 0) throw new IOException(Arrays.toString(cmd) + ": " + out);
        return out.toString();
    }
}
