package gr.dorveria.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import gr.dorveria.AppRun;
import gr.dorveria.R;
import gr.dorveria.bambasclient.activities.ACDevice;
import gr.dorveria.bambasclient.activities.ACIntro;
import gr.dorveria.bambasclient.activities.ACLogin;
import gr.dorveria.bambasclient.activities.ACNavigation;
import gr.dorveria.bambasclient.activities.fragments.ACDeviceList;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device jobs, from the devices tab, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    @Test
    public void devicesTabListsTheOwnersDevices() {
        AppRun run = new AppRun();
        RecyclerView list = devicesTab(run);
        run.until("two rows", () -> list.getAdapter() != null && list.getChildCount() == 2);
        System.out.println("ROWS " + rowTexts(list));
    }

    /** Logs in as the owner from the launcher and returns the devices tab's list. */
    private RecyclerView devicesTab(AppRun run) {
        run.launch();
        run.await(ACIntro.class);
        run.tap(R.id.bSkip);
        run.await(ACLogin.class);
        run.type(R.id.edEmail, "owner@dorveria.test");
        run.type(R.id.edPassword, "Owner123");
        run.tap(R.id.bLogin);
        ACNavigation nav = run.await(ACNavigation.class);
        for (Fragment f : nav.getSupportFragmentManager().getFragments()) {
            if (f instanceof ACDeviceList) {
                return f.getView().findViewById(R.id.recyclerViewWifis);
            }
        }
        throw new AssertionError("no devices tab: " + run.describe());
    }

    private static String rowTexts(RecyclerView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            b.append(((TextView) row.findViewById(R.id.tvDeviceTitle)).getText()).append(" ")
                    .append(((TextView) row.findViewById(R.id.tvDeviceTemperature)).getText()).append("; ");
        }
        return b.toString();
    }
}
