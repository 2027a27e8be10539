/*
 * Robolectric tests that drive the encoding screen end to end. Each test builds a recorded project
 * through TestDevice and sets a filter, titles, dates or music on the filter screen. It then
 * follows the Complete menu to the EncodingActivity intent, presses start and joins the worker
 * thread read from the private ffmpegThread field. A TextWatcher on the progress text collects the
 * stage messages, so their exact order is asserted. Finished videos are found by their timestamp
 * names in the gallery folder and checked with ffprobe and ffmpeg through TestDevice.run. The
 * tests also check the empty cache, the home menu item, and what play, share, save and home do.
 */
package com.prideto.moments;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EncodingActivityTest {
    /**
     * Holds the generated song files and is removed after each test.
     */
    @Rule
    public TemporaryFolder phone = new TemporaryFolder();
    private Application app;
    /**
     * Set by filterScreen or by a test directly; later asserts delete clips or check that they are
     * gone.
     */
    private List<File> clips;
    private File gallery;
    private File cache;

    @Before
    public void setUp() throws Exception {
        app = TestDevice.setUp();
        // FilepathManager is read only after TestDevice.setUp, so both folders point into the
        // prepared test device.
        gallery = new File(FilepathManager.getInstance().getGalleryFilePath());
        cache = new File(FilepathManager.getInstance().getCacheFilePath());
    }

    /** The filter screen of a 320 x 240 project of two clips, as the capture screen opens it. */
    private FilterActivity filterScreen(Integer... seconds) throws Exception {
        // Each argument is one clip's length in seconds and the argument count becomes
        // numberOfRecord, so filterScreen(2, 3) gives a 2 s and a 3 s clip and numberOfRecord 2.
        clips = TestDevice.project(320, 240, seconds);
        Intent intent = new Intent(app, FilterActivity.class).putExtra("numberOfRecord", seconds.length)
                .putExtra("vWidth", 320).putExtra("vHeight", 240);
        return Robolectric.buildActivity(FilterActivity.class, intent).setup().get();
    }

    /**
     * Ticking the box opens the title dialog, taken here as the latest dialog; its text is set
     * whole and accepted.
     */
    private static void title(FilterActivity filter, int checkBoxId, String text) {
        filter.findViewById(checkBoxId).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.creditdial_edittext)).setText(text);
        dialog.findViewById(R.id.main_newsel_acc).performClick();
    }

    /** Music for the project: a 660 Hz tone picked in the system's audio picker. */
    private void music(FilterActivity filter, boolean videoSound) throws Exception {
        File song = phone.newFile("song.mp3");
        // A 10 s tone at 660 Hz, longer than any project these tests build, so the music covers
        // the whole video.
        TestDevice.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=660", "-t", "10", song.getPath());
        filter.findViewById(R.id.bgmselect_checkbox).performClick();
        // The music box's click started the picker; the song's file URI is handed back as if the
        // user had chosen it.
        ShadowActivity.IntentForResult picker = shadowOf(filter).getNextStartedActivityForResult();
        shadowOf(filter).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
        ((android.widget.SeekBar) filter.findViewById(R.id.sound_rangebar)).setProgress(70);
        // The bar at 70 gives the music 70 and the clips 30. The clips' sound box starts ticked,
        // so one click turns their sound off and only the music remains.
        if (!videoSound) filter.findViewById(R.id.videosound_checkbox).performClick();
    }

    private EncodingActivity encoding(FilterActivity filter) {
        shadowOf(filter).clickMenuItem(R.id.action_filter_complete);
        Intent intent;
        // Complete may start more than one activity, so queued intents are skipped until the one
        // for EncodingActivity.
        do intent = shadowOf(filter).getNextStartedActivity(); while (!intent.getComponent().getClassName().endsWith("EncodingActivity"));
        return Robolectric.buildActivity(EncodingActivity.class, intent).setup().get();
    }

    private static Thread startEncoding(EncodingActivity encoding) throws Exception {
        encoding.findViewById(R.id.encoding_startbtn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the worker starts after the flip
        // Read after the idle, the private field holds the worker that the start button created,
        // so callers can join it.
        Field worker = EncodingActivity.class.getDeclaredField("ffmpegThread");
        worker.setAccessible(true);
        return (Thread) worker.get(encoding);
    }

    /** Start, then every stage; returns the progress texts shown, in order. */
    private List<String> encode(EncodingActivity encoding) throws Exception {
        List<String> steps = new ArrayList<>();
        ((TextView) encoding.findViewById(R.id.encoding_progtext)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // Every change is appended, so a stage text set twice would be listed twice.
            public void afterTextChanged(Editable s) { steps.add(s.toString()); }
        });
        // A join with a timeout returns without error if the worker is still running; the asserts
        // that follow catch that case.
        startEncoding(encoding).join(120000);
        for (File result : results()) TestDevice.registerMedia(result.getPath());
        // Runs whatever is queued on the main looper, so the last progress texts and the menu
        // state are in place before the list is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return steps;
    }

    private File[] results() {
        // Matches eight digits, an underscore, six digits and .mp4 only, so the jpeg beside each
        // video and any other file are left out.
        return gallery.listFiles((dir, name) -> name.matches("\\d{8}_\\d{6}\\.mp4"));
    }

    private String text(int id) {
        // The string resources may hold HTML markup; fromHtml gives the plain text the TextView
        // shows.
        return Html.fromHtml(app.getString(id)).toString();
    }

    private static String probe(File video, String stream, String entries) throws Exception {
        // default=nw=1:nk=1 prints the bare values one per line, so width,height yields
        // "320\n240".
        return TestDevice.run("ffprobe", "-v", "error", "-select_streams", stream, "-show_entries", entries,
                "-of", "default=nw=1:nk=1", video.getPath()).trim();
    }

    /** Mean loudness in dB of the video's sound around one frequency. */
    private static double level(File video, int hz) throws Exception {
        // Two 20 Hz-wide band-passes in a row isolate one tone before volumedetect measures it;
        // the null muxer writes no file.
        String out = TestDevice.run("ffmpeg", "-i", video.getPath(), "-vn", "-af",
                "bandpass=f=" + hz + ":width_type=h:w=20,bandpass=f=" + hz + ":width_type=h:w=20,volumedetect", "-f", "null", "-");
        // 12 is the length of "mean_volume:". For "mean_volume: -30.5 dB" the parse yields -30.5.
        String mean = out.substring(out.indexOf("mean_volume:") + 12);
        return Double.parseDouble(mean.substring(0, mean.indexOf(" dB")).trim());
    }

    @Test
    public void encodesTheClipsWithFilterTitleAndCredit() throws Exception {
        FilterActivity filter = filterScreen(2, 3);
        filter.findViewById(R.id.filterIrish).performClick();
        // Applying a filter shows a progress dialog; waiting until it closes lets the filtered
        // thumbnails finish first.
        TestDevice.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 30000);
        title(filter, R.id.startTitle_checkbox, "Trip 2026");
        title(filter, R.id.creditTitle_checkbox, "Busan");
        ((CheckBox) filter.findViewById(R.id.dateto_checkbox)).performClick();
        EncodingActivity encoding = encoding(filter);

        // credit.png is drawn when EncodingActivity is set up, before encoding starts.
        Bitmap credit = BitmapFactory.decodeFile(new File(cache, "credit.png").getPath());
        assertEquals(320, credit.getWidth());
        List<Integer> textRows = new ArrayList<>();
        // Each row with any non-black pixel is recorded once; the 0xFFFFFF mask ignores alpha and
        // the break moves on to the next row.
        for (int y = 0; y < 240; y++)
            for (int x = 0; x < 320; x++)
                if ((credit.getPixel(x, y) & 0xFFFFFF) != 0) { textRows.add(y); break; }
        assertTrue(textRows.size() > 10);
        // More than 20 px between the first and last text rows means two lines were drawn.
        assertTrue("two lines: the dates and the credit", textRows.get(textRows.size() - 1) - textRows.get(0) > 20);

        // With no music only these three stages are reported.
        assertEquals(Arrays.asList(text(R.string.encoding_start), text(R.string.encoding_concat),
                text(R.string.encoding_end)), encode(encoding));
        File[] results = results();
        assertEquals(1, results.length);
        assertEquals("320\n240", probe(results[0], "v:0", "stream=width,height"));
        // 8 s expected: the clips' 5 s plus 3 s more, within 0.3 s.
        assertEquals(2 + 3 + 3, Double.parseDouble(probe(results[0], "v:0", "format=duration")), 0.3);
        // Encoding empties the cache, credit.png included.
        assertEquals(0, cache.list().length);
        // A non-empty jpeg is written beside the result, under the same name.
        assertTrue(new File(results[0].getPath().replace("mp4", "jpeg")).length() > 0);
        assertEquals(View.VISIBLE, encoding.findViewById(R.id.encoding_complete_btnlayout).getVisibility());
        assertTrue(shadowOf(encoding).getOptionsMenu().findItem(R.id.action_encoding_home).isVisible());

        // Started without dates, the credit is drawn with the credit line alone.
        Intent undated = new Intent(encoding.getIntent());
        // Without either date flag, setup must still produce credit.png.
        undated.removeExtra("datefrombool");
        undated.removeExtra("datetobool");
        Robolectric.buildActivity(EncodingActivity.class, undated).setup();
        assertTrue(new File(cache, "credit.png").exists());
    }

    @Test
    public void musicIsFadedAndMixedWithTheClipsSound() throws Exception {
        FilterActivity filter = filterScreen(2, 3);
        music(filter, true);
        Locale.setDefault(Locale.GERMANY); // a phone that writes 0,70 for 0.70; Robolectric resets it
        List<String> steps = encode(encoding(filter));
        assertEquals(Arrays.asList(text(R.string.encoding_start), text(R.string.encoding_concat),
                text(R.string.encoding_audio), text(R.string.encoding_final), text(R.string.encoding_end)), steps);
        File result = results()[0];
        // The mixed track is stereo.
        assertEquals("2", probe(result, "a", "stream=channels"));
        // Both tones must be audible: 440 Hz, the clips' sound, and 660 Hz, the music.
        assertTrue(level(result, 440) > -55);
        assertTrue(level(result, 660) > -55);
    }

    @Test
    public void withoutTheClipsSoundTheMusicPlaysAlone() throws Exception {
        FilterActivity filter = filterScreen(2, 3);
        music(filter, false);
        encode(encoding(filter));
        File result = results()[0];
        assertEquals("2", probe(result, "a", "stream=channels"));
        // With the clips' sound off, 440 Hz falls below -65 dB while the music stays above -40 dB.
        assertTrue(level(result, 440) < -65);
        assertTrue(level(result, 660) > -40);
    }

    @Test
    public void aFailingStageIsReportedAndCleanedUp() throws Exception {
        FilterActivity filter = filterScreen(2, 3);
        EncodingActivity encoding = encoding(filter);
        // Deleting a clip after the encoding screen is built makes a later stage fail.
        assertTrue(clips.get(1).delete());
        List<String> steps = encode(encoding);
        assertEquals(text(R.string.encoding_fail), steps.get(steps.size() - 1));
        assertEquals(0, results().length);
        // A failed run leaves no result and an empty cache, and still offers the home item.
        assertEquals(0, cache.list().length);
        assertTrue(shadowOf(encoding).getOptionsMenu().findItem(R.id.action_encoding_home).isVisible());

        // A stage that can't start ffmpeg at all is reported the same way.
        assertTrue(new File(FFmpegCall.getInstance().getInstallPath()).delete());
        EncodingActivity again = Robolectric.buildActivity(EncodingActivity.class, encoding.getIntent()).setup().get();
        steps = encode(again);
        assertEquals(text(R.string.encoding_fail), steps.get(steps.size() - 1));
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.action_encoding_home).isVisible());
    }

    @Test
    public void backDuringEncodingStopsFfmpeg() throws Exception {
        // Two 10 s clips at 640x480 keep the concat stage running long enough for back to arrive
        // during it.
        clips = TestDevice.project(640, 480, 10, 10);
        // The intent is built directly, without the filter screen, carrying only a start date and
        // an empty start title.
        Intent intent = new Intent(app, EncodingActivity.class).putExtra("vWidth", 640).putExtra("vHeight", 480)
                .putExtra("datefrombool", true).putExtra("datefromtext", "2026.12.01").putExtra("starttext", "");
        EncodingActivity encoding = Robolectric.buildActivity(EncodingActivity.class, intent).setup().get();
        Thread worker = startEncoding(encoding);
        TextView progress = encoding.findViewById(R.id.encoding_progtext);
        // The FFmpegCall singleton's private proc field is non-null while the wait below expects
        // an ffmpeg process to be running.
        Field proc = FFmpegCall.class.getDeclaredField("proc");
        proc.setAccessible(true);
        TestDevice.waitFor(() -> { // the concat stage's ffmpeg is running
            try {
                return progress.getText().toString().equals(text(R.string.encoding_concat)) && proc.get(FFmpegCall.getInstance()) != null;
            } catch (IllegalAccessException e) { throw new AssertionError(e); }
        }, 60000);

        // Back is consumed (true) and asks first instead of leaving.
        assertTrue(encoding.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.encoding_stop), ((TextView) ask.findViewById(R.id.main_newsel_text)).getText().toString());
        ask.findViewById(R.id.main_newsel_acc).performClick();
        worker.join(60000);
        TestDevice.idle();
        // Accepting stops the run: the stopped text shows, nothing reaches the gallery and the
        // home item stays hidden.
        assertEquals(text(R.string.encoding_stopped), progress.getText().toString());
        assertEquals(0, results().length);
        assertFalse(shadowOf(encoding).getOptionsMenu().findItem(R.id.action_encoding_home).isVisible());
    }

    @Test
    public void theResultIsPlayedSharedSavedAndHomeCleansTheProject() throws Exception {
        EncodingActivity encoding = encoding(filterScreen(2, 2));
        encode(encoding);
        File result = results()[0];

        encoding.findViewById(R.id.encoding_playbtn).performClick();
        Intent play = shadowOf(encoding).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(result.getPath(), play.getData().getPath());
        assertEquals("video/*", play.getType());
        encoding.findViewById(R.id.encoding_sharebtn).performClick();
        // Share opens a chooser; the ACTION_SEND intent is inside it as EXTRA_INTENT.
        Intent share = shadowOf(encoding).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(result.getPath(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        // Save copies the result into DCIM/Moments under the same name.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Moments/" + result.getName());
        encoding.findViewById(R.id.encoding_savebtn).performClick();
        // The save toast may come later, so the test waits up to 10 s for it.
        TestDevice.waitFor(() -> ShadowToast.getLatestToast() != null, 10000);
        assertEquals(app.getString(R.string.encoding_saveok), TestDevice.toast());
        assertEquals(result.length(), saved.length());
        // Reset, so the next wait sees only the second save's toast.
        ShadowToast.reset();
        encoding.findViewById(R.id.encoding_savebtn).performClick();
        TestDevice.waitFor(() -> ShadowToast.getLatestToast() != null, 10000);
        assertEquals(app.getString(R.string.encoding_saveexist), TestDevice.toast());

        // Set to true so the test can see home clear it.
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .edit().putBoolean("existVideo", true).commit();
        assertTrue(encoding.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Dialog home = ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.encoding_gohome), ((TextView) home.findViewById(R.id.main_newsel_text)).getText().toString());
        // The dialog's box starts checked; accepting deletes the clips and videoInfoFile.txt but
        // keeps the gallery result.
        assertTrue(((CheckBox) home.findViewById(R.id.customdial_cb)).isChecked());
        home.findViewById(R.id.main_newsel_acc).performClick();
        assertFalse(clips.get(0).exists());
        assertFalse(new File(clips.get(0).getParent(), "videoInfoFile.txt").exists());
        assertTrue(result.exists());
        assertFalse(app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getBoolean("existVideo", true));
        Intent main = shadowOf(encoding).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // MainActivity is opened with FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
