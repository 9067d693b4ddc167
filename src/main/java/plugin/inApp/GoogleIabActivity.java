/*
 * Runs one Google Play purchase as its own activity. onCreate reads the purchase details from the
 * launching intent and starts the flow on the IabHelper held statically by LuaLoader.
 * onActivityResult hands the billing result back to that helper and closes the activity, and the
 * helper then calls mPurchaseFinishedListener. That listener reports outcomes as "Purchase" calls
 * to LuaLoader.CallLuaFunction with a status of owned, purchased, failed or cancelled. When
 * prodType is "1" it consumes the purchase first, and mConsumeFinishedListener sends "purchased"
 * instead.
 */
package plugin.inApp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class GoogleIabActivity extends Activity {

    /**
     * Each activity gets its own LuaLoader, used only to forward results to Lua; the billing
     * helper is the static LuaLoader.mHelper.
     */
    private LuaLoader luaLoader = new LuaLoader();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        System.out.println("onCreate Called");
        super.onCreate(savedInstanceState);
        // Each getString result replaces the field default set during construction, with null when
        // the key is missing from the extras.
        sku = getIntent().getExtras().getString("sku");
        itemType = getIntent().getExtras().getString("itemType");
        developerPayload = getIntent().getExtras().getString("developerPayload");
        prodType= getIntent().getExtras().getString("prodType");
        System.out.println("sku: "+sku);
        System.out.println("itemType: "+itemType);
        System.out.println("developerPayload: "+developerPayload);
        System.out.println("mHelper: "+LuaLoader.mHelper);
        // 1001 is the request code that comes back in onActivityResult; the outcome itself arrives
        // later through mPurchaseFinishedListener.
        LuaLoader.mHelper.launchPurchaseFlow(GoogleIabActivity.this, sku, itemType,
                1001, mPurchaseFinishedListener, developerPayload);
    }
    //  purchase details passed in through the launching intent
    String sku = null;
    String itemType = null;
    String developerPayload = null;
    String prodType = "0";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        System.out.println("onActivityResult Called");
        System.out.println("resultCode: "+resultCode+" requestCode: "+requestCode);
        // The default handling runs only when the helper reports the result is not its own;
        // finish() follows in both cases.
        if (!LuaLoader.mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            System.out.println("onActivityResult handled by IABUtil called.");
        }
        finish();
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            Log.e("TAG", "on Purchase Finished Listener: "+purchase);
            // finish() does not leave the method, so execution goes on to the logging below and
            // then to the final else, where a cancelled response is also reported.
            if(purchase == null)
            {
                Log.e("TAG", "Error purchasing called: " + result.getMessage());
                Log.e("TAG","Response Code: "+result.mResponse+" == 7");
                // 7: item already owned
                if ( result.mResponse == 7)
                {
                    luaLoader.CallLuaFunction("Purchase", "owned", "" + result.toString());
                }
                GoogleIabActivity.this.finish();
            }
            System.out.println("result called :"+purchase +" :: " + result+" :: "+result.getResponse());
            if(purchase != null)
            {   System.out.println("OnIabPurchaseFinishedListener called"+result);
                System.out.println("getItemType: ......."+purchase.getItemType());
                System.out.println("purchase: ......."+purchase);
                System.out.println("getPurchaseState....."+purchase.getPurchaseState());
                // The fixed test SKU skips the failure and cancel checks and goes straight to
                // consuming or reporting.
                if (purchase.getSku().equals("android.test.purchased"))
                {
                    System.out.println("purchase called: "+result.isSuccess() + " : prodType : "+prodType);
                    // With prodType "1", Lua hears "purchased" only once onConsumeFinished runs;
                    // any other value reports at once without consuming.
                    if (prodType.equals("1")) {
                        LuaLoader.mHelper.consumeAsync(purchase,
                                mConsumeFinishedListener);
                    }else
                    {
                        luaLoader.CallLuaFunction("Purchase", "purchased", purchase.getSku());
                    }
                }
                else
                {
                    System.out.println("purchase getSku "+purchase);
                    if (result.isFailure())
                    {
                        System.out.println("Error purchasing called: "+result);
                        luaLoader.CallLuaFunction("Purchase", "failed", purchase.getSku());
                        GoogleIabActivity.this.finish();
                    }
                    else if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED)
                    {
                        System.out.println("cancelled called");
                        luaLoader.CallLuaFunction("Purchase", "cancelled", purchase.getSku());
                        GoogleIabActivity.this.finish();
                    }
                    else if (result.isSuccess())
                    {
                        System.out.println("purchase called: "+result.isSuccess());
                        if (prodType.equals("1")) {
                            LuaLoader.mHelper.consumeAsync(purchase,
                                    mConsumeFinishedListener);
                        }else
                        {
                            luaLoader.CallLuaFunction("Purchase", "purchased", purchase.getSku());
                        }
                    }
                }
            }
            else
            {
                // Only a cancelled response is reported here; other responses without a purchase
                // reach Lua only through the owned case above.
                if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED)
                {
                    System.out.println("cancelled called");
                    luaLoader.CallLuaFunction("Purchase", "cancelled", "");
                    GoogleIabActivity.this.finish();
                }
            }
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
        // The result is not checked, so Lua gets "purchased" once consumption finishes either way.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            System.out.println("onConsumeFinished Called");
            luaLoader.CallLuaFunction("Purchase", "purchased", purchase.getSku());
        }
    };
}
