/*
 * Manages an ad area: it hides the area when a resource flag or a completed purchase says ads are
 * removed, swaps the real banner for a placeholder banner when offline, and sends taps on the
 * remover view to a confirmation dialog that can start the purchase. The constructor reads the
 * flag, finds both banners and prepares one dialog instance. setup() must then be called to apply
 * the purchase state and attach the remover listener. The dialog field is shared by
 * showPurchaseDialog, the remover listener and the choice listener, which hides the area once a
 * purchase succeeds.
 */
package com.nortevex.homelib.manager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.nortevex.homelib.billing.PurchaseManager;
import com.nortevex.homelib2_free.R;

public class AdMobManager {

    /**
     * Also used to find a dialog the fragment manager restored, so showing and lookup must use the
     * same tag.
     */
    private final static String ADS_REMOVE_DIALOG_TAG = "removeAdsDialog";

    private final FragmentActivity context;
    private final View adMobView;
    private final View adMobRemover;
    private final PurchaseManager purchaseManager;
    /**
     * Read once per instance; when true the area is hidden before setup() runs, and nothing here
     * shows it again.
     */
    private final boolean adsIsRemovedByDefault;

    private View realAdmobView;
    private View fakeBanner;
    private RemoveAdsDialogFragment removeAdsDialog;

    public AdMobManager(FragmentActivity context, PurchaseManager purchaseManager, View adMobView, View adMobRemover) {

        this.context = context;
        this.adMobView = adMobView;
        this.adMobRemover = adMobRemover;
        this.purchaseManager = purchaseManager;

        adsIsRemovedByDefault = context.getResources().getBoolean(R.bool.adsIsRemovedByDefault);

        // Both banners are looked up inside adMobView, so that view must contain these two ids.
        realAdmobView = adMobView.findViewById(R.id.adMobView);
        fakeBanner = adMobView.findViewById(R.id.fakeBanner);

        if (adsIsRemovedByDefault) {
            disableAds();
        }

        // A dialog restored with the recreated activity is found by its tag; a new one is created
        // when none comes back. Either way the listener is set on the instance that will be shown.
        removeAdsDialog = (RemoveAdsDialogFragment)context.getSupportFragmentManager().findFragmentByTag(ADS_REMOVE_DIALOG_TAG);
        if(removeAdsDialog == null) {
            removeAdsDialog = new RemoveAdsDialogFragment();
        }
        removeAdsDialog.setOnUserChooseListener(new OnUserChooseListenerImpl());

        fakeBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.nortevex.homelib"));
                // A device may have no store app for the market link.
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(context, R.string.shareAppNotFound, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Only ever hides views. When ads are not removed and the device is offline, the fake banner
     * replaces the real one, and it is not switched back if the network returns later. The remover
     * listener is attached only on the not-removed path, so a removed state leaves taps unhandled.
     */
    public void setup() {
        if (purchaseManager.isAdsRemoved()) {
            disableAds();
        } else {
            // show the fake banner instead of the real one when there is no network
            if (!isNetworkConnected(context)) {
                realAdmobView.setVisibility(View.GONE);
                fakeBanner.setVisibility(View.VISIBLE);
            }

            adMobRemover.setOnClickListener(new RemoverListener());
        }
    }

    /**
     * Unlike the remover tap, this does not check canUseBilling first.
     */
    public void showPurchaseDialog() {
        removeAdsDialog.show(context.getSupportFragmentManager(), ADS_REMOVE_DIALOG_TAG);
    }


    /**
     * Hides the whole container and the remover; the inner banners keep their own visibility.
     */
    private void disableAds() {
        adMobView.setVisibility(View.GONE);
        adMobRemover.setVisibility(View.GONE);
    }

    /**
     * Gives true only when an active network exists and reports both available and connected; no
     * active network gives false.
     */
    private static boolean isNetworkConnected(Context context) {
        boolean b = false; // default state is "internet is NOT available"
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
            b = true;
        }
        return b;
    }

    /**
     * Receives the dialog's answer: refusing dismisses the shared dialog, and accepting hands the
     * purchase to the purchase manager.
     */
    private class OnUserChooseListenerImpl implements RemoveAdsDialogFragment.OnUserChooseListener {
        @Override
        public void cancelRemovingAds() {
            removeAdsDialog.dismiss();
        }

        @Override
        public void processAdsRemovingPurchase() {
            purchaseManager.purchaseAdsRemove(new PurchaseManager.OnPurchaseListener() {
                @Override
                public void onPurchaseFinished(boolean isSuccess, PurchaseManager manager) {
                    // Both a successful callback and the manager's own removed state are required
                    // before the ads are hidden; a failed or cancelled purchase leaves them
                    // visible.
                    if (isSuccess && manager.isAdsRemoved()) {
                        disableAds();
                    }
                }
            });
        }
    }

    /**
     * Taps are ignored while billing cannot be used, so the dialog is never offered then.
     */
    private class RemoverListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (purchaseManager.canUseBilling()) {
                removeAdsDialog.show(context.getSupportFragmentManager(), ADS_REMOVE_DIALOG_TAG);
            }
        }
    }
}
