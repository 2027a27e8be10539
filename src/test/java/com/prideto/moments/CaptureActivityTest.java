/*
 * Robolectric tests that drive the capture screen the way a user would. A project is started with
 * New on MainActivity, or written by TestDevice.writeProject and opened with Edit. The tests then
 * press buttons and slots and check the gallery, the seconds counter, toasts, started intents and
 * the saved videoInfoFile.txt. clip() stands in for recorded files with one-byte mp4 and jpeg
 * pairs, and slot() digs out the label button of the i-th gallery slot. VideoRecActivity and
 * VideoEditDialogActivity results are fed back through receiveResult or read from the shadow
 * activity.
 */
package com.prideto.moments;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    private Application app;
    /**
     * The media folder where clips and videoInfoFile.txt are written, read from FilepathManager
     * after TestDevice.setUp.
     */
    private File moments;

    @Before
    public void setUp() throws Exception {
        app = TestDevice.setUp();
        moments = new File(FilepathManager.getInstance().getMediaFilePath());
    }

    /** New on the main screen, 640 x 480 accepted. */
    private ActivityController<CaptureActivity> newProject() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_main_new).performClick();
        // Accepting the resolution dialog is what starts CaptureActivity for result; its intent is
        // taken in started().
        ShadowDialog.getLatestDialog().findViewById(R.id.resolution_acc).performClick();
        return started(main);
    }

    /** A saved project of these clips in the first slots, opened with Edit. */
    private ActivityController<CaptureActivity> editProject(List<File> clips, List<Integer> seconds) throws Exception {
        TestDevice.writeProject(clips, seconds);
        return openSaved();
    }

    /** The saved project, opened with Edit. */
    private ActivityController<CaptureActivity> openSaved() throws Exception {
        // These preferences make MainActivity treat a project as saved at 640 x 480, so Edit opens
        // it.
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                .putBoolean("existVideo", true).putInt("videoWidth", 640).putInt("videoHeight", 480).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_main_edit).performClick();
        return started(main);
    }

    private ActivityController<CaptureActivity> started(Activity from) throws Exception {
        shadowOf(from).getNextStartedActivity(); // Robolectric lists each start twice: take both
        // CaptureActivity is built from the intent MainActivity actually sent, so its extras are
        // tested as well.
        ActivityController<CaptureActivity> controller =
                Robolectric.buildActivity(CaptureActivity.class, shadowOf(from).getNextStartedActivityForResult().intent).setup();
        // Window focus is given as a device would after the start, before any test reads the
        // screen.
        controller.windowFocusChanged(true);
        return controller;
    }

    private File clip(String name) throws Exception {
        File mp4 = new File(moments, name + ".mp4");
        // One byte is enough because these tests check only that the files exist and are removed,
        // not their contents.
        Files.write(mp4.toPath(), new byte[] {1});
        Files.write(new File(moments, name + ".jpeg").toPath(), new byte[] {1});
        return mp4;
    }

    private static Button slot(Activity capture, int i) {
        // Each gallery child is a layout whose first child is the slot's button.
        return (Button) ((ViewGroup) ((ViewGroup) capture.findViewById(R.id.scrollGallery)).getChildAt(i)).getChildAt(0);
    }


    @Test
    public void aNewProjectShowsThirtyEmptySlotsWithTheFirstSelected() throws Exception {
        CaptureActivity capture = newProject().get();
        assertEquals(30, ((LinearLayout) capture.findViewById(R.id.scrollGallery)).getChildCount());
        assertEquals("", slot(capture, 29).getText().toString());
        // The selected slot is 100 wide and the others 80, which is how the tests tell which slot
        // is selected.
        assertEquals(100, slot(capture, 0).getMinWidth());
        assertEquals(80, slot(capture, 1).getMinWidth());
        assertEquals("640 x 480", ((TextView) capture.findViewById(R.id.capture_resolution_text)).getText().toString());
        assertEquals("0/45 Seconds", TestDevice.total(capture));
        assertEquals(View.VISIBLE, capture.findViewById(R.id.buttonRecord).getVisibility());
        assertEquals(View.INVISIBLE, capture.findViewById(R.id.buttonDelete).getVisibility());
    }

    @Test
    public void slotsAreSelectedAndMovedWithTheirNeighbours() throws Exception {
        File a = clip("VID_20261201_101500");
        ActivityController<CaptureActivity> controller = editProject(Arrays.asList(a), Arrays.asList(3));
        CaptureActivity capture = controller.get();
        ViewGroup gallery = capture.findViewById(R.id.scrollGallery);
        View aLayout = gallery.getChildAt(0);

        // Moving swaps layouts, so the same View object is expected at the new index.
        capture.findViewById(R.id.buttonMoveLeft).performClick(); // the first slot can't go left
        assertEquals(aLayout, gallery.getChildAt(0));
        capture.findViewById(R.id.buttonMoveRight).performClick();
        assertEquals(aLayout, gallery.getChildAt(1));
        assertEquals(100, slot(capture, 1).getMinWidth());

        slot(capture, 29).performClick();
        assertEquals(100, slot(capture, 29).getMinWidth());
        assertEquals(80, slot(capture, 1).getMinWidth());
        View lastLayout = gallery.getChildAt(29);
        capture.findViewById(R.id.buttonMoveRight).performClick(); // the last slot can't go right
        assertEquals(lastLayout, gallery.getChildAt(29));

        // Pausing and stopping is what writes the project file, which is read right after.
        controller.pause().stop();
        List<String> lines = Files.readAllLines(new File(moments, "videoInfoFile.txt").toPath());
        // Each line is index;seconds;path, with "no" and 0 seconds for an empty slot; after the
        // move the clip is in slot 1.
        assertEquals("0;0;no", lines.get(0));
        assertEquals("1;3;" + a.getPath(), lines.get(1));
    }

    @Test
    public void recordingAClipFillsTheSelectedSlot() throws Exception {
        CaptureActivity capture = newProject().get();
        // facingCamera is private, so it is read by reflection.
        Field facing = CaptureActivity.class.getDeclaredField("facingCamera");
        facing.setAccessible(true);
        // Polls for up to 10 s, since the front camera check runs on its own thread.
        TestDevice.waitFor(() -> { // the front camera check runs on its own thread
            try { return facing.getBoolean(capture); } catch (IllegalAccessException e) { throw new AssertionError(e); }
        }, 10000);
        TestDevice.releaseOver(capture, R.id.recBtn_time_3);
        Intent recIntent = shadowOf(capture).getNextStartedActivityForResult().intent;
        assertEquals(VideoRecActivity.class.getName(), recIntent.getComponent().getClassName());
        assertEquals(3, recIntent.getIntExtra("recTime", 0));
        assertEquals(640, recIntent.getIntExtra("vWidth", 0));
        assertEquals(480, recIntent.getIntExtra("vHeight", 0));
        assertTrue(recIntent.getBooleanExtra("facingCamera", false));

        // Without a QUALITY_HIGH profile for camera 0 the recorder has no settings to use.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                3, CamcorderProfile.QUALITY_HIGH, 2, 2, 4000000, 30, 640, 480, 3, 128000, 44100, 2));
        VideoRecActivity rec = Robolectric.buildActivity(VideoRecActivity.class, recIntent).setup().get();
        rec.findViewById(R.id.button_capture).performClick();
        Field field = VideoRecActivity.class.getDeclaredField("mMediaRecorder");
        field.setAccessible(true);
        MediaRecorder recorder = (MediaRecorder) field.get(rec);
        ShadowMediaRecorder shadowRecorder = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowRecorder.getState());
        // A 3 s choice is expected to give the recorder a 3500 ms limit.
        assertEquals(3500, shadowRecorder.getMaxDuration());
        assertEquals(640, shadowRecorder.getVideoWidth());
        assertEquals(480, shadowRecorder.getVideoHeight());
        String out = shadowRecorder.getOutputPath();
        // The output is a VID_ file with an eight-digit and a six-digit stamp, written in the
        // media folder.
        assertTrue(out, out.matches(moments.getPath() + "/VID_\\d{8}_\\d{6}\\.mp4"));

        // A real video file is needed so a thumbnail can be made from it.
        TestDevice.makeVideo(new File(out), 640, 480, 3); // what the camera writes
        // Firing the max-duration info is how the test ends the recording, as the recorder would
        // when the limit is reached.
        shadowRecorder.getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertTrue(new File(out.replace("mp4", "jpeg")).length() > 0);
        ShadowActivity shadowRec = shadowOf(rec);
        assertTrue(rec.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowRec.getResultCode());
        assertEquals(out, shadowRec.getResultIntent().getStringExtra("resultUri"));
        assertEquals(3, shadowRec.getResultIntent().getIntExtra("recedTime", 0));

        // The recorder's result goes back to CaptureActivity as if VideoRecActivity had returned.
        shadowOf(capture).receiveResult(recIntent, Activity.RESULT_OK, shadowRec.getResultIntent());
        Calendar now = Calendar.getInstance();
        String label = slot(capture, 0).getText().toString();
        // The label starts with the seconds and today's month.day; the time after that is left
        // unchecked.
        assertTrue(label, label.startsWith("3s\n" + (now.get(Calendar.MONTH) + 1) + "." + now.get(Calendar.DATE) + "\n"));
        assertEquals("3/45 Seconds", TestDevice.total(capture));
        assertEquals(View.INVISIBLE, capture.findViewById(R.id.buttonRecord).getVisibility());
        assertEquals(View.VISIBLE, capture.findViewById(R.id.buttonDelete).getVisibility());
    }

    @Test
    public void leavingMidClipLetsTheNextClipRecord() throws Exception {
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                3, CamcorderProfile.QUALITY_HIGH, 2, 2, 4000000, 30, 640, 480, 3, 128000, 44100, 2));
        Intent intent = new Intent(app, VideoRecActivity.class).putExtra("recTime", 3).putExtra("vWidth", 640).putExtra("vHeight", 480);
        ActivityController<VideoRecActivity> controller = Robolectric.buildActivity(VideoRecActivity.class, intent).setup();
        controller.get().findViewById(R.id.button_capture).performClick();
        // A pause and resume in the middle of a clip must leave the screen able to record the next
        // one.
        controller.pause().resume(); // a call comes in mid-clip
        controller.get().findViewById(R.id.button_capture).performClick();
        Field field = VideoRecActivity.class.getDeclaredField("mMediaRecorder");
        field.setAccessible(true);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf((MediaRecorder) field.get(controller.get())).getState());
    }

    @Test
    @Config(shadows = FrontCameraThatWontOpen.class)
    public void aFrontCameraThatWontOpenIsToldOnTheScreen() throws Exception {
        newProject();
        // The warning comes from a background thread, so the test polls for up to 10 s.
        TestDevice.waitFor(() -> ShadowToast.getLatestToast() != null, 10000);
        // The exact toast text expected when camera 1 fails to open.
        assertEquals("전면 카메라를 사용할 수 없습니다", TestDevice.toast());
    }

    /** A phone whose front camera is there but can't be opened. */
    @Implements(Camera.class)
    public static class FrontCameraThatWontOpen extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // Only camera 1 fails; camera 0 opens through the normal shadow.
            if (cameraId == 1) throw new RuntimeException("Fail to connect to camera service");
            return ShadowCamera.open(cameraId);
        }
    }

    @Test
    public void recordingStopsAtFortyFiveSecondsInAll() throws Exception {
        // 40 + 3 = 43 seconds are used, leaving 2 of 45.
        CaptureActivity capture = editProject(Arrays.asList(clip("VID_20261201_101500"), clip("VID_20261201_101600")),
                Arrays.asList(40, 3)).get();
        slot(capture, 2).performClick();
        TestDevice.releaseOver(capture, R.id.recBtn_time_3);
        // 3 s would make 46, so it is refused with a toast and no recorder is started.
        assertEquals(app.getString(R.string.edit_time_exceed), TestDevice.toast());
        assertNull(shadowOf(capture).getNextStartedActivityForResult());

        TestDevice.releaseOver(capture, R.id.recBtn_time_2);
        assertEquals(2, shadowOf(capture).getNextStartedActivityForResult().intent.getIntExtra("recTime", 0));
    }

    @Test
    public void cameraSwitchShowsOnlyWhenTheFrontCameraHasTheSize() throws Exception {
        Intent intent = new Intent(app, CaptureActivity.class).putExtra("vWidth", 720).putExtra("vHeight", 480);
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        // Gives the front camera check's thread time to finish before recording starts.
        Thread.sleep(300);
        TestDevice.releaseOver(controller.get(), R.id.recBtn_time_3);
        Intent recIntent = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // At 720 x 480 the check reports no usable front camera, so VideoRecActivity hides the
        // switch button.
        assertFalse(recIntent.getBooleanExtra("facingCamera", true));
        VideoRecActivity rec = Robolectric.buildActivity(VideoRecActivity.class, recIntent).setup().get();
        assertEquals(View.GONE, rec.findViewById(R.id.button_cameraswitch).getVisibility());

        // Forcing facingCamera to true shows the button, and pressing it opens camera 1 in the
        // preview.
        VideoRecActivity front = Robolectric.buildActivity(VideoRecActivity.class,
                new Intent(recIntent).putExtra("facingCamera", true)).setup().get();
        View switchButton = front.findViewById(R.id.button_cameraswitch);
        assertEquals(View.VISIBLE, switchButton.getVisibility());
        switchButton.performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        CameraPreview preview = (CameraPreview) ((ViewGroup) front.findViewById(R.id.camera_preview)).getChildAt(0);
        assertEquals(1, preview.getCameraId());
    }

    @Test
    public void deletingAClipRemovesItsFilesAndTime() throws Exception {
        File a = clip("VID_20261201_101500");
        CaptureActivity capture = editProject(Arrays.asList(a, clip("VID_20261201_101600")), Arrays.asList(3, 5)).get();
        assertEquals("8/45 Seconds", TestDevice.total(capture));
        // The delete acts on the selected slot, which is slot 0 on opening.
        capture.findViewById(R.id.buttonDelete).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.capture_videoDel),
                ((TextView) ask.findViewById(R.id.main_newsel_text)).getText().toString());
        ask.findViewById(R.id.main_newsel_acc).performClick();

        assertFalse(a.exists());
        assertFalse(new File(moments, "VID_20261201_101500.jpeg").exists());
        assertEquals("", slot(capture, 0).getText().toString());
        // 8 - 3 = 5 seconds remain, and the freed slot shows the record button again.
        assertEquals("5/45 Seconds", TestDevice.total(capture));
        assertEquals(View.VISIBLE, capture.findViewById(R.id.buttonRecord).getVisibility());
    }

    @Test
    public void playPlaysTheSelectedClip() throws Exception {
        File a = clip("VID_20261201_101500");
        ActivityController<CaptureActivity> controller =
                editProject(Arrays.asList(a, clip("VID_20261201_101600")), Arrays.asList(3, 5));
        play(controller.get(), a);
        // Another slot is chosen, the screen stops for a while (a recording, say) and the clip is
        // played again.
        slot(controller.get(), 1).performClick();
        // A full stop and restart of the screen, as a recording in between would cause, must not
        // stop the selected clip from playing.
        controller.pause().stop().restart().start().resume();
        slot(controller.get(), 0).performClick();
        play(controller.get(), a);
    }

    private static void play(CaptureActivity capture, File clip) {
        View play = capture.findViewById(R.id.previewPlayBtn);
        assertEquals(View.VISIBLE, play.getVisibility());
        long t = SystemClock.uptimeMillis();
        // A down and an up 100 ms apart make up a tap on the play button.
        play.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        play.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 1, 1, 0));

        ViewGroup preview = capture.findViewById(R.id.videoPreviewLayout);
        // The newest VideoView is the last child added to the preview layout.
        VideoView video = (VideoView) preview.getChildAt(preview.getChildCount() - 1);
        assertEquals(clip.getPath(), shadowOf(video).getVideoPath());
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals(View.INVISIBLE, play.getVisibility());
    }

    @Test
    public void completeNeedsTwoClipsAndSavesTheProjectForTheFilters() throws Exception {
        File a = clip("VID_20261201_101500");
        File b = clip("VID_20261201_101600");
        CaptureActivity one = editProject(Arrays.asList(a), Arrays.asList(3)).get();
        // One clip is below the two that Complete needs, so only a toast appears.
        shadowOf(one).clickMenuItem(R.id.action_capture_complete);
        assertEquals(app.getString(R.string.edit_complete_error), TestDevice.toast());
        assertNull(shadowOf(one).getNextStartedActivity());

        CaptureActivity capture = editProject(Arrays.asList(a, b), Arrays.asList(3, 5)).get();
        shadowOf(capture).clickMenuItem(R.id.action_capture_complete);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("You have 2 clips, 8 seconds in all. Go on to the filters?",
                ((TextView) ask.findViewById(R.id.main_newsel_text)).getText().toString());
        // The file is deleted so the lines read below can only come from accepting the dialog.
        new File(moments, "videoInfoFile.txt").delete();
        ask.findViewById(R.id.main_newsel_acc).performClick();

        List<String> lines = Files.readAllLines(new File(moments, "videoInfoFile.txt").toPath());
        // All 30 slots are written, the empty ones as index;0;no.
        assertEquals(30, lines.size());
        assertEquals("0;3;" + a.getPath(), lines.get(0));
        assertEquals("1;5;" + b.getPath(), lines.get(1));
        assertEquals("29;0;no", lines.get(29));
        Intent filter = shadowOf(capture).getNextStartedActivity();
        assertEquals(FilterActivity.class.getName(), filter.getComponent().getClassName());
        assertEquals(2, filter.getIntExtra("numberOfRecord", 0));
        assertEquals(8, filter.getIntExtra("totalDuration", 0));
        assertEquals(640, filter.getIntExtra("vWidth", 0));
        assertEquals(480, filter.getIntExtra("vHeight", 0));
    }

    @Test
    public void aSavedProjectComesBackAndSurvivesATurnOfTheScreen() throws Exception {
        File a = clip("VID_20261201_101500");
        File b = clip("VID_20261201_221600");
        TestDevice.writeProject(Arrays.asList(a, b), Arrays.asList(3, 5));
        ActivityController<CaptureActivity> controller = editProject(Arrays.asList(a, b), Arrays.asList(3, 5));
        // Each label is the seconds, then the month.day and AM/PM time in the clip's file name.
        assertEquals("3s\n12.1\nAM 10:15", slot(controller.get(), 0).getText().toString());
        assertEquals("5s\n12.1\nPM 10:16", slot(controller.get(), 1).getText().toString());
        assertEquals("8/45 Seconds", TestDevice.total(controller.get()));

        // Recreating, as a turn of the screen does, must rebuild the same labels and total from
        // the saved project.
        controller.recreate();
        assertEquals("3s\n12.1\nAM 10:15", slot(controller.get(), 0).getText().toString());
        assertEquals("5s\n12.1\nPM 10:16", slot(controller.get(), 1).getText().toString());
        assertEquals("8/45 Seconds", TestDevice.total(controller.get()));

        // A project file cut short keeps the clips it still lists; the other slots are empty.
        Path info = new File(moments, "videoInfoFile.txt").toPath();
        // Only the first line is kept, so the second clip is dropped from the file.
        Files.write(info, Files.readAllLines(info).subList(0, 1));
        CaptureActivity cut = openSaved().get();
        // The gallery still has 30 slots; only the listed clip is filled and counted.
        assertEquals(30, ((LinearLayout) cut.findViewById(R.id.scrollGallery)).getChildCount());
        assertEquals("3s\n12.1\nAM 10:15", slot(cut, 0).getText().toString());
        assertEquals("", slot(cut, 1).getText().toString());
        assertEquals("3/45 Seconds", TestDevice.total(cut));
    }
}
