/*
 * Tests the in-app billing plugin two ways: through Lua scripts run by CoronaSimulator, whose
 * listener prints name, phase and value tab-separated, and through direct calls on INAPP and
 * IabHelper. Both run against BillingService, where owned skus are set up front or added mid-test.
 * Results reach listeners through posted main-looper work, so each step that should produce one is
 * followed by CoronaSimulator.idle or answer.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.BillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import plugin.inApp.INAPP;
import plugin.inApp.IabHelper;
import plugin.inApp.IabResult;
import plugin.inApp.Purchase;

/** plugin.inApp driven from Lua, and INAPP from Java, against the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InAppTest {
    /**
     * A plain activity for the direct tests; purchase flows started on it are read back from its
     * shadow's last intent sender request.
     */
    private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    private final String packageName = RuntimeEnvironment.getApplication().getPackageName();

    private static void purchase(String sku, String prodType, String... owned) throws Exception {
        CoronaSimulator.startLua("local inApp = require 'plugin.inApp'\n"
                + "inApp.init(function(e) print('event', e.name, e.phase, e.value) end)\n"
                + "inApp.purchase('" + sku + "', 'inapp', 'payload', '" + prodType + "')", owned);
    }

    private static String printed() {
        return CoronaSimulator.printed.toString();
    }

    private Intent paid(String purchaseData, String signature) {
        // No RESPONSE_CODE extra is set, so IabHelper reads 0 and treats the result as paid.
        return new Intent().putExtra("INAPP_PURCHASE_DATA", purchaseData).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    private BillingService init(String... owned) throws Exception {
        BillingService billing = CoronaSimulator.bind(owned);
        // Idling runs the service connection and anything INAPP posts before the test goes on.
        INAPP.init(game, false, (result, inventory) -> { });
        CoronaSimulator.idle();
        return billing;
    }

    @Test
    public void initConsumesALeftOverTestPurchase() throws Exception {
        CoronaSimulator.startLua("require('plugin.inApp').init(print)", "android.test.purchased");
        assertTrue(CoronaSimulator.billing.owned.isEmpty());
        assertEquals("Checking", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        purchase("gem", "0");
        CoronaSimulator.answer(Activity.RESULT_CANCELED, null);
        // The value field is empty here, as the tab right before the newline shows.
        assertTrue(printed(), printed().contains("event\tPurchase\tcancelled\t\n"));
    }

    @Test
    public void purchaseOfAnOwnedSkuIsOwned() throws Exception {
        // BillingService refuses a buy intent for a sku that is already owned, and the plugin is
        // expected to report that as owned.
        purchase("gem", "0", "gem");
        assertTrue(printed(), printed().contains("event\tPurchase\towned\t"));
    }

    @Test
    public void paidTestPurchaseWithProdType1IsConsumedThenPurchased() throws Exception {
        purchase("android.test.purchased", "1");
        // Added after the purchase starts, so the consume step that follows has something to
        // remove.
        CoronaSimulator.billing.owned.add("android.test.purchased");
        // The signature is left empty. The test sku is still expected to end purchased and
        // consumed, while gem in the next test is expected to fail.
        CoronaSimulator.answer(Activity.RESULT_OK, paid(BillingService.purchaseData(packageName, "android.test.purchased"), ""));
        assertTrue(CoronaSimulator.billing.owned.isEmpty());
        assertTrue(printed(), printed().contains("event\tPurchase\tpurchased\tandroid.test.purchased\n"));
    }

    @Test
    public void paidPurchaseOfAnotherSkuFailsTheSignatureCheck() throws Exception {
        purchase("gem", "0");
        CoronaSimulator.answer(Activity.RESULT_OK, paid(BillingService.purchaseData(packageName, "gem"), ""));
        assertTrue(printed(), printed().contains("event\tPurchase\tfailed\tgem\n"));
    }

    @Test
    public void purchaseProductReportsTheActivityResultToItsListener() throws Exception {
        init();
        List<IabResult> results = new ArrayList<>();
        INAPP.purchaseProduct("gem", "payload", (result, purchase) -> results.add(result));
        // The request code is taken from what INAPP actually launched, so the result matches
        // without the test knowing which code INAPP chose.
        INAPP.onActivityResult(shadowOf(game).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
        CoronaSimulator.idle();
        assertEquals(IabHelper.IABHELPER_USER_CANCELLED, results.get(0).getResponse());
    }

    @Test
    public void restoreProductAndGetItemsTellTheOwnedSkus() throws Exception {
        init("gem");
        assertTrue(INAPP.restoreProduct("gem"));
        assertFalse(INAPP.restoreProduct("coin"));
        assertEquals(asList("gem"), INAPP.getItems("gem"));
    }

    @Test
    public void consumeProductAndConsumeSampleProductRemoveThePurchases() throws Exception {
        BillingService billing = init("gem", "android.test.purchased");
        // BillingService's purchase JSON carries the token that its consumePurchase accepts for
        // gem.
        INAPP.consumeProduct(new Purchase("inapp", BillingService.purchaseData(packageName, "gem")), "gem", (p, r) -> { });
        CoronaSimulator.idle();
        INAPP.consumeSampleProduct(game);
        assertTrue(billing.owned.isEmpty());
    }

    @Test
    public void queryInventoyConsumesALeftOverTestPurchase() throws Exception {
        BillingService billing = init();
        billing.owned.add("android.test.purchased");
        // The test sku is added after init, so only this later query can have consumed it.
        INAPP.queryInventoy();
        CoronaSimulator.idle();
        assertTrue(billing.owned.isEmpty());
        assertEquals("Checking", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseSignatureIsCheckedAgainstThePublicKey() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        CoronaSimulator.bind();
        IabHelper helper = new IabHelper(game, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT));
        helper.startSetup(result -> { });
        CoronaSimulator.idle();
        List<IabResult> results = new ArrayList<>();
        helper.launchPurchaseFlow(game, "gem", 7, (result, purchase) -> results.add(result), "payload");
        String data = BillingService.purchaseData(packageName, "gem");
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);
        // Code 8 differs from the 7 passed to launchPurchaseFlow, so it is ignored and adds no
        // result.
        assertFalse(helper.handleActivityResult(8, Activity.RESULT_OK, paid(data, signature)));
        assertTrue(helper.handleActivityResult(7, Activity.RESULT_OK, paid(data, signature)));
        // Data altered after signing must fail verification; the same request code is handled
        // again because the helper keeps it.
        assertTrue(helper.handleActivityResult(7, Activity.RESULT_OK, paid(data.replace("gem", "coin"), signature)));
        CoronaSimulator.idle();
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_OK, results.get(0).getResponse());
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, results.get(1).getResponse());
        // Only the two results for code 7 arrive: the first verified, the second not.
        assertEquals(2, results.size());
    }
}
