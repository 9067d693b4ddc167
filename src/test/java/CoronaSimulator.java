import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingService;
import com.ansca.corona.CoronaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part: binds the billing stand-in, runs a main.lua in CoronaActivity, launches the activities that the
 * plugins start and answers the buy page. As a test it starts -Dmain.lua, answers unpaid and ends the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class CoronaSimulator {
    static BillingService billing;

    static ActivityController<CoronaActivity> start(String mainLua) throws Exception {
        billing = new BillingService(RuntimeEnvironment.getApplication());
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "BillingService"), billing);
        ActivityController<CoronaActivity> corona =
                Robolectric.buildActivity(CoronaActivity.class, new Intent().putExtra("main", mainLua)).setup();
        idle(Activity.RESULT_CANCELED, null);
        return corona;
    }

    /** Runs the main looper; each activity that is started is launched, and its buy page answers resultCode and data. */
    static void idle(int resultCode, Intent data) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (started.getComponent() == null) {
                continue; // the buy page, answered below
            }
            Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, started).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentSenderRequest buyPage = shadowOf(activity).getLastIntentSenderRequest();
            if (buyPage != null) {
                shadowOf(activity).callOnActivityResult(buyPage.requestCode, resultCode, data);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    @Test
    public void run() throws Exception {
        start(System.getProperty("main.lua")).destroy();
    }
}
