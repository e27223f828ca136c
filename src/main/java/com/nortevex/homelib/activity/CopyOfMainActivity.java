/*
 * Builds the main screen: two author lists, one per category, switched by two image tabs, plus
 * buttons that open other screens. onCreate wires views and listeners and reads the stored
 * purchase state to choose between the foreign author list and a buy panel. It then starts billing
 * setup asynchronously while loading both lists from DataManager. Billing results come back
 * through the setup callback and OnInventoryListener, which refresh the foreign panel through
 * updateUi and set up ads on every outcome; purchase flows return through onActivityResult, which
 * must hand results to PurchaseManager first. Each launch may also show a rate or purchase prompt,
 * depending on a stored launch count.
 */
package com.nortevex.homelib.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nortevex.homelib.app.CustomApplication;
import com.nortevex.homelib.billing.IabHelper;
import com.nortevex.homelib.billing.IabResult;
import com.nortevex.homelib.billing.PurchaseManager;
import com.nortevex.homelib.manager.AdMobManager;
import com.nortevex.homelib.manager.DataManager;
import com.nortevex.homelib.manager.SettingsManager;
import com.nortevex.homelib.model.Author;
import com.nortevex.homelib2_free.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

// Main activity.
// This is controller.
public class CopyOfMainActivity extends FragmentActivity {
    private final String LOG_TAG = CopyOfMainActivity.class.getSimpleName();

    // Layout
    FrameLayout mMainFrameLayout;
    RelativeLayout mContentFrameLayout;

    Button mInfoButton;
    Button mFavouriteButton;
    Button mSearchButton;

    ImageView mActiveImageView;
    ImageView mRussianImageView;
    ImageView mForeignImageView;

    FrameLayout mRussianContentFrameLayout;
    ListView mRussianListView;

    FrameLayout mForeignContentFrameLayout;

    RelativeLayout mForeignBuyContentRelativeLayout;
    FrameLayout mForeignAuthorContentFrameLayout;

    private Button buyButton;
    TextView foreignBuyTextView;

    ListView mForeignListView;

    // Down layout
    private AdMobManager adMobManager;


    // Adapter
    ArrayList<Author> mRussianAuthors;
    AuthorArrayAdapter mRussianArrayAdapter;

    ArrayList<Author> mForeignAuthors;
    AuthorArrayAdapter mForeignArrayAdapter;

    // Immediate data manager
    DataManager mDataManager;

    // Settings manager
    SettingsManager mSettingsManager;

    // Purchase manager
    private PurchaseManager purchaseManager;

    /**
     * One listener instance is reused for inventory queries; on success it refreshes the foreign
     * panel and then sets up ads.
     */
    private PurchaseManager.OnInventoryUpdateListener inventoryListener = new OnInventoryListener();

    //----------------------------------------------------------------------------------------------
    // Android instantiation
    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // IAB
        purchaseManager = new PurchaseManager(this);
        // The purchase state is read before billing setup finishes, so the first layout reflects
        // what PurchaseManager reports now; a later inventory update corrects it through updateUi.
        boolean isForeignPurchased = purchaseManager.isForeignAuthorsPurchased();

        // Manager
        mDataManager = CustomApplication.getInstance().getDataManager();
        mSettingsManager = CustomApplication.getInstance().getSettingsManager();

        // Main
        mMainFrameLayout = (FrameLayout) findViewById(R.id.amMainFrameLayout);
        mContentFrameLayout = (RelativeLayout) findViewById(R.id.amContentFrameLayout);

        // Buttons
        mInfoButton = (Button) findViewById(R.id.amInfoButton);
        mInfoButton.setOnClickListener(mButtonClickListener);
        mFavouriteButton = (Button) findViewById(R.id.amFavouriteButton);
        mFavouriteButton.setOnClickListener(mButtonClickListener);
        mSearchButton = (Button) findViewById(R.id.amSearchButton);
        mSearchButton.setOnClickListener(mButtonClickListener);

        // IAB
        buyButton = (Button) findViewById(R.id.amForeignBuyButton);
        // Buying stays disabled until billing setup succeeds, so a click cannot start a purchase
        // before the helper is ready.
        buyButton.setEnabled(false);

        // Images
        mRussianImageView = (ImageView) findViewById(R.id.amRussianImageView);
        mRussianImageView.setOnClickListener(mImageViewClickListener);
        mForeignImageView = (ImageView) findViewById(R.id.amForeignImageView);
        mForeignImageView.setOnClickListener(mImageViewClickListener);

        foreignBuyTextView = (TextView) findViewById(R.id.amForeignBuyImageView);
        String foreignBuyText = getString(R.string.buy_foreign_adds);
        foreignBuyText = foreignBuyText.replaceAll("s", "<b>");
        foreignBuyText = foreignBuyText.replaceAll("t", "</b>");
        foreignBuyTextView.setText(Html.fromHtml(foreignBuyText));

        // Russian Content & List
        mRussianContentFrameLayout = (FrameLayout) findViewById(R.id.amRussianContentFrameLayout);
        mRussianListView = (ListView) findViewById(R.id.amRussianListView);
        mRussianListView.setOnItemClickListener(mRussianItemClickListener);

        // Foreign Content & List
        mForeignContentFrameLayout = (FrameLayout) findViewById(R.id.amForeignContentFrameLayout);

        mForeignBuyContentRelativeLayout = (RelativeLayout) findViewById(R.id.amForeignBuyContentLinearLayout);
        mForeignAuthorContentFrameLayout = (FrameLayout) findViewById(R.id.amForeignAuthorContentFrameLayout);

        // Exactly one of the buy panel and the foreign author list is shown, chosen by the
        // purchase state read above.
        mForeignBuyContentRelativeLayout.setVisibility(isForeignPurchased ? View.GONE : View.VISIBLE);
        mForeignAuthorContentFrameLayout.setVisibility(isForeignPurchased ? View.VISIBLE : View.GONE);

        mForeignListView = (ListView) findViewById(R.id.amForeignListView);
        mForeignListView.setOnItemClickListener(mForeignItemClickListener);

        // This must exist before startSetup, because both the setup callback and
        // OnInventoryListener call adMobManager.setup().
        adMobManager = new AdMobManager(this, purchaseManager,
                findViewById(R.id.adMobView_ref),
                findViewById(R.id.adMobRemover));


        // IAB setup
        purchaseManager.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            // Runs when billing setup completes, possibly after onCreate has returned; on success
            // the inventory query reports back to inventoryListener.
            public void onIabSetupFinished(IabResult result) {
                Log.d(LOG_TAG, "onIabSetupFinished result " + result.isSuccess());

                // Ads are set up on every path: here on setup failure, and in OnInventoryListener
                // after the inventory query succeeds or fails.
                if (result.isSuccess()) {
                    buyButton.setEnabled(true);
                    purchaseManager.queryInventory(inventoryListener);
                } else {
                    adMobManager.setup();
                    alert(getString(R.string.cantMakePurchase));
                }
            }
        });

        // The lists load without waiting for billing, so the screen fills even while setup is
        // still pending.
        loadMain();
        processLaunchCount();
    }

    //----------------------------------------------------------------
    // Rate dialog
    //----------------------------------------------------------------
    private void processLaunchCount() {
        // The count rises only while the flag is false, and the flag is set true first, so a
        // repeat call in the same state neither counts again nor shows a prompt.
        if (!mSettingsManager.getLaunchIncremented()) {
            mSettingsManager.setLaunchIncremented(true);
            int launchCount = mSettingsManager.getLaunchCount();
            launchCount++;
            mSettingsManager.setLaunchCount(launchCount);

            // Launches 1 to 10 use fixed cases: the rate dialog at 3 and 10, the purchase dialog
            // at 5, and nothing for the other counts.
            if (launchCount < 11) {
                switch (launchCount) {
                    case 3:
                    case 10: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getResources().getString(R.string.appFeedback));
                        // Yes opens the store page for rating; cancel has a null listener, so it
                        // only dismisses the dialog.
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                openLink();
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.create().show();
                    }
                    break;
                    case 5: {
                        adMobManager.showPurchaseDialog();
                    }
                    break;
                }
            } else {
                // From launch 11 on, the purchase dialog repeats every 20 launches counted from 5.
                // Launch 25 gives (25 - 5) % 20 = 0 and shows it; launch 30 gives 5 and does not.
                // So it appears at 25, 45, 65 and so on.
                if ((launchCount - 5) % 20 == 0) adMobManager.showPurchaseDialog();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing helper when the activity is destroyed; a new PurchaseManager is
        // built in each onCreate.
        purchaseManager.dispose();
    }

    //----------------------------------------------------------------
    // Handle Buy click
    //---------------------------------------------------------------
    public void foreignBuyButtonClick(View view) {
        // The result arrives after the purchase flow, which returns through onActivityResult. On
        // success, updateUi re-reads the purchase state to swap the buy panel for the author list.
        purchaseManager.purchaseForeignAuthors(new PurchaseManager.OnPurchaseListener() {
            public void onPurchaseFinished(boolean result, PurchaseManager purchaseManager) {
                if (result) updateUi();
                else alert(getString(R.string.purcahse_fail));
            }
        });
    }

    //----------------------------------------------------------------
    // Utils
    //---------------------------------------------------------------
    private void alert(String message) {
        // Shows a message with one OK button that only dismisses; used for billing setup and
        // purchase failures.
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(LOG_TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    //----------------------------------------------------------------
    // Google Play
    //---------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // PurchaseManager gets the first look at every result; only results it does not claim go
        // to the default handling.
        if (!purchaseManager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(LOG_TAG, "onActivityResult handled by IABUtil.");
        }
    }

    //----------------------------------------------------------------
    // Click handler
    //----------------------------------------------------------------
    View.OnClickListener mImageViewClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            activateImageView((ImageView) view);
        }
    };

    void activateImageView(ImageView imageView) {
        // mActiveImageView starts null, so the first call from loadMain always runs. Each call
        // starts both tabs from inactive defaults and turns on only the tapped one, so exactly one
        // tab is highlighted and its panel shown.
        if (imageView != mActiveImageView) { // if we already are on this panel, then nothing do
            int russianImageResourceId = R.drawable.menu_russian;
            int russianListVisibilty = View.INVISIBLE;
            int foreignImageResourceId = R.drawable.menu_foreign;
            int foreignListVisibility = View.INVISIBLE;

            if (imageView == mRussianImageView) {
                russianImageResourceId = R.drawable.menu_russian_active;
                russianListVisibilty = View.VISIBLE;
            } else if (imageView == mForeignImageView) {
                foreignImageResourceId = R.drawable.menu_foreign_active;
                foreignListVisibility = View.VISIBLE;
            }

            mRussianImageView.setImageResource(russianImageResourceId);
            mForeignImageView.setImageResource(foreignImageResourceId);

            mRussianContentFrameLayout.setVisibility(russianListVisibilty);
            // INVISIBLE keeps the hidden panel's space in the layout rather than removing it.
            mForeignContentFrameLayout.setVisibility(foreignListVisibility);

            mActiveImageView = imageView;
        }
    }

    View.OnClickListener mButtonClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            openActivity((Button) view);
        }
    };

    void openActivity(Button button) {
        Intent intent = null;

        // Buttons are matched by identity. Any other button, the search button included, leaves
        // intent null, and the click does nothing.
        if (button == mInfoButton) {
            intent = new Intent(CopyOfMainActivity.this, InfoActivity.class);
        } else if (button == mFavouriteButton) {
            intent = new Intent(CopyOfMainActivity.this, FavouriteActivity.class);
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    //----------------------------------------------------------------
    // Main
    //----------------------------------------------------------------
    void loadMain() {
        // Load russian
        mRussianAuthors = mDataManager.selectAuthors(DataManager.CATEGORY_RUSSIAN);
        // Each list is reordered before its adapter is built, and the adapter shows this same
        // list, so a clicked position indexes straight into mRussianAuthors or mForeignAuthors.
        moveUnknownAuthorsToTheEnd(mRussianAuthors);
        mRussianArrayAdapter = new AuthorArrayAdapter(this, R.layout.list_item_author, mRussianAuthors);
        mRussianListView.setAdapter(mRussianArrayAdapter);

        // Load foreign
        mForeignAuthors = mDataManager.selectAuthors(DataManager.CATEGORY_FOREIGN);
        moveUnknownAuthorsToTheEnd(mForeignAuthors);
        mForeignArrayAdapter = new AuthorArrayAdapter(this, R.layout.list_item_author, mForeignAuthors);
        mForeignListView.setAdapter(mForeignArrayAdapter);

        // Makes the Russian tab the panel shown first.
        activateImageView(mRussianImageView);

        mMainFrameLayout.requestLayout();
        // Content is made visible only after both adapters are set.
        mContentFrameLayout.setVisibility(View.VISIBLE);
    }

    // Moves authors named "unknown" to the end of the list.
    private void moveUnknownAuthorsToTheEnd(ArrayList<Author> authors) {
        // Null names are skipped. A name matches when it differs from the authorUnknown string
        // only in letter case or surrounding spaces.
        Set<Author> unknownAuthors = new HashSet<Author>();

        for (Author author : authors) {
            if (author.getName() != null && author.getName().trim().equalsIgnoreCase(getString(R.string.authorUnknown))) {
                unknownAuthors.add(author);
            }
        }

        // Other authors keep their relative order. The moved ones follow the set's iteration
        // order, not their original order, and the same Author object listed twice comes back
        // once.
        authors.removeAll(unknownAuthors);
        authors.addAll(unknownAuthors);
    }

    //----------------------------------------------------------------
    // List view handle
    //----------------------------------------------------------------
    AdapterView.OnItemClickListener mRussianItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Both list listeners share handleOnItemClick and then tell their own adapter to
            // redraw.
            handleOnItemClick(mRussianListView, position);
            mRussianArrayAdapter.notifyDataSetChanged();
        }
    };

    AdapterView.OnItemClickListener mForeignItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            handleOnItemClick(mForeignListView, position);
            mForeignArrayAdapter.notifyDataSetChanged();
        }
    };

    void handleOnItemClick(ListView listView, int position) {
        Author author = null;

        // The list view is matched by identity; any other list leaves author null, so no screen
        // opens.
        if (listView == mRussianListView) author = mRussianAuthors.get(position);
        else if (listView == mForeignListView) author = mForeignAuthors.get(position);

        if (author != null) {
            Intent intent = new Intent(CopyOfMainActivity.this, AuthorActivity.class);
            // AuthorActivity receives only the author's id, under the "id" extra key.
            intent.putExtra("id", author.getId());
            startActivity(intent);
        }

        // Clears the list's selected state after every click, whether or not a screen opened.
        listView.setSelected(false);
    }

    //---------------------------------------------------------------
    // Rate app
    //---------------------------------------------------------------
    void openLink() {
        // Opens this app's store page so the user can rate it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.nortevex.homelib"));
        // A device may have no store app for the market link.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.shareAppNotFound, Toast.LENGTH_SHORT).show();
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------------------
    // UI management
    //------------------------------------------------------------------------------------------------------------------------------------------------------------

    // Update UI
    private void updateUi() {
        // Re-reads the purchase state rather than taking it from the caller, so the result is the
        // same after a purchase and after an inventory update.
        boolean isForeignAdsPurchased = purchaseManager.isForeignAuthorsPurchased();

        // The two panels always get opposite visibility.
        mForeignAuthorContentFrameLayout.setVisibility(isForeignAdsPurchased ? View.VISIBLE : View.INVISIBLE);
        mForeignBuyContentRelativeLayout.setVisibility(isForeignAdsPurchased ? View.INVISIBLE : View.VISIBLE);
    }

    //----------------------------------------------------------------
    // IAB implementation
    //---------------------------------------------------------------
    private class OnInventoryListener implements PurchaseManager.OnInventoryUpdateListener {
        @Override
        public void onInventoryUpdate(PurchaseManager purchaseManager) {
            // On success the foreign panel is refreshed before ads are set up.
            updateUi();
            adMobManager.setup();
        }

        @Override
        public void onUpdateFailed() {
            // A failed query still sets up ads and leaves the panel as onCreate chose it.
            adMobManager.setup();
        }
    }
}
