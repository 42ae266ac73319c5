/*
 * Launches the app under Robolectric through AppRun and checks where the splash screen leads: a
 * default run reaches ACIntro, and a run built from a version string shows a dialog with the
 * lApplicationNeedsUpdate text while ACSplash stays current.
 */
package gr.dorveria.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import gr.dorveria.AppRun;
import gr.dorveria.R;
import gr.dorveria.bambasclient.activities.ACIntro;
import gr.dorveria.bambasclient.activities.ACSplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The splash screen's version check against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    @Test
    public void currentAppGoesOnToTheIntro() {
        AppRun run = new AppRun();
        run.launch();
        run.await(ACIntro.class);
        // The whole request line is compared as text, so any change to a parameter's value or
        // order fails this check.
        assertTrue(AppRun.server().log().contains("<- /app/17 {protocolid=0, version=15, apiid=API_ID_PLACEHOLDER, apikey=API_KEY_PLACEHOLDER, eop=}"));
    }

    @Test
    public void outdatedAppGetsTheUpdateDialog() {
        AppRun run = new AppRun("version|10|16");
        run.launch();
        // The null check comes first because, while the condition is polled, there may be no
        // dialog yet.
        run.until("the update dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(run.current().getString(R.string.lApplicationNeedsUpdate),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        run.settle(300);
        // The app is still on the splash screen after settling, so the dialog did not lead on to
        // another activity.
        assertTrue(run.current() instanceof ACSplash);
    }
}
