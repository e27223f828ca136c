/*
 * Base class for frameless popups placed under an anchor view. The anchor's screen position and
 * size arrive either through fragment arguments, read once in onCreate, or through updatePosition,
 * which stores them in the fields and the arguments. updatePositionInternal turns those four
 * numbers into window coordinates and size and runs from onCreateView, onActivityCreated and
 * onStart, each time only when a dialog exists. Subclasses supply the popup width, height and
 * content view. A registered listener is notified from onDismiss, onDetach and onDestroy, so one
 * popup can trigger it several times.
 */
package com.nortevex.homelib.util;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.nortevex.homelib2_free.R;

abstract public class UnifiedDialogFragment extends DialogFragment {

    public static interface OnDismissListener {
        void onDismiss();
    }

    /**
     * Argument keys that UnifiedPopup fills from the anchor view before showing the fragment.
     */
    public static final String ANCHOR_X_KEY      = "anchorX";
    public static final String ANCHOR_Y_KEY      = "anchorY";
    public static final String ANCHOR_WIDTH_KEY  = "anchorWidth";
    public static final String ANCHOR_HEIGHT_KEY = "anchorHeight";

    private final String LOG_TAG                 = UnifiedDialogFragment.class.getSimpleName();

    private OnDismissListener onDismissListener;

    /**
     * Anchor geometry in screen pixels; stays 0 when no arguments were set and updatePosition was
     * never called.
     */
    private int anchorX;
    private int anchorY;
    private int anchorWidth;
    private int anchorHeight;

    /**
     * Both values go straight into the window layout params as its width and height.
     */
    protected abstract int getPopupWidth();

    protected abstract int getPopupHeight();

    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");

        final Bundle bundle = getArguments();
        if (bundle != null) {
            anchorX = bundle.getInt(ANCHOR_X_KEY);
            anchorY = bundle.getInt(ANCHOR_Y_KEY);
            anchorWidth = bundle.getInt(ANCHOR_WIDTH_KEY);
            anchorHeight = bundle.getInt(ANCHOR_HEIGHT_KEY);
        }
        // STYLE_NO_FRAME drops the dialog frame while keeping the current theme.
        setStyle(STYLE_NO_FRAME, getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView");

        // getDialog is null when the fragment is not shown as a dialog, for example when placed
        // into a container, and the window setup is then skipped.
        if (getDialog() != null) {
            // requestFeature has to run before content is added to the window, so it belongs here
            // and not in onStart.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        updatePositionInternal();

        return createView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updatePositionInternal();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "onStart");

        updatePositionInternal();
    }

    // Places the popup below the anchor, aligned so it ends near the anchor's horizontal center
    private void updatePositionInternal() {
        if (getDialog() != null) {
            final WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // Example: anchorX 600, anchorWidth 100, popup width 300 and offset 10 give 600 - 300
            // + 50 + 10 = 360, so the popup spans 360 to 660 and ends 10 px past the anchor's
            // center at 650. anchorWidth / 2 is integer division.
            params.x = anchorX - getPopupWidth() + anchorWidth / 2 + getResources().getDimensionPixelOffset(R.dimen.popup_offset);
            // The top edge sits on the anchor's bottom edge, for example anchorY 200 plus height
            // 48 gives 248.
            params.y = anchorY + anchorHeight;
            params.width = getPopupWidth();
            params.height = getPopupHeight();
            // LEFT | TOP makes x and y offsets from the screen's top-left corner rather than from
            // its center.
            params.gravity = Gravity.LEFT | Gravity.TOP;
            getDialog().getWindow().setAttributes(params);
        }
    }

    public void updatePosition(View anchorView) {
        Log.d(LOG_TAG, "updatePosition");

        final int[] location = new int[2];
        // Screen coordinates, the same kind UnifiedPopup.show stores; measured sizes are 0 until
        // the anchor has been measured.
        anchorView.getLocationOnScreen(location);
        anchorX = location[0];
        anchorY = location[1];
        anchorWidth = anchorView.getMeasuredWidth();
        anchorHeight = anchorView.getMeasuredHeight();
        // An existing arguments bundle is changed in place, so a recreated fragment reads the new
        // anchor in onCreate.
        Bundle arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
        }
        arguments.putInt(ANCHOR_X_KEY, anchorX);
        arguments.putInt(ANCHOR_Y_KEY, anchorY);
        arguments.putInt(ANCHOR_WIDTH_KEY, anchorWidth);
        arguments.putInt(ANCHOR_HEIGHT_KEY, anchorHeight);
        // The fragment library rejects setArguments on an active fragment, so a new bundle is
        // attached only before the fragment is added.
        if (!isAdded()) {
            setArguments(arguments);
        }
        updatePositionInternal();
    }

    /**
     * Works only after onCreateView has returned a view; getView is null before that.
     */
    protected View findViewById(int id) {
        return getView().findViewById(id);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (onDismissListener != null) {
            onDismissListener.onDismiss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (onDismissListener != null) {
            onDismissListener.onDismiss();
        }
    }

    /**
     * onDismiss, onDetach and onDestroy all notify the same listener, so it must cope with being
     * called more than once.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (onDismissListener != null) {
            onDismissListener.onDismiss();
        }
    }

}
