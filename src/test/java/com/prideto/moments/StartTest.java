/*
 * Resolves the launch intent through the package manager and builds whatever activity that intent
 * names, instead of building MainActivity directly. The test then checks that the result is the
 * main screen, with new, gallery and information shown, and edit hidden because this test saves no
 * project.
 */
package com.prideto.moments;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Starts the app as the launcher does: from the manifest's MAIN/LAUNCHER intent. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherIntentOpensTheMainScreen() throws Exception {
        Application app = TestDevice.setUp();
        // The package manager returns the intent of the activity declared for MAIN/LAUNCHER in the
        // manifest.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();

        assertTrue(main instanceof MainActivity);
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_main_new).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_main_gallery).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_main_information).getVisibility());
        // The fresh preferences hold no saved project, so edit stays hidden but still takes up its
        // space.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.button_main_edit).getVisibility());
    }
}
