/*
 * Robolectric tests of the main screen's start-up and its new and edit buttons. A saved project is
 * stored in the app's shared preferences as the existVideo, videoWidth and videoHeight keys;
 * saveProject writes these before the activity is built so the screen reads them when it is
 * created. The tests follow the resolution dialog and the "start new" confirmation dialog through
 * to the CaptureActivity intent and its extras, and check what is written back to the preferences.
 */
package com.prideto.moments;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestDevice.setUp();
    }

    /**
     * The same preference file the app uses, named by the preference_file_key string.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    private void saveProject(int width, int height) {
        // commit writes synchronously, so the values are on disk before the activity is built
        // next.
        prefs().edit().putBoolean("existVideo", true).putInt("videoWidth", width).putInt("videoHeight", height).commit();
    }

    @Test
    public void editShowsOnceAProjectIsSaved() {
        saveProject(640, 480);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_main_edit).getVisibility());
    }

    @Test
    public void withoutStorageItWarnsAndFinishes() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Only create is run, because the storage check in onCreate already finishes the activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(app.getString(R.string.storageError), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void newListsTheCameraSizesAndStartsCaptureWithTheChosenOne() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_main_new).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        RadioGroup group = dialog.findViewById(R.id.resolution_radiogroup);
        // One radio button per camera size, in increasing order.
        assertEquals(2, group.getChildCount());
        assertEquals("320 x 240 - 4:3", ((RadioButton) group.getChildAt(0)).getText().toString());
        assertEquals("640 x 480 - 4:3", ((RadioButton) group.getChildAt(1)).getText().toString());
        // The larger size, 640 x 480, is preselected.
        assertTrue(((RadioButton) group.getChildAt(1)).isChecked());

        dialog.findViewById(R.id.resolution_acc).performClick();
        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
        // isNew is read with a default of false, so true here means the extra was actually set.
        assertTrue(capture.getBooleanExtra("isNew", false));
        assertEquals(640, capture.getIntExtra("vWidth", 0));
        assertEquals(480, capture.getIntExtra("vHeight", 0));
        // Choosing a size also saves it as the project, which is what makes the edit button appear
        // later.
        assertTrue(prefs().getBoolean("existVideo", false));
        assertEquals(640, prefs().getInt("videoWidth", 0));
        assertEquals(480, prefs().getInt("videoHeight", 0));
    }

    @Test
    public void cancellingTheResolutionDialogStartsNothing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_main_new).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.resolution_dec).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
        // Cancelling writes no project.
        assertFalse(prefs().getBoolean("existVideo", false));
    }

    @Test
    public void newWithASavedProjectAsksFirst() {
        saveProject(320, 240);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_main_new).performClick();

        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.main_newsel_string),
                ((TextView) ask.findViewById(R.id.main_newsel_text)).getText().toString());
        ask.findViewById(R.id.main_newsel_acc).performClick();
        assertFalse(ask.isShowing());
        // Accepting the confirmation replaces it with the resolution dialog, as if no project had
        // been saved.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ResolutionDialog);
    }

    @Test
    public void editStartsCaptureWithTheSavedSize() {
        saveProject(320, 240);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_main_edit).performClick();
        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
        // isNew is read with a default of true, so false means edit explicitly marked the project
        // as existing.
        assertFalse(capture.getBooleanExtra("isNew", true));
        // The size comes from the saved preferences.
        assertEquals(320, capture.getIntExtra("vWidth", 0));
        assertEquals(240, capture.getIntExtra("vHeight", 0));
    }
}
