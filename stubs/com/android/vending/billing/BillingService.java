// Stand-in for Google Play's billing service (not rebuilt): holds the owned purchases and takes no payment, so nothing
// is owned unless a caller adds it to owned. Purchase tokens are "inapp:<package>:<sku>".
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class BillingService extends IInAppBillingService.Stub {
    public final Set<String> owned = new LinkedHashSet<>();
    private final Context context;

    public BillingService(Context context) {
        this.context = context;
    }

    public static String purchaseData(String packageName, String sku) {
        return "{\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku
                + "\",\"purchaseState\":0,\"purchaseToken\":\"inapp:" + packageName + ":" + sku + "\"}";
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Fixed 0 for any API version and item type, whereas Google Play's service checks them and
        // can answer with an error code.
        return 0;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        if (owned.contains(sku)) {
            bundle.putInt("RESPONSE_CODE", 7);
        } else {
            Intent buyPage = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyPage, PendingIntent.FLAG_IMMUTABLE));
        }
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        for (String sku : owned) {
            data.add(purchaseData(packageName, sku));
        }
        // No RESPONSE_CODE or signature list is added, though Google Play's service returns both.
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        String prefix = "inapp:" + packageName + ":";
        return purchaseToken.startsWith(prefix) && owned.remove(purchaseToken.substring(prefix.length())) ? 0 : 8;
    }
}
