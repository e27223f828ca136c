// Stand-in for the in-app billing helper and the store behind it (no billing service can be had
// here). It answers as the store does for a user who has paid nothing: setup succeeds, the
// inventory owns nothing and every purchase flow fails. Only a test's own call to setOwned marks
// a SKU as owned; then the inventory holds it and its purchase succeeds. The public key is not
// checked. Like the real service binding, every answer arrives later on the main looper, never
// inside the call.
package com.nortevex.homelib.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private static final Set<String> ownedSkus = new HashSet<String>();

    public boolean mSetupDone;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * For tests only: what the store would report after the user paid for sku (or refunded it).
     */
    public static void setOwned(String sku, boolean owned) {
        if (owned) {
            ownedSkus.add(sku);
        } else {
            ownedSkus.remove(sku);
        }
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
            }
        });
    }

    /**
     * This stub neither checks setup nor honours querySkuDetails; the library throws
     * IllegalStateException before setup is done and, when asked, also loads SKU details.
     */
    public void queryInventoryAsync(boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                for (String sku : ownedSkus) {
                    inventory.addPurchase(new Purchase(sku));
                }
                listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The store itself reports an already owned item as an error and, for others,
                // opens its purchase screen, whose result arrives through handleActivityResult.
                if (ownedSkus.contains(sku)) {
                    listener.onIabPurchaseFinished(new IabResult(IabResult.OK, "Success"), new Purchase(sku));
                } else {
                    listener.onIabPurchaseFinished(new IabResult(IabResult.ITEM_UNAVAILABLE, "Purchase failed"), null);
                }
            }
        });
    }

    /**
     * The stand-in starts no store activity, so no result is ever its own.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mSetupDone = false;
    }
}
