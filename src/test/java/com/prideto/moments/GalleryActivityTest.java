/*
 * Robolectric tests of the gallery screen, opened from the main screen's gallery button over a
 * gallery folder holding real clips made by ffmpeg, a thumbnail and a non-video file. Each test
 * reads or clicks rows of the list, then checks the started intents, toasts, dialogs and files on
 * disk. Setup waits for the list to fill, because rows arrive from a worker thread. The field
 * helper idles the main looper so that adapter changes from the last click show before a row is
 * read.
 */
package com.prideto.moments;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    private Application app;
    private File gallery;
    /**
     * Older has a thumbnail next to it and newer has none, so the two rows differ in what they
     * show.
     */
    private File older, newer;
    private GalleryActivity screen;
    private ListView list;

    /** Two finished videos (the older with its thumbnail) and a stray file; Gallery on the main screen. */
    @Before
    public void setUp() throws Exception {
        app = TestDevice.setUp();
        gallery = new File(FilepathManager.getInstance().getGalleryFilePath());
        older = TestDevice.makeVideo(new File(gallery, "20261201_101500.mp4"), 320, 240, 3);
        // Writes the first frame beside the older clip under the same base name with a .jpeg
        // extension, which is where the gallery looks for a row's thumbnail.
        TestDevice.run("ffmpeg", "-v", "error", "-i", older.getPath(), "-frames:v", "1", new File(gallery, "20261201_101500.jpeg").getPath());
        // Sets the older clip back one day (86400000 ms), so both its name and its modification
        // time place it before the newer one.
        older.setLastModified(System.currentTimeMillis() - 86400000L);
        newer = TestDevice.makeVideo(new File(gallery, "20261202_090000.mp4"), 640, 480, 2);
        Files.write(new File(gallery, "notes.txt").toPath(), "not a video".getBytes());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_main_gallery).performClick();
        screen = TestDevice.next(main, GalleryActivity.class);
        list = screen.findViewById(R.id.list);
        // Only the two .mp4 files become rows; the .jpeg and notes.txt are left out, so the count
        // settles at 2 once loading is done.
        TestDevice.waitFor(() -> list.getChildCount() == 2, 10000);
    }

    /**
     * Returns a text view's value in the given row after idling the looper, so results posted by a
     * click or a load are already shown.
     */
    private String field(int row, int id) {
        TestDevice.idle();
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private void click(int row, int id) {
        list.getChildAt(row).findViewById(id).performClick();
    }

    /**
     * Formats a file size as whole megabytes plus one truncated tenth, with the tenth dropped when
     * it is zero. For example, 1572864 bytes gives 1536 KB, then 512 * 10 / 1024 = 5, so "1.5MB";
     * exactly 1048576 bytes gives "1MB".
     */
    private static String sizeInMb(File video) {
        long kb = video.length() / 1024;
        long tenths = kb % 1024 * 10 / 1024;
        return kb / 1024 + (tenths > 0 ? "." + tenths : "") + "MB";
    }

    @Test
    public void listsTheVideosNewestFirst() {
        // Row 0 is the newer clip, and each of its fields comes from the metadata that
        // registerMedia read with ffprobe.
        assertEquals("20261202_090000", field(0, R.id.gallery_filename));
        assertEquals("2초", field(0, R.id.gallery_duration));
        assertEquals("640x480", field(0, R.id.gallery_resolution));
        assertEquals(sizeInMb(newer), field(0, R.id.gallery_filesize));
        // The newer clip has no .jpeg beside it, so its row shows no image.
        assertNull(((ImageView) list.getChildAt(0).findViewById(R.id.gallery_thumbnailView)).getDrawable());
        assertEquals("20261201_101500", field(1, R.id.gallery_filename));
        assertEquals("3초", field(1, R.id.gallery_duration));
        assertEquals("320x240", field(1, R.id.gallery_resolution));
        // The older clip's row shows the thumbnail written in setUp.
        assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.gallery_thumbnailView)).getDrawable());
    }

    @Test
    public void aDamagedVideoIsLeftOut() throws Exception {
        File broken = new File(gallery, "20261203_080000.mp4");
        Files.write(broken.toPath(), "not a video".getBytes());
        // The retriever throws for the broken file, so the gallery has to catch the error while it
        // builds its list.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getPath()),
                new IllegalArgumentException("setDataSource failed")); // what the phone's decoder does
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on the gallery's worker thread are collected here instead of ending the test,
        // so they can be asserted on afterwards.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        ListView rows = Robolectric.buildActivity(GalleryActivity.class).setup().get().findViewById(R.id.list);
        // Stops waiting as soon as the list is full or the first crash comes in, whichever happens
        // first.
        TestDevice.waitFor(() -> rows.getChildCount() == 2 || !crashes.isEmpty(), 10000);
        // Waits until no thread is still inside buildMomentsList, so a late crash cannot slip past
        // the assertions below.
        TestDevice.waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack ->
                Arrays.stream(stack).anyMatch(f -> f.getMethodName().equals("buildMomentsList"))), 10000);
        // Restores the previous handler before asserting, so a failing assertion does not leave
        // the collecting handler set for later tests.
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertEquals(new ArrayList<Throwable>(), crashes);
        // Only the two good clips are listed; the broken one is left out.
        assertEquals(2, rows.getCount());
    }

    @Test
    public void playAndShareHandTheVideoOn() {
        click(0, R.id.gallery_btn_play);
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(newer.getPath(), play.getData().getPath());
        assertEquals("video/*", play.getType());
        click(0, R.id.gallery_btn_share);
        // Sharing goes through a chooser, so the SEND intent sits in the chooser's EXTRA_INTENT.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(newer), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void saveCopiesTheVideoToDcimOnce() throws Exception {
        // Row 1 is the older clip.
        click(1, R.id.gallery_btn_save);
        TestDevice.waitFor(() -> ShadowToast.getLatestToast() != null, 10000);
        assertEquals(app.getString(R.string.encoding_saveok), TestDevice.toast());
        // The copy goes to a Moments folder under DCIM and keeps the gallery file name; equal
        // lengths show that the whole file was copied.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Moments/20261201_101500.mp4");
        assertEquals(older.length(), saved.length());
        // Clears the first toast so the next wait ends only on the toast from the second save.
        ShadowToast.reset();
        click(1, R.id.gallery_btn_save);
        TestDevice.waitFor(() -> ShadowToast.getLatestToast() != null, 10000);
        assertEquals(app.getString(R.string.encoding_saveexist), TestDevice.toast());
    }

    @Test
    public void renameChangesTheVideoAndItsThumbnail() {
        click(1, R.id.gallery_btn_rename);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.creditdial_edittext);
        // The dialog opens with the current name already filled in.
        assertEquals("20261201_101500", edit.getText().toString());
        // Non-Latin letters and spaces are kept as typed.
        edit.setText("부산 히");
        assertEquals("부산 히", edit.getText().toString());
        edit.setText("");
        // Characters are typed one at a time, as a keyboard would enter them; the dots and slashes
        // are dropped and the spaces kept, so "Busan. mp4 trip/" ends up as "Busan mp4 trip".
        for (char c : "Busan. mp4 trip/".toCharArray()) edit.getText().append(String.valueOf(c));
        assertEquals("Busan mp4 trip", edit.getText().toString());
        dialog.findViewById(R.id.main_newsel_acc).performClick();
        assertTrue(new File(gallery, "Busan mp4 trip.mp4").exists());
        // The thumbnail is renamed together with the video, so the row still shows its picture.
        assertTrue(new File(gallery, "Busan mp4 trip.jpeg").exists());
        assertFalse(older.exists());
        assertEquals("Busan mp4 trip", field(1, R.id.gallery_filename));
        assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.gallery_thumbnailView)).getDrawable());

        click(1, R.id.gallery_btn_rename);
        Dialog taken = ShadowDialog.getLatestDialog();
        ((EditText) taken.findViewById(R.id.creditdial_edittext)).setText("20261202_090000");
        taken.findViewById(R.id.main_newsel_acc).performClick();
        // A name that is taken is refused with a toast, and the file keeps its current name.
        assertEquals(app.getString(R.string.rename_exist), TestDevice.toast());
        assertTrue(new File(gallery, "Busan mp4 trip.mp4").exists());
        assertEquals("Busan mp4 trip", field(1, R.id.gallery_filename));

        click(1, R.id.gallery_btn_rename);
        Dialog empty = ShadowDialog.getLatestDialog();
        ((EditText) empty.findViewById(R.id.creditdial_edittext)).setText("");
        empty.findViewById(R.id.main_newsel_acc).performClick();
        assertEquals(app.getString(R.string.rename_err), TestDevice.toast());
        assertTrue(new File(gallery, "Busan mp4 trip.mp4").exists());
    }

    @Test
    public void deleteAsksAndRemovesTheVideoWithItsThumbnail() {
        click(1, R.id.gallery_btn_delete);
        Dialog kept = ShadowDialog.getLatestDialog();
        // Declining the dialog leaves the file in place.
        kept.findViewById(R.id.main_newsel_dec).performClick();
        assertTrue(older.exists());

        click(1, R.id.gallery_btn_delete);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.capture_videoDel), ((TextView) ask.findViewById(R.id.main_newsel_text)).getText().toString());
        ask.findViewById(R.id.main_newsel_acc).performClick();
        assertFalse(older.exists());
        assertFalse(new File(gallery, "20261201_101500.jpeg").exists());
        TestDevice.idle();
        // After idling, the list holds only the remaining clip.
        assertEquals(1, list.getCount());
        assertEquals("20261202_090000", field(0, R.id.gallery_filename));
    }
}
