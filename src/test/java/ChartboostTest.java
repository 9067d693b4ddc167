/*
 * Tests the ad plugin end to end by running short Lua scripts in the simulated CoronaActivity,
 * then checking what the Lua listener prints and which dialogs appear. Each event is printed as
 * tab-separated fields: phase, status, location and the loaded flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;

import com.ansca.corona.CoronaActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** plugin.chartboost driven from Lua, as a game does. */
@RunWith(RobolectricTestRunner.class)
public class ChartboostTest {
    private static ActivityController<CoronaActivity> start(String appId, String code) throws Exception {
        // The script requires the plugin, defines a global listener that also forwards to onEvent
        // when a test defines one, initialises with the given app id, then runs the test code.
        // Because the listener is global, the tested code can re-init with it.
        return CoronaSimulator.startLua("cb = require 'plugin.chartboost'\nfunction listener(e) print('event', e.phase,"
                + " e.status, e.locationToReturn, e.adLoaded) if onEvent then onEvent(e) end end\ncb.init('" + appId
                + "', 'signature', listener)\n" + code);
    }

    private static String printed() {
        return CoronaSimulator.printed.toString();
    }

    @Test
    public void cacheSendsACacheEvent() throws Exception {
        start("id", "cb.cache('a')");
        // print separates its arguments with tabs, so this matches phase cache, status true and
        // location a.
        assertTrue(printed(), printed().contains("event\tcache\ttrue\ta"));
    }

    @Test
    public void showShowsTheAdWhoseButtonsClickOrCloseIt() throws Exception {
        start("id", "cb.show('b')\ncb.show('c')");
        List<Dialog> ads = ShadowDialog.getShownDialogs();
        assertEquals(2, ads.size());
        ((AlertDialog) ads.get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CoronaSimulator.idle();
        assertTrue(printed(), printed().contains("event\tclick"));
        assertFalse(printed(), printed().contains("event\tclose"));
        ((AlertDialog) ads.get(1)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        CoronaSimulator.idle();
        assertTrue(printed(), printed().contains("event\tclose"));
    }

    @Test
    public void aLoadAfterAFailedOneSaysTheAdLoaded() throws Exception {
        // onEvent re-inits on each non-cache event, with an empty app id after a click and 'id'
        // after a close, then caches location a. The assertion expects a later cache event whose
        // loaded flag is true.
        start("id", "cb.show('b')\ncb.show('c')\nfunction onEvent(e) if e.phase ~= 'cache' then"
                + " cb.init(e.phase == 'click' and '' or 'id', 'signature', listener) cb.cache('a') end end");
        List<Dialog> ads = ShadowDialog.getShownDialogs();
        ((AlertDialog) ads.get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // the next load fails
        CoronaSimulator.idle();
        ((AlertDialog) ads.get(1)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // the next one loads
        CoronaSimulator.idle();
        assertTrue(printed(), printed().contains("event\tcache\ttrue\ta\ttrue"));
    }

    @Test
    public void hideRightAfterShowKeepsTheAdFromShowing() throws Exception {
        start("id", "cb.show('b')\ncb.hide()");
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void withoutAnAppIdNoAdLoads() throws Exception {
        start("", "cb.cache('a')\ncb.show('a')");
        assertFalse(printed(), printed().contains("event"));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void memoryPrintPrintsTheMemoryInUse() throws Exception {
        start("id", "cb.memoryPrint()");
        // (?s) lets .* cross line breaks, so this only needs some line ending with a positive
        // usedSize.
        assertTrue(printed(), printed().matches("(?s).*usedSize: [1-9][0-9]*\n.*"));
    }

    @Test
    public void endingTheCoronaActivityEndsTheProcess() throws Exception {
        start("id", "").destroy();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
