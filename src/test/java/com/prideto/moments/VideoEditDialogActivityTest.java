/*
 * Robolectric tests that follow a clip from CaptureActivity's gallery button through
 * VideoEditDialogActivity and back. capture() writes a one-clip project and opens it, openLoader()
 * presses the gallery button and takes the intent it started, and pick() builds the dialog from
 * that intent and answers its system picker. Conversion runs the host's ffmpeg, and the output is
 * checked with ffprobe. A clip may run only up to what is left of 45 seconds after the seconds
 * already recorded.
 */
package com.prideto.moments;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoEditDialogActivityTest {
    /**
     * Source videos picked "from the phone" live here, outside the media folder, so only the
     * converted clip lands in moments; JUnit gives each test a fresh folder.
     */
    @Rule
    public TemporaryFolder phone = new TemporaryFolder();
    private Application app;
    /**
     * The media folder where the project's clips and every converted clip are written.
     */
    private File moments;

    @Before
    public void setUp() throws Exception {
        app = TestDevice.setUp();
        moments = new File(FilepathManager.getInstance().getMediaFilePath());
    }

    /** A 640 x 480 project with the given seconds recorded in slot 0, slot 1 selected. */
    private CaptureActivity capture(int recorded) throws Exception {
        // This fixed name is excluded when the conversion test polls for its output, so only a
        // newly made clip can match.
        File clip = new File(moments, "VID_20261201_101500.mp4");
        Files.write(clip.toPath(), new byte[] {1});
        TestDevice.writeProject(Arrays.asList(clip), Arrays.asList(recorded));
        Intent edit = new Intent(app, CaptureActivity.class)
                .putExtra("isNew", false).putExtra("vWidth", 640).putExtra("vHeight", 480);
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, edit).setup();
        controller.windowFocusChanged(true);
        CaptureActivity capture = controller.get();
        ((ViewGroup) ((ViewGroup) capture.findViewById(R.id.scrollGallery)).getChildAt(1)).getChildAt(0).performClick();
        return capture;
    }

    /** The gallery button of the record overlay: the loader, started for a result. */
    private Intent openLoader(CaptureActivity capture) throws Exception {
        TestDevice.releaseOver(capture, R.id.recBtn_gallery);
        // Popping the started intent checks that the loader was opened for a result; the intent is
        // kept to send the result back to capture.
        return shadowOf(capture).getNextStartedActivityForResult().intent;
    }

    /**
     * A null file acts out a cancelled picker, with RESULT_CANCELED and no data; otherwise the
     * picker returns the file's URI. Each call first checks that the dialog asked for a video
     * pick.
     */
    private VideoEditDialogActivity pick(Intent loader, File picked) {
        VideoEditDialogActivity vedit = Robolectric.buildActivity(VideoEditDialogActivity.class, loader).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(vedit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals("video/*", picker.intent.getType());
        shadowOf(vedit).receiveResult(picker.intent, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                picked == null ? null : new Intent().setData(Uri.fromFile(picked)));
        return vedit;
    }

    @Test
    public void aPickedVideoIsConvertedFromTheChosenStartIntoTheSlot() throws Exception {
        CaptureActivity capture = capture(10);
        Intent loader = openLoader(capture);
        assertEquals(VideoEditDialogActivity.class.getName(), loader.getComponent().getClassName());
        // The loader is told the 10 seconds already recorded, so it can bound the clip's length.
        assertEquals(10, loader.getIntExtra("totalRecTime", 0));
        // An 8 second 1280 x 720 source, so the 640 x 480 output proves it was scaled to the
        // project size.
        File source = TestDevice.makeVideo(phone.newFile("trip.mp4"), 1280, 720, 8);

        VideoEditDialogActivity vedit = pick(loader, source);
        ViewGroup videoLayout = vedit.findViewById(R.id.vedit_videoview_layout);
        assertEquals(source.getPath(), shadowOf((android.widget.VideoView) videoLayout.getChildAt(0)).getVideoPath());
        ((SeekBar) vedit.findViewById(R.id.vedit_rangebar)).setProgress(2);
        assertTrue(((TextView) vedit.findViewById(R.id.vedit_title)).getText().toString().endsWith("(2s - 8s)"));
        Locale.setDefault(Locale.GERMANY); // a phone that writes 2,0 for 2.0; Robolectric resets it
        vedit.findViewById(R.id.vedit_ok).performClick();

        // ffmpeg converts on a worker thread, whose answer waits in the main looper until the test
        // lets it run; the decoder stand-in learns the new clip first.
        long end = System.currentTimeMillis() + 60000;
        File[] made;
        do {
            Thread.sleep(100);
            // The new file shows up before ffmpeg finishes writing, so the loop also waits until
            // no child process of the test is alive, giving up after 60 seconds.
            made = moments.listFiles((dir, name) -> name.matches("VID_\\d{8}_\\d{6}\\.mp4") && !name.equals("VID_20261201_101500.mp4"));
        } while ((made.length == 0 || ProcessHandle.current().children().anyMatch(ProcessHandle::isAlive))
                && System.currentTimeMillis() < end);
        assertEquals(1, made.length);
        TestDevice.registerMedia(made[0].getPath());
        TestDevice.waitFor(vedit::isFinishing, 10000);

        ShadowActivity result = shadowOf(vedit);
        assertTrue(vedit.isFinishing());
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertEquals(made[0].getPath(), result.getResultIntent().getStringExtra("resultUri"));
        // 8s end minus 2s start.
        assertEquals(6, result.getResultIntent().getIntExtra("recedTime", 0));
        String[] probe = TestDevice.run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height:format=duration", "-of", "default=nw=1:nk=1", made[0].getPath()).split("\n");
        assertEquals("640", probe[0]);
        assertEquals("480", probe[1]);
        // A tolerance of 0.2 seconds, because the encoded cut need not land exactly on the second.
        assertEquals(6.0, Double.parseDouble(probe[2]), 0.2);
        // A thumbnail sharing the clip's name, with a jpeg extension, must exist and be non-empty.
        assertTrue(new File(made[0].getPath().replace("mp4", "jpeg")).length() > 0);

        shadowOf(capture).receiveResult(loader, Activity.RESULT_OK, result.getResultIntent());
        Button slot = (Button) ((ViewGroup) ((ViewGroup) capture.findViewById(R.id.scrollGallery)).getChildAt(1)).getChildAt(0);
        assertTrue(slot.getText().toString().startsWith("6s\n"));
        // The 10 recorded seconds plus the new 6.
        assertEquals("16/45 Seconds", TestDevice.total(capture));
    }

    @Test
    public void theClipIsCutToTheTimeLeft() throws Exception {
        File source = TestDevice.makeVideo(phone.newFile("long.mp4"), 640, 480, 8);
        Intent loader = new Intent(app, VideoEditDialogActivity.class)
                .putExtra("vWidth", 640).putExtra("vHeight", 480).putExtra("totalRecTime", 40);
        VideoEditDialogActivity vedit = pick(loader, source);
        // 40 recorded leaves 5 of 45, so the 8 second clip's range ends at 5s.
        assertTrue(((TextView) vedit.findViewById(R.id.vedit_title)).getText().toString().endsWith("(0s - 5s)"));
    }

    @Test
    public void cancellingThePickerOrTheDialogGivesNoClip() throws Exception {
        CaptureActivity capture = capture(10);
        Intent loader = openLoader(capture);
        VideoEditDialogActivity cancelled = pick(loader, null);
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

        // The same loader intent is reused; each build reads only its extras.
        VideoEditDialogActivity vedit = pick(loader, TestDevice.makeVideo(phone.newFile("a.mp4"), 320, 240, 2));
        vedit.findViewById(R.id.vedit_cancel).performClick();
        assertTrue(vedit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(vedit).getResultCode());
        // Capture gets the cancellation too, and the slot's label must stay empty.
        shadowOf(capture).receiveResult(loader, Activity.RESULT_CANCELED, null);
        assertEquals("", ((Button) ((ViewGroup) ((ViewGroup) capture.findViewById(R.id.scrollGallery)).getChildAt(1)).getChildAt(0)).getText().toString());
    }

    @Test
    public void aFileThatIsNotAVideoFailsToLoad() throws Exception {
        File notes = phone.newFile("notes.txt");
        Files.write(notes.toPath(), "not a video".getBytes());
        Intent loader = new Intent(app, VideoEditDialogActivity.class)
                .putExtra("vWidth", 640).putExtra("vHeight", 480).putExtra("totalRecTime", 0);
        // No metadata is registered for this path yet, so the retriever finds no video: the dialog
        // toasts the load failure and finishes without a result.
        VideoEditDialogActivity unreadable = pick(loader, notes);
        assertEquals(app.getString(R.string.vedit_loadfail), TestDevice.toast());
        assertTrue(unreadable.isFinishing());
        assertNull(shadowOf(unreadable).getResultIntent());

        // The decoder takes it for a video, but ffmpeg can't convert it.
        ShadowMediaMetadataRetriever.addMetadata(notes.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addMetadata(notes.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(notes.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
        // Clears the first toast so the next check can only see one from the failed conversion.
        ShadowToast.reset();
        VideoEditDialogActivity vedit = pick(loader, notes);
        vedit.findViewById(R.id.vedit_ok).performClick();
        // Finishing only comes once ffmpeg has given up on the file, which is why the wait is
        // long.
        TestDevice.waitFor(vedit::isFinishing, 30000);
        assertEquals(app.getString(R.string.vedit_loadfail), TestDevice.toast());
        assertNull(shadowOf(vedit).getResultIntent());
    }

    @Test
    public void withFortyFiveSecondsRecordedTheGalleryButtonOpensNothing() throws Exception {
        // 45 seconds already fills the limit, so the button toasts and starts no activity.
        CaptureActivity capture = capture(45);
        TestDevice.releaseOver(capture, R.id.recBtn_gallery);
        assertEquals(app.getString(R.string.edit_time_exceed), TestDevice.toast());
        assertNull(shadowOf(capture).getNextStartedActivityForResult());
    }
}
