/*
 * Robolectric tests of the filter screen, reached as a user would reach it. setUp records two
 * clips, opens the capture screen with isNew false, taps Complete, accepts the dialog and takes
 * the FilterActivity it started. Each test works one group of controls: filter items, the title
 * and credit dialogs, the date pickers, or the music picker and volume bar. It then calls
 * complete(), which returns the intent Complete started, so the extras EncodingActivity would get
 * are asserted directly. Files written as side effects are read from the FilepathManager folders:
 * filtered thumbnails, title.png and the copied BGM.mp3.
 */
package com.prideto.moments;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {
    /**
     * Holds the generated song for the music test.
     */
    @Rule
    public TemporaryFolder phone = new TemporaryFolder();
    private Application app;
    private List<File> clips;
    private FilterActivity filter;
    /**
     * Today in the yyyy.MM.dd form, with Locale.US digits, which the date rows and date extras
     * use.
     */
    private final String today = new SimpleDateFormat("yyyy.MM.dd", Locale.US).format(new Date());

    /** Two clips recorded; Complete on the capture screen opens the filter screen. */
    @Before
    public void setUp() throws Exception {
        app = TestDevice.setUp();
        clips = TestDevice.project(320, 240, 2, 3);
        Intent edit = new Intent(app, CaptureActivity.class)
                .putExtra("isNew", false).putExtra("vWidth", 320).putExtra("vHeight", 240);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, edit).setup().get();
        shadowOf(capture).clickMenuItem(R.id.action_capture_complete);
        // Complete on the capture screen asks to confirm; accepting opens the filter screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.main_newsel_acc).performClick();
        filter = TestDevice.next(capture, FilterActivity.class);
    }

    private Intent complete() {
        shadowOf(filter).clickMenuItem(R.id.action_filter_complete);
        // Returns null when Complete starts nothing, as when music is ticked but no file was
        // picked.
        return shadowOf(filter).getNextStartedActivity();
    }

    private String text(int id) {
        return ((TextView) filter.findViewById(id)).getText().toString();
    }

    private List<String> shownThumbnails() throws Exception {
        // ImageView keeps the URI it was given in the private mUri field; reflection reads it so
        // shown pictures compare as path strings.
        Field uri = ImageView.class.getDeclaredField("mUri");
        uri.setAccessible(true);
        ViewFlipper flipper = filter.findViewById(R.id.thmViewFlipper);
        List<String> shown = new ArrayList<>();
        // One entry per flipper child, in child order.
        for (int i = 0; i < flipper.getChildCount(); i++) shown.add(uri.get(flipper.getChildAt(i)).toString());
        return shown;
    }

    /** Ticks the music box, which opens the system's audio picker. */
    private ShadowActivity.IntentForResult musicPicker() {
        filter.findViewById(R.id.bgmselect_checkbox).performClick();
        shadowOf(filter).getNextStartedActivity(); // Robolectric lists each start twice: take both
        return shadowOf(filter).getNextStartedActivityForResult();
    }

    private static void type(EditText edit, String typed) {
        // Appending one character at a time lets any check the field runs on input see each
        // keystroke. The test below expects "Trip_ 2026여행" to end as "Trip 2026": the underscore
        // and the non-Latin letters are refused.
        for (char c : typed.toCharArray()) edit.getText().append(String.valueOf(c));
    }

    @Test
    public void aFilterIsAppliedToTheThumbnailsByFfmpeg() throws Exception {
        String cache = FilepathManager.getInstance().getCacheFilePath();
        List<String> originals = new ArrayList<>();
        // The original thumbnail of each clip is the jpeg of the same name beside it.
        for (File clip : clips) originals.add(clip.getPath().replace("mp4", "jpeg"));
        assertEquals(originals, shownThumbnails());

        FilterItem irish = filter.findViewById(R.id.filterIrish);
        irish.performClick();
        assertEquals(View.VISIBLE, irish.findViewById(R.id.filter_selected).getVisibility());
        // Only the picked item shows its selection mark.
        assertEquals(View.INVISIBLE, filter.findViewById(R.id.filterOriginal).findViewById(R.id.filter_selected).getVisibility());
        TestDevice.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 30000);
        // Filtered thumbnails are written to the cache as thm_irish_0.jpg, thm_irish_1.jpg, one
        // per clip index.
        assertEquals(List.of(cache + "/thm_irish_0.jpg", cache + "/thm_irish_1.jpg"), shownThumbnails());
        for (int i = 0; i < 2; i++) {
            Bitmap filtered = BitmapFactory.decodeFile(cache + "/thm_irish_" + i + ".jpg");
            Bitmap original = BitmapFactory.decodeFile(originals.get(i));
            assertEquals(original.getWidth(), filtered.getWidth());
            // The filtered picture keeps the width but not the pixels.
            assertFalse(original.sameAs(filtered));
        }
        assertEquals(FilterList.FILTER_IRISH, complete().getIntExtra("filter", -1));

        filter.findViewById(R.id.filterOriginal).performClick();
        // Picking Original brings back the clip thumbnails, and Complete sends filter 0.
        assertEquals(originals, shownThumbnails());
        assertEquals(View.INVISIBLE, irish.findViewById(R.id.filter_selected).getVisibility());
        Intent encoding = complete();
        assertEquals(EncodingActivity.class.getName(), encoding.getComponent().getClassName());
        assertEquals(0, encoding.getIntExtra("filter", -1));
        assertEquals(320, encoding.getIntExtra("vWidth", 0));
        assertEquals(240, encoding.getIntExtra("vHeight", 0));
        // Defaults: no start title with empty text, and the start date on and set to today.
        assertFalse(encoding.getBooleanExtra("startbool", true));
        assertEquals("", encoding.getStringExtra("starttext"));
        assertTrue(encoding.getBooleanExtra("datefrombool", false));
        assertEquals(today, encoding.getStringExtra("datefromtext"));
    }

    @Test
    public void theStartTitleIsTypedAndDrawnOnATransparentPicture() throws Exception {
        CheckBox check = filter.findViewById(R.id.startTitle_checkbox);
        check.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CreditTitleDialog);
        EditText edit = dialog.findViewById(R.id.creditdial_edittext);
        type(edit, "Trip_ 2026여행");
        assertEquals("Trip 2026", edit.getText().toString());
        dialog.findViewById(R.id.main_newsel_acc).performClick();

        assertTrue(check.isChecked());
        assertEquals("Trip 2026", text(R.id.startTitle_textview));
        Bitmap title = BitmapFactory.decodeFile(FilepathManager.getInstance().getCacheFilePath() + "/title.png");
        assertEquals(320, title.getWidth());
        assertEquals(240, title.getHeight());
        // >>> 24 takes the alpha byte: the corner stays transparent, while some pixel on the
        // middle row, y = 120, is drawn.
        assertEquals(0, title.getPixel(0, 0) >>> 24);
        boolean drawn = false;
        for (int x = 0; x < 320 && !drawn; x++) drawn = (title.getPixel(x, 120) >>> 24) != 0;
        assertTrue(drawn);
        Intent encoding = complete();
        assertTrue(encoding.getBooleanExtra("startbool", false));
        assertEquals("Trip 2026", encoding.getStringExtra("starttext"));

        // Unticking clears the row and turns startbool off.
        check.performClick();
        assertEquals("", text(R.id.startTitle_textview));
        assertFalse(complete().getBooleanExtra("startbool", true));
    }

    @Test
    public void theCreditAndItsDatesShowInTheirRows() throws Exception {
        filter.findViewById(R.id.creditTitle_checkbox).performClick();
        Dialog credit = ShadowDialog.getLatestDialog();
        ((EditText) credit.findViewById(R.id.creditdial_edittext)).setText("Busan with Mina");
        credit.findViewById(R.id.main_newsel_acc).performClick();
        assertEquals("Busan with Mina", text(R.id.creditTitle_textview));

        assertEquals(today, text(R.id.datefrom_textview));
        filter.findViewById(R.id.btn_filter_pickdatefrom).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.btn_datetab_month).performClick();
        // Month tags count from zero, so month_2 shows as "Mar" and day_14 as "14"; the year stays
        // the current one.
        picker.findViewById(R.id.month_table).findViewWithTag("month_2").performClick();
        picker.findViewById(R.id.btn_datetab_day).performClick();
        picker.findViewById(R.id.day_table).findViewWithTag("day_14").performClick();
        assertEquals("Mar", ((TextView) picker.findViewById(R.id.date_monthtext)).getText().toString());
        assertEquals("14", ((TextView) picker.findViewById(R.id.date_daytext)).getText().toString());
        picker.findViewById(R.id.main_newsel_acc).performClick();
        String from = Calendar.getInstance().get(Calendar.YEAR) + ".03.14";
        assertEquals(from, text(R.id.datefrom_textview));

        // The 31st, then a month of 30 days: the day becomes the 30th, as the picker shows.
        filter.findViewById(R.id.btn_filter_pickdatefrom).performClick();
        Dialog shorter = ShadowDialog.getLatestDialog();
        shorter.findViewById(R.id.day_table).findViewWithTag("day_31").performClick();
        // Day 31 picked first, then month_3 (April): the day drops to 30, giving year.04.30.
        shorter.findViewById(R.id.month_table).findViewWithTag("month_3").performClick();
        assertEquals("30", ((TextView) shorter.findViewById(R.id.date_daytext)).getText().toString());
        shorter.findViewById(R.id.main_newsel_acc).performClick();
        from = Calendar.getInstance().get(Calendar.YEAR) + ".04.30";
        assertEquals(from, text(R.id.datefrom_textview));

        filter.findViewById(R.id.btn_filter_pickdateto).performClick();
        Dialog cancelled = ShadowDialog.getLatestDialog();
        cancelled.findViewById(R.id.month_table).findViewWithTag("month_5").performClick();
        // The decline button cancels, so the end date keeps today.
        cancelled.findViewById(R.id.main_newsel_dec).performClick();
        assertEquals(today, text(R.id.dateto_textview));
        // Ticking the end-date box makes Complete send datetobool true.
        filter.findViewById(R.id.dateto_checkbox).performClick();

        Intent encoding = complete();
        assertTrue(encoding.getBooleanExtra("titlebool", false));
        assertEquals("Busan with Mina", encoding.getStringExtra("titletext"));
        assertEquals(from, encoding.getStringExtra("datefromtext"));
        assertTrue(encoding.getBooleanExtra("datetobool", false));
        assertEquals(today, encoding.getStringExtra("datetotext"));
    }

    @Test
    public void pickedMusicIsCopiedAndTheVolumesAreShared() throws Exception {
        File song = phone.newFile("song.mp3");
        // A 4 s tone at 660 Hz.
        TestDevice.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=660", "-t", "4", song.getPath());
        ShadowActivity.IntentForResult picker = musicPicker();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("audio/*", picker.intent.getType());
        shadowOf(filter).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));

        // The picked file is copied byte for byte into the media folder as BGM.mp3, while the row
        // shows the original name.
        File copied = new File(FilepathManager.getInstance().getMediaFilePath(), "BGM.mp3");
        assertEquals("BGM.mp3", FilepathManager.getInstance().getBGMFileName());
        assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(copied.toPath()));
        assertEquals("song.mp3", text(R.id.bgmselect_textview));
        assertEquals(View.VISIBLE, filter.findViewById(R.id.volumeset_layout).getVisibility());
        ((SeekBar) filter.findViewById(R.id.sound_rangebar)).setProgress(70);
        // The bar splits 100 between the two: 70 for the music leaves 30 for the clips.
        assertEquals("70", text(R.id.bgmvolume_text));
        assertEquals("30", text(R.id.videovolume_text));
        Intent mixed = complete();
        assertTrue(mixed.getBooleanExtra("bgmbool", false));
        assertTrue(mixed.getBooleanExtra("videosoundbool", false));
        assertEquals(70, mixed.getIntExtra("bgmvolume", 0));
        assertEquals(30, mixed.getIntExtra("videoVolume", 0));

        // Unticking the clips' sound hides the volume bar and sends videosoundbool false.
        filter.findViewById(R.id.videosound_checkbox).performClick();
        assertEquals(View.GONE, filter.findViewById(R.id.volumeset_layout).getVisibility());
        assertFalse(complete().getBooleanExtra("videosoundbool", true));
    }

    @Test
    public void musicCheckedWithoutAFileStopsComplete() {
        ShadowActivity.IntentForResult picker = musicPicker();
        // A cancelled pick with no data puts back the unselected label; Complete then starts
        // nothing and shows the bgmSetError toast.
        shadowOf(filter).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.bgmunsel_text), text(R.id.bgmselect_textview));
        assertNull(complete());
        assertEquals(app.getString(R.string.bgmSetError), TestDevice.toast());
    }
}
