/*
 * Robolectric tests of the information screen, reached through the main screen's information
 * button. They check the version label, the license dialog text against the license.txt asset, the
 * chooser for a mailto message, and the intent for the store page. The last test also checks a
 * device where nothing can handle that intent.
 */
package com.prideto.moments;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InformationActivityTest {
    private InformationActivity inform;

    @Before
    public void setUp() throws Exception {
        TestDevice.setUp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_main_information).performClick();
        inform = TestDevice.next(main, InformationActivity.class);
    }

    @Test
    public void versionButtonShowsTheManifestVersion() {
        // The label shows the version name taken from the manifest.
        assertEquals("Version 1.0", ((Button) inform.findViewById(R.id.inform_btn_version)).getText().toString());
    }

    @Test
    public void licenseOpensADialogWithTheLicenseText() throws Exception {
        inform.findViewById(R.id.inform_btn_license).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String shown = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        try (InputStream is = inform.getAssets().open("license.txt")) {
            // The "\A" delimiter makes Scanner return the whole stream as one token, so the dialog
            // must show the full file unchanged.
            assertEquals(new Scanner(is).useDelimiter("\\A").next(), shown);
        }
        assertTrue(shown.contains("LGPL"));
    }

    @Test
    public void emailOpensAChooserForAMailtoMessage() {
        inform.findViewById(R.id.inform_btn_email).performClick();
        Intent chooser = shadowOf(inform).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual SENDTO intent in its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void ratingOpensTheStorePage() {
        inform.findViewById(R.id.inform_btn_rating).performClick();
        Intent rating = shadowOf(inform).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rating.getAction());
        assertEquals("market://details?id=com.prideto.moments", rating.getDataString());

        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves, so the second click tests how the screen handles a missing store.
        shadowOf(inform.getApplication()).checkActivities(true); // a phone with no store app
        inform.findViewById(R.id.inform_btn_rating).performClick();
        // The click must neither crash nor close the screen.
        assertFalse(inform.isFinishing());
    }
}
