import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingService;
import com.ansca.corona.CoronaActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part: binds the billing stand-in, runs a main.lua in CoronaActivity, launches the activities that the
 * plugins start and answers the buy page. As a test it starts -Dmain.lua, answers unpaid and ends the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class CoronaSimulator {
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    static BillingService billing;
    static Activity launched;

    static BillingService bind(String... owned) {
        billing = new BillingService(RuntimeEnvironment.getApplication());
        billing.owned.addAll(Arrays.asList(owned));
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "BillingService"), billing);
        return billing;
    }

    static ActivityController<CoronaActivity> start(String mainLua, String... owned) throws Exception {
        bind(owned);
        // Cleared so that answer() never replies to an activity from an earlier run.
        launched = null;
        ActivityController<CoronaActivity> corona =
                Robolectric.buildActivity(CoronaActivity.class, new Intent().putExtra("main", mainLua)).setup();
        // Idles so that posted work and any started activity run before the caller looks.
        idle();
        return corona;
    }

    /** Starts Lua code as main.lua, keeping what it prints in printed. */
    static ActivityController<CoronaActivity> startLua(String code, String... owned) throws Exception {
        File main = File.createTempFile("main", ".lua");
        main.deleteOnExit();
        Files.write(main.toPath(), code.getBytes());
        // Reset and redirected on each run, so printed holds only this run's output; autoflush
        // keeps it current.
        printed.reset();
        System.setOut(new PrintStream(printed, true));
        return start(main.getPath(), owned);
    }

    /** Runs the main looper, launching each activity that the plugins start. */
    static void idle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Loops until no started activity is left, since each one launched may start more.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null) { // not the buy page, which answer() answers
                Class<?> type = Class.forName(started.getComponent().getClassName());
                launched = Robolectric.buildActivity(type.asSubclass(Activity.class), started).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** Answers the buy page of the last launched activity, if it has one. */
    static void answer(int resultCode, Intent data) throws Exception {
        // No buy page was requested, e.g. the sku was already owned, so there is nothing to
        // answer.
        if (launched != null && shadowOf(launched).getLastIntentSenderRequest() != null) {
            shadowOf(launched).callOnActivityResult(
                    shadowOf(launched).getLastIntentSenderRequest().requestCode, resultCode, data);
            idle();
        }
    }

    @Test
    public void run() throws Exception {
        ActivityController<CoronaActivity> corona = start(System.getProperty("main.lua"));
        answer(Activity.RESULT_CANCELED, null);
        corona.destroy();
    }
}
