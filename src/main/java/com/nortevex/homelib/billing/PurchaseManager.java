/*
 * Tracks two in-app products, foreign authors and ads removal, on top of IabHelper. startSetup
 * records whether billing is usable, queryInventory refreshes both flags from the store, and the
 * purchase methods start the flow with RC_REQUEST. Each result is mirrored into fields and
 * persisted as booleans under "foreign" and "ads" in the activity's preferences. The public status
 * getters read those preferences, not the fields. The activity's results must be forwarded through
 * handleActivityResult for a purchase to complete.
 */
package com.nortevex.homelib.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.nortevex.homelib2_free.R;

public class PurchaseManager {

    private final String LOG_TAG = PurchaseManager.class.getSimpleName();

    private final IabHelper billingHelper;

    /**
     * Used both to launch purchases and for getPreferences, which is scoped to this activity's
     * class, so saved flags are seen only through the same activity.
     */
    private final Activity context;

    private static final String SKU_BUY_ADS_REMOVE = "ads_remove";
    private static final String SKU_BUY_FOREIGN = "foreign_authors";
    /**
     * Request code for the purchase flow; results carrying it come back through
     * handleActivityResult.
     */
    private static final int RC_REQUEST = 1001;

    private boolean canUseBilling;
    /**
     * In-memory copies of the saved flags; the public getters read preferences instead.
     */
    private boolean foreignPurchased;
    private boolean adsRemoved;

    public PurchaseManager(Activity context) {
        this.context = context;
        String base64EncodedPublicKey = context.getString(R.string.billing_public_key);

        billingHelper = new IabHelper(context, base64EncodedPublicKey);
        billingHelper.enableDebugLogging(true);
    }

    /**
     * Wraps the caller's listener so canUseBilling is recorded before it is notified; a null
     * listener is allowed.
     */
    public void startSetup(final IabHelper.OnIabSetupFinishedListener listener) {
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                canUseBilling = result.isSuccess();
                if (listener != null) {
                    listener.onIabSetupFinished(result);
                }
            }
        });
    }

    public void queryInventory(final OnInventoryUpdateListener onInventoryUpdateListener) {
        billingHelper.queryInventoryAsync(true, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                // On failure both saved flags keep their previous values.
                if (result.isFailure()) {
                    if (onInventoryUpdateListener != null) {
                        onInventoryUpdateListener.onUpdateFailed();
                    }
                } else {
                    // Each product is written either way, so a purchase missing from the inventory
                    // clears its flag: a stored true becomes false after a successful query
                    // without that product.
                    Purchase foreign = inv.getPurchase(SKU_BUY_FOREIGN);
                    if (foreign != null) {
                        foreignPurchased = true;
                        saveForeignAuthorsPurchase(foreignPurchased);
                    } else {
                        foreignPurchased = false;
                        saveForeignAuthorsPurchase(foreignPurchased);
                    }
                    Purchase adsRemove = inv.getPurchase(SKU_BUY_ADS_REMOVE);
                    if (adsRemove != null) {
                        adsRemoved = true;
                        saveAdsRemovePurchase(adsRemoved);
                    } else {
                        adsRemoved = false;
                        saveAdsRemovePurchase(adsRemoved);
                    }
                    if (onInventoryUpdateListener != null) {
                        onInventoryUpdateListener.onInventoryUpdate(PurchaseManager.this);
                    }
                }
            }
        });
    }

    public boolean canUseBilling() {
        return canUseBilling;
    }

    public void purchaseForeignAuthors(final OnPurchaseListener onPurchaseListener) {
        billingHelper.launchPurchaseFlow(context, SKU_BUY_FOREIGN, RC_REQUEST, new OnPurchaseFinishedListener(onPurchaseListener), "");
    }

    public void purchaseAdsRemove(final OnPurchaseListener onPurchaseListener) {
        billingHelper.launchPurchaseFlow(context, SKU_BUY_ADS_REMOVE, RC_REQUEST, new OnPurchaseFinishedListener(onPurchaseListener), "");
    }

    public void dispose() {
        // Releases the helper only once its setup has completed.
        if (billingHelper.mSetupDone) {
            billingHelper.dispose();
        }
    }

    /**
     * method saves the `foreign authors` purchase state in the activity preferences
     */
    private void saveForeignAuthorsPurchase(boolean purchased) {
        // commit writes synchronously before returning.
        SharedPreferences sp = context.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("foreign", purchased);
        spe.commit();
    }

    private void saveAdsRemovePurchase(boolean purchased) {
        SharedPreferences sp = context.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("ads", purchased);
        spe.commit();
    }

    /**
     * method used to check the status of in app purchase `foreign authors`
     * @return true if `foreign authors` is purchased
     */
    public boolean isForeignAuthorsPurchased() {

        // Defaults to false until a query or purchase has saved a value.
        SharedPreferences sp = context.getPreferences(Context.MODE_PRIVATE);
        return sp.getBoolean("foreign", false);
    }

    /**
     * method used to check the status of in app purchase `ads remove`
     * @return true if `ads remove` is purchased
     */
    public boolean isAdsRemoved() {

        SharedPreferences sp = context.getPreferences(Context.MODE_PRIVATE);
        return sp.getBoolean("ads", false);
    }

    /**
     * Passes the result to the helper and returns whatever it reports.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Converts the helper's purchase result into a success flag for OnPurchaseListener.
     */
    private class OnPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {

        private final OnPurchaseListener onPurchaseListener;

        public OnPurchaseFinishedListener(OnPurchaseListener onPurchaseListener) {
            this.onPurchaseListener = onPurchaseListener;
        }

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            // A failed purchase reports false and leaves both flags unchanged.
            if (result.isFailure()) {
                if (onPurchaseListener != null) {
                    onPurchaseListener.onPurchaseFinished(false, PurchaseManager.this);
                }
            } else {
                // Only the flag whose product id matches the purchased item is set; nothing is
                // cleared here.
                if (SKU_BUY_FOREIGN.equals(info.getSku())) {

                    foreignPurchased = true;
                    saveForeignAuthorsPurchase(foreignPurchased);
                }
                if (SKU_BUY_ADS_REMOVE.equals(info.getSku())) {
                    adsRemoved = true;
                    saveAdsRemovePurchase(adsRemoved);
                }
                if (onPurchaseListener != null) {
                    onPurchaseListener.onPurchaseFinished(true, PurchaseManager.this);
                }
            }
        }
    }

    /**
     * Notified after queryInventory: with this manager on success, or with onUpdateFailed on
     * failure.
     */
    public interface OnInventoryUpdateListener {
        void onInventoryUpdate(PurchaseManager purchaseManager);

        void onUpdateFailed();
    }

    public interface OnPurchaseListener {
        void onPurchaseFinished(boolean isSuccess, PurchaseManager purchaseManager);
    }
}
