/*
 * Asks whether to remove ads and passes the answer to a listener. The positive button calls
 * processAdsRemovingPurchase, and the negative button or cancelling the dialog calls
 * cancelRemovingAds. The listener lives only in this instance and is not saved with fragment
 * state. A recreated fragment has no listener until setOnUserChooseListener is called again, and
 * choices are ignored while it is null.
 */
package com.nortevex.homelib.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.nortevex.homelib2_free.R;

public class RemoveAdsDialogFragment  extends DialogFragment {
    public interface OnUserChooseListener {
        void cancelRemovingAds();
        void processAdsRemovingPurchase();
    }

    private OnUserChooseListener onUserChooseListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogInterface.OnClickListener yesClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if(onUserChooseListener != null) {
                    onUserChooseListener.processAdsRemovingPurchase();
                }
            }
        };

        DialogInterface.OnClickListener noClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if(onUserChooseListener != null) {
                    onUserChooseListener.cancelRemovingAds();
                }
            }
        };

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.removeAdsDialogTitle)
                .setMessage(R.string.removeAdsDialogMessage)
                .setPositiveButton(R.string.removeAdsDialogYes, yesClickListener)
                .setNegativeButton(R.string.removeAdsDialogNo, noClickListener)
                .create();
    }

    /**
     * Runs when the dialog is cancelled by back press or an outside touch, so that path also
     * reports a refusal.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if(onUserChooseListener != null) {
            onUserChooseListener.cancelRemovingAds();
        }
    }

    /**
     * Must be called after every recreation, because the listener is not restored.
     */
    public void setOnUserChooseListener(OnUserChooseListener onUserChooseListener) {
        this.onUserChooseListener = onUserChooseListener;
    }

}
