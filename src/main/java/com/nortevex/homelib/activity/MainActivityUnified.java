/*
 * Hosts the main library screen: the author list plus either side-by-side author panes or a single
 * container into which author fragments are swapped, chosen by whether the layout has
 * fragmentsContainer. Billing setup starts in onCreate; on success the list is told billing is
 * ready and the inventory is queried, and ads are set up once the inventory answers or the setup
 * fails. The search and favourites buttons open UnifiedPopup instances whose fragments are reused
 * by tag. In single-container mode, lockButtons blocks further button presses until Back is
 * pressed, and each counted launch may show a feedback or purchase dialog.
 */
package com.nortevex.homelib.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Toast;

import com.nortevex.homelib.app.CustomApplication;
import com.nortevex.homelib.billing.IabHelper;
import com.nortevex.homelib.billing.IabResult;
import com.nortevex.homelib.billing.PurchaseManager;
import com.nortevex.homelib.fragments.AuthorFragment;
import com.nortevex.homelib.fragments.AuthorInfoFragment;
import com.nortevex.homelib.fragments.AuthorsListFragment;
import com.nortevex.homelib.fragments.FavouriteFragment;
import com.nortevex.homelib.fragments.SearchFragment;
import com.nortevex.homelib.manager.AdMobManager;
import com.nortevex.homelib.manager.DataManager;
import com.nortevex.homelib.manager.SettingsManager;
import com.nortevex.homelib.util.UnifiedPopup;
import com.nortevex.homelib2_free.R;

public class MainActivityUnified extends FragmentActivity implements AuthorsListFragment.AuthorsListFragmentListener, AuthorFragment.AuthorFragmentListener, SearchFragment.SearchFragmentListener {
    private final static String LOG_TAG = "MainActivityUnified";
    // The helper object
    private PurchaseManager purchaseManager;
    private DataManager mDataManager;
    private SettingsManager mSettingsManager;

    private AuthorsListFragment authorsListFragment;
    private AuthorInfoFragment authorInfoFragment;
    private AuthorFragment authorFragment;

    /**
     * Popups anchored to their buttons; their positions are computed once, after the first layout
     * pass.
     */
    private UnifiedPopup searchPopup, favouritesPopup;

    private AdMobManager adMobManager;
    /**
     * Non-null only in the single-container layout; null means the author panes sit beside the
     * list, and this null check picks the branch in onAuthorSelected and in the button handlers.
     */
    private View fragmentsContainer;
    private View searchButton, favouritesButton;
    /**
     * Set when a popup or author fragment fills the single container; while set, the about, search
     * and favourites buttons ignore clicks. Only onBackPressed clears it.
     */
    private boolean lockButtons;

    private PurchaseManager.OnInventoryUpdateListener inventoryListener = new OnInventoryListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When portrait is forced and the activity starts in landscape, it requests portrait and
        // returns, so the rest of setup is skipped in this pass and the fields stay null, which is
        // why onDestroy checks purchaseManager for null.
        if (getResources().getBoolean(R.bool.forcePortraitOrientation)
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
        }
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        Log.d(LOG_TAG, "width = " + width + " height = " + height);
        setContentView(R.layout.activity_main_unified);
        purchaseManager = new PurchaseManager(this);
        mDataManager = CustomApplication.getInstance().getDataManager();
        mSettingsManager = CustomApplication.getInstance().getSettingsManager();

        fragmentsContainer = findViewById(R.id.fragmentsContainer);
        // authorInfoFragment and authorFragment are only used in the branch where
        // fragmentsContainer is null.
        authorsListFragment = (AuthorsListFragment) getSupportFragmentManager().findFragmentById(R.id.authorsListFragment);
        authorInfoFragment = (AuthorInfoFragment) getSupportFragmentManager().findFragmentById(R.id.authorInfoFragment);
        authorFragment = (AuthorFragment) getSupportFragmentManager().findFragmentById(R.id.authorFragment);

        View aboutButton = findViewById(R.id.amInfoButton);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!lockButtons) {
                    Intent intent = new Intent(MainActivityUnified.this, InfoActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Ads exist only when the layout has the ad view, so every later adMobManager use is
        // null-checked.
        View adMobView = findViewById(R.id.adMobView_ref);
        if (adMobView != null){
            adMobManager = new AdMobManager(this, purchaseManager, adMobView, findViewById(R.id.adMobRemover));
        }
        // billing

        purchaseManager.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(LOG_TAG, "onIabSetupFinished result " + result.isSuccess());
                // On success the inventory listener sets up ads after the query; on failure ads
                // are set up here, so they are configured on either path.
                if (result.isSuccess()) {
                    authorsListFragment.onBillingSetuped();
                    purchaseManager.queryInventory(inventoryListener);
                } else if (adMobManager != null){ //ads could be not enabled
                    adMobManager.setup();
                }
            }
        });

        searchButton = findViewById(R.id.amSearchButton);
        favouritesButton = findViewById(R.id.amFavouriteButton);
        // popup
        SearchFragment searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentByTag("searchPopup");
        // Reuse a fragment the fragment manager already holds under this tag instead of creating a
        // duplicate; the tags match the ones passed to UnifiedPopup.
        if (searchFragment == null){
            searchFragment = new SearchFragment();
        }
        FavouriteFragment favouriteFragment = (FavouriteFragment) getSupportFragmentManager().findFragmentByTag("favouriteFragment");
        if (favouriteFragment == null){
            favouriteFragment = new FavouriteFragment();
        }
        searchPopup = new UnifiedPopup(this, searchFragment, searchButton, fragmentsContainer, "searchPopup");
        favouritesPopup = new UnifiedPopup(this, favouriteFragment, favouritesButton, fragmentsContainer, "favouriteFragment");

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!lockButtons) {
                    searchPopup.show();
                    // Only the single-container layout locks the buttons; in the side-by-side
                    // layout they stay active.
                    if (fragmentsContainer != null)
                        lockButtons = true;
                }
            }
        });

        favouritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!lockButtons) {
                    favouritesPopup.show();
                    if (fragmentsContainer != null)
                        lockButtons = true;
                }
            }
        });

        // Popup positions need the buttons' laid-out coordinates, so they are set in the first
        // global layout callback; the listener removes itself so this runs once, and this one
        // listener positions both popups.
        searchButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                Log.d(LOG_TAG, "onGlobalLayout");
                searchButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                searchPopup.updatePosition(searchButton);
                favouritesPopup.updatePosition(favouritesButton);
            }
        });

        // Runs after adMobManager is created, since a launch dialog may call showPurchaseDialog on
        // it.
        processLaunchCount();
        updateBrightness();
    }

    /**
     * The stored value goes into WindowManager.LayoutParams.screenBrightness for this window only,
     * where 0 to 1 sets a level and a negative value keeps the user's preference.
     */
    private void updateBrightness(){
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        layout.screenBrightness = mSettingsManager.getBrightness();
        getWindow().setAttributes(layout);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Billing flows return their result here; only results the purchase manager does not claim
        // reach the superclass and fragments.
        if (!purchaseManager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(LOG_TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (purchaseManager != null) {
            purchaseManager.dispose();
        }
    }
    // updates UI to reflect model
    private class OnInventoryListener implements PurchaseManager.OnInventoryUpdateListener{
        /**
         * Refreshes the list for the new purchase state, then sets up ads, so ad setup follows the
         * purchase check whether it succeeds or fails.
         */
        @Override
        public void onInventoryUpdate(PurchaseManager manager) {
            authorsListFragment.updateUi();
            if (adMobManager != null){
                adMobManager.setup();
            }
        }

        @Override
        public void onUpdateFailed() {
            if (adMobManager != null){
                adMobManager.setup();
            }
        }
    }

    private void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(LOG_TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Runs only while the flag is unset and sets it first, so the count rises once until the flag
     * is cleared. Count 3 or 10 shows the feedback dialog; 5 shows the purchase dialog when ads
     * exist; from 11 on, the purchase dialog appears when (count - 5) is a multiple of 20, so at
     * 25, 45, 65 and so on.
     */
    private void processLaunchCount(){
        if (!mSettingsManager.getLaunchIncremented()) {

            mSettingsManager.setLaunchIncremented(true);
            int launchCount = mSettingsManager.getLaunchCount();
            launchCount++;
            mSettingsManager.setLaunchCount(launchCount);

            if (launchCount < 11) {
                if (launchCount == 3 || launchCount == 10) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.appFeedback));
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openLink();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else if (adMobManager != null && launchCount == 5) {
                    adMobManager.showPurchaseDialog();
                }
            } else if (adMobManager != null && ((launchCount - 5) % 20 == 0)) {
                adMobManager.showPurchaseDialog();
            }
        }
    }

    /**
     * Opens this package's store page through the market: scheme.
     */
    private void openLink() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + getApplication().getPackageName()));
        // A device may have no store app for the market link.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.shareAppNotFound, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Side-by-side layout: hides the search popup if shown and updates both panes in place.
     * Single-container layout: replaces the container with a new AuthorFragment carrying the id
     * under "id" and pushes it on the back stack, so Back restores the previous content and clears
     * lockButtons.
     */
    @Override
    public void onAuthorSelected(int authorId) {
        if (fragmentsContainer == null){
            if (searchPopup.isVisible()){
                searchPopup.hide();
            }
            authorFragment.updateUiForAuthor(authorId);
            authorInfoFragment.updateUiForAuthor(authorId);
        } else {
            lockButtons = true;
            // This local hides the field of the same name; the field is not touched in this
            // branch.
            Fragment authorFragment = new AuthorFragment();
            Bundle args = new Bundle();
            args.putInt("id", authorId);
            authorFragment.setArguments(args);


            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // Replace whatever is in the fragment_container view with this fragment,
            // and add the transaction to the back stack so the user can navigate back
            transaction.replace(R.id.fragmentsContainer, authorFragment);
            transaction.addToBackStack(null);

            // Commit the transaction
            transaction.commit();
        }
    }

    @Override
    public void authorButtonClick(int authorId) {
        // Author details open in a separate activity, using the same "id" key as the fragment
        // arguments.
        Intent intent = new Intent(this, AuthorInfoActivity.class);
        intent.putExtra("id", authorId);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Any Back press unlocks the buttons, whatever the default handling then pops or finishes.
        lockButtons = false;
        super.onBackPressed();
    }

    @Override
    public boolean isForeignPurchased() {

        return purchaseManager.isForeignAuthorsPurchased();
    }

    @Override
    public void processForeignAuthorsPurchase() {
        // On success the list is refreshed to show the purchased foreign authors; on failure only
        // an alert appears.
        purchaseManager.purchaseForeignAuthors(new PurchaseManager.OnPurchaseListener() {
            @Override
            public void onPurchaseFinished(boolean result, PurchaseManager manager) {
                if (result) {
                    authorsListFragment.updateUi();
                } else {
                    alert(getString(R.string.purcahse_fail));
                }
            }
        });
    }
}
