/*
 * Shows a UnifiedDialogFragment next to an anchor view, either as a floating dialog or embedded in
 * the activity's layout. show reads the anchor's screen position and size, writes them into the
 * fragment's arguments under the fragment's keys, then chooses the mode by whether a container
 * view was given. hide undoes whichever mode show used, and updatePosition and isVisible pass
 * straight through to the fragment.
 */
package com.nortevex.homelib.util;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.nortevex.homelib2_free.R;

public class UnifiedPopup {
    private final FragmentActivity activity;
    private final UnifiedDialogFragment fragment;
    private final View anchorView;
    private final View fragmentContainer;
    private final String fragmentTag;

    public UnifiedPopup(FragmentActivity activity, UnifiedDialogFragment fragment, View anchor,
                        View fragmentContainer, String tag) {
        this.activity = activity;
        this.fragment = fragment;
        this.anchorView = anchor;
        this.fragmentContainer = fragmentContainer;
        this.fragmentTag = tag;
        // Lets the Back key cancel the popup when it is shown as a dialog.
        fragment.setCancelable(true);
    }

    public void show() {
        show(null);
    }

    public void show(Bundle arguments) {
        final int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        // Keys the caller already put in the bundle are kept; only the four anchor keys are
        // overwritten.
        if (arguments == null) {
            arguments = new Bundle();
        }
        arguments.putInt(UnifiedDialogFragment.ANCHOR_X_KEY, location[0]);
        arguments.putInt(UnifiedDialogFragment.ANCHOR_Y_KEY, location[1]);
        arguments.putInt(UnifiedDialogFragment.ANCHOR_WIDTH_KEY, anchorView.getMeasuredWidth());
        arguments.putInt(UnifiedDialogFragment.ANCHOR_HEIGHT_KEY, anchorView.getMeasuredHeight());
        // Set before the fragment is added so that its onCreate reads the anchor geometry.
        fragment.setArguments(arguments);
        // Only the null check on fragmentContainer is used. The embedded case always targets
        // R.id.fragmentsContainer and goes on the back stack under the tag, so Back or hide
        // removes it.
        if (fragmentContainer == null) {
            fragment.show(activity.getSupportFragmentManager(), fragmentTag);
        } else {
            final FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragmentsContainer, fragment);
            ft.addToBackStack(fragmentTag);
            ft.commit();
        }
    }

    public void updatePosition(View anchorView) {
        fragment.updatePosition(anchorView);
    }

    /**
     * Fragment.isVisible is false until the fragment is added and while it is hidden or detached.
     */
    public boolean isVisible() {
        return fragment.isVisible();
    }

    public void hide() {
        if (fragmentContainer == null) {
            fragment.dismiss();
        } else {
            // Popping the entry show pushed removes the fragment and leaves no stale entry.
            activity.getSupportFragmentManager().popBackStack(fragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
