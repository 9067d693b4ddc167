/*
 * Keeps one IabHelper and its Context in static fields shared across the app. Because of this,
 * init must run first, since most other methods dereference mHelper directly; restoreProduct
 * instead creates the helper when it is missing. init starts billing setup and, once setup
 * succeeds, queries the inventory with the caller's listener. Purchases, consumption and the
 * default inventory listener all use the same helper. purchaseProduct and both consume methods do
 * nothing while mHelper.mAsyncInProgress is set.
 */
package plugin.inApp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

public class INAPP {
    static IabHelper mHelper;
    static Context context;
    static String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    static onPurhcaseListener onPurhcaseListener;
    static ArrayList<String> Consumable = new ArrayList<>();
    static ArrayList<String> nonConsumable = new ArrayList<>();

    public interface onPurhcaseListener {
        public void onSuccess(String sku, Inventory inventory);

        public void onFauiler(String massage);
    }

    /**
     * SKU is stored even when no flow starts. Context is cast to Activity, so init must have been
     * given an Activity.
     */
    public static void purchaseProduct(String sku, String payload, IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener) {
        SKU = sku;
        if (!mHelper.mAsyncInProgress) {
            mHelper.launchPurchaseFlow((Activity) context, SKU, RC_REQUEST, purchaseFinishedListener, payload);
        }
    }

    /**
     * Compares each owned SKU by exact equality: owned ["gems", "coins_100"] with SKU "coins_100"
     * matches at index 1 and returns true. A null bundle or a RESPONSE_CODE other than 0 gives
     * false.
     */
    public static boolean restoreProduct(String SKU) {
        if (mHelper == null) {
            System.out.println("Context" + context);
            mHelper = new IabHelper(context, base64EncodedPublicKey);
        }
        Bundle ownedItems = mHelper.restorePurchaseProduct(context.getPackageName());
        if (ownedItems != null) {
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                for (int i = 0; i < ownedSkus.size(); i++) {
                    if (ownedSkus.get(i).equals(SKU)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same query as restoreProduct, but returns the whole owned list, or null for a nonzero
     * RESPONSE_CODE. It does not create the helper or null-check the bundle.
     */
    public static ArrayList<String> getItems(String SKU) {
        Bundle ownedItems = mHelper.restorePurchaseProduct(context.getPackageName());
        int response = ownedItems.getInt("RESPONSE_CODE");
        if (response == 0) {
            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            return ownedSkus;
        }
        return null;
    }

    public static void queryInventoy() {
        mHelper.queryInventoryAsync(mGotInventoryListener);
    }

    /**
     * Used by purchaseProduct; GoogleIabActivity passes 1001 instead.
     */
    static final int RC_REQUEST = 10001; // (arbitrary) request code for the
    // purchase flow

    static void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
    }

    /**
     * The SKU argument is not used; only the Purchase decides what is consumed, and the call is
     * dropped while another async operation runs.
     */
    public static void consumeProduct(Purchase purchase, String SKU, IabHelper.OnConsumeFinishedListener mConsumeFinishedListener) {
        if (!mHelper.mAsyncInProgress) {
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        }
    }

    public static void consumeSampleProduct(Context context) {
        // For package com.example.app the token is "inapp:com.example.app:android.test.purchased";
        // an IabException is only printed.
        String purchaseToken = "inapp:" + context.getPackageName() + ":android.test.purchased";
        if (!mHelper.mAsyncInProgress) {
            try {
                mHelper.consumeSamplePurchase(purchaseToken);
            } catch (IabException e) {
                e.printStackTrace();
            }
        }

    }

    static boolean mIsPremium = false;
    static String SKU = "";
    static String TAG = "INAPP VERSION 3";

    /**
     * Replaces any earlier helper and context. The listener passed in, not the static
     * mGotInventoryListener, receives the first inventory query. An IllegalStateException from
     * startSetup is caught and ignored.
     */
    public static void init(Context cont, boolean enableDebugging, final IabHelper.QueryInventoryFinishedListener mGotInventoryListener) {
        context = cont;
        mHelper = new IabHelper(context, base64EncodedPublicKey);
        // Turn on debug logging if requested by the caller.

        mHelper.enableDebugLogging(enableDebugging);

        Log.d(TAG, "Starting setup.");
        try {
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.d(TAG, "Setup finished.");
                    if (!result.isSuccess()) {
                        complain("Problem setting up in-app billing: " + result);
                        return;
                    }

                    if (mHelper != null) {
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    }

                }
            });
        } catch (IllegalStateException e) {

        }
    }

    /**
     * Default listener for queryInventoy: on success it consumes the test purchase if the
     * inventory holds one, then shows a toast whatever the consume result.
     */
    static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            } else {
                Log.d(TAG, "Query inventory was successful.");
                Purchase testPurchase = inventory
                        .getPurchase("android.test.purchased");
                if (testPurchase != null) {

                    // consume the owned test purchase
                    mHelper.consumeAsync(
                            inventory.getPurchase("android.test.purchased"),
                            new IabHelper.OnConsumeFinishedListener() {
                                @Override
                                public void onConsumeFinished(Purchase purchase,
                                                              IabResult result) {
                                    Toast.makeText(context, "Checking", Toast.LENGTH_LONG).show();
                                }
                            });

                }
            }

        }
    };

    /**
     * Returns at once when no helper exists; otherwise only results the helper claims as its own
     * are logged.
     */
    public static void onActivityResult(int requestCode, int resultCode,
                                        Intent data) {
        if (mHelper == null)
            return;

        // Pass on the activity result to the helper for handling
        if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }
}
