package gr.dorveria;

import android.app.Activity;

import gr.dorveria.bambasclient.activities.ACIntro;
import gr.dorveria.bambasclient.activities.ACLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's start command runs it. It plays the host's part (Robolectric is the
 * host here): points the app at the stand-in server on -Dstandin.port, gives the phone a device
 * id, launches the app from its launcher and prints each screen it reaches until it settles on
 * the intro or the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        AppRun.pointAt(Integer.getInteger("standin.port", 8089));
        AppRun run = new AppRun(false);
        run.print = true;
        run.launch();
        run.until("the intro or the login screen", () -> {
            Activity a = run.current();
            return a instanceof ACIntro || a instanceof ACLogin;
        });
        System.out.println("SETTLED ON " + run.describe());
    }
}
