/*
 * Parses the JSON the billing service returns for one purchase, keeping the raw text and the item
 * type the caller gives.
 */
package plugin.inApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, parsed from the purchase data (JSON) that the billing service gives.
 */
public class Purchase {
    String mItemType;
    String mOriginalJson;
    String mSku;
    int mPurchaseState;
    String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        // Only text that is not a JSON object throws. Missing fields give an empty sku or token
        // and a purchase state of 0.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mPurchaseState = o.optInt("purchaseState");
        mToken = o.optString("purchaseToken");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
