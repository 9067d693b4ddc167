/*
 * Wraps the in-app billing service binder for one app. startSetup binds the service and stores the
 * connected interface in mService, which the inventory, purchase and consume calls then use, so
 * those calls need setup to have reported a connection first. A purchase is split across two
 * calls: launchPurchaseFlow remembers the request code, listener and item type, and
 * handleActivityResult later matches the activity result against them, parses the purchase and
 * checks its RSA signature with the public key given at construction. Results are IabResult
 * values: service codes pass through unchanged, and negative codes mark failures seen by this
 * helper. Every listener call except the connected-setup one is posted to mHandler, so it runs on
 * the main thread after the caller returns.
 */
package plugin.inApp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Talks to the in-app billing service (API 3): setup, inventory, purchase flow, signature check and consumption.
 * Listeners are called on the main looper.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Codes made by this helper are negative, unlike the service codes used here (0 and 3).
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String TAG = "IabHelper";

    boolean mDebugLog = false;
    boolean mAsyncInProgress = false;
    Context mContext;
    IInAppBillingService mService;
    String mSignatureBase64;
    /**
     * mRequestCode, mPurchasingItemType and mPurchaseListener hold the one purchase in flight. A
     * second launchPurchaseFlow overwrites them, and handleActivityResult never clears them, so a
     * repeated result with the same code is handled again.
     */
    int mRequestCode;
    String mPurchasingItemType;
    OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Bound to the main looper, so posted work runs on the main thread even when a method is
     * called from another thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept instead of the one passed in, so the service binding and
        // package name do not depend on an activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        ServiceConnection serviceConn = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                // Later calls then see null in mService until the service connects again.
                mService = null;
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // Asks whether API version 3 supports one-time items. The service's code, or
                    // -1001 on a binder failure, goes to the listener as is, so 0 means ready.
                    response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                listener.onIabSetupFinished(new IabResult(response, "Billing v3 support checked."));
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // A false return means no connection will come, so the failure is posted instead. On true,
        // the listener is called only from onServiceConnected.
        if (!mContext.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE)) {
            mHandler.post(new Runnable() {
                public void run() {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                }
            });
        }
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        mAsyncInProgress = true;
        // Posted to the main looper, so the binder calls run there and not on a background thread;
        // the listener sees the result after queryInventoryAsync has returned.
        mHandler.post(new Runnable() {
            public void run() {
                Inventory inv = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                try {
                    // A null continuation token asks for the first page, and no later page is
                    // requested.
                    Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                    int response = ownedItems.getInt(RESPONSE_CODE);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(response, "Error refreshing inventory (querying owned items).");
                    } else {
                        // Each entry is purchase JSON. One malformed entry aborts the loop with a
                        // JSONException, leaving inv holding the entries parsed so far.
                        for (String data : ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                            inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data));
                        }
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                mAsyncInProgress = false;
                listener.onQueryInventoryFinished(result, inv);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult result;
        try {
            // On an OK code the purchase screen is started and the method returns without calling
            // the listener, because the answer comes through handleActivityResult. Any other code
            // is reported at once.
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                // These must be stored before the intent starts, since handleActivityResult reads
                // them when the result arrives.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                mPurchasingItemType = itemType;
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        }
        purchaseFinished(listener, result, null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are left to the caller, which learns this from the false
        // return.
        if (requestCode != mRequestCode) {
            return false;
        }
        IabResult result;
        Purchase purchase = null;
        // Checks run in order: cancellation, missing data, a non-zero RESPONSE_CODE, then parsing
        // and signature. An intent without RESPONSE_CODE reads as 0 and so counts as success.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (data.getIntExtra(RESPONSE_CODE, 0) != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(data.getIntExtra(RESPONSE_CODE, 0), "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (mDebugLog) {
                Log.d(TAG, "Purchase data: " + purchaseData + " signature: " + signature);
            }
            try {
                // Parsing comes before verification so that a failed check can name the sku. With
                // bad JSON, purchase stays null and the listener gets -1002.
                purchase = new Purchase(mPurchasingItemType, purchaseData);
                result = verifyPurchase(purchaseData, signature)
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                        : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        purchaseFinished(mPurchaseListener, result, purchase);
        return true;
    }

    boolean verifyPurchase(String signedData, String signature) {
        try {
            // Verifies the exact bytes of the purchase JSON against the Base64 X.509 public key.
            // Malformed Base64, or a key or signature the provider rejects, yields false rather
            // than an exception.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    void purchaseFinished(final OnIabPurchaseFinishedListener listener, final IabResult result, final Purchase purchase) {
        // Always posts, even from the main thread, so the listener never runs inside
        // launchPurchaseFlow or handleActivityResult.
        mHandler.post(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        mAsyncInProgress = true;
        mHandler.post(new Runnable() {
            public void run() {
                // Starts as success and is replaced by the failure carried in IabException, so the
                // listener gets exactly one result along with the same purchase.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                try {
                    consumeSamplePurchase(purchase.getToken());
                } catch (IabException e) {
                    result = e.getResult();
                }
                mAsyncInProgress = false;
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    public void consumeSamplePurchase(String purchaseToken) throws IabException {
        int response;
        try {
            // A binder failure is folded into -1001 so that every failure leaves through the same
            // IabException.
            response = mService.consumePurchase(3, mContext.getPackageName(), purchaseToken);
        } catch (RemoteException e) {
            response = IABHELPER_REMOTE_EXCEPTION;
        }
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(new IabResult(response, "Error consuming " + purchaseToken));
        }
    }

    public Bundle restorePurchaseProduct(String packageName) {
        try {
            // Returns null instead of throwing when the service is not connected or the call
            // fails. Otherwise the raw Bundle comes back, queried with the package name the caller
            // supplies.
            return mService == null ? null : mService.getPurchases(3, packageName, ITEM_TYPE_INAPP, null);
        } catch (RemoteException e) {
            return null;
        }
    }
}
