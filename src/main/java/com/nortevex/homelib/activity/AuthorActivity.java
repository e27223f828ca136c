/*
 * Shows one author's stories in a list and opens other screens from it, given the author id in the
 * "id" extra. onCreate loads the author from the application's data manager. It falls back to an
 * empty story list so the adapter and the click handler always have a list, then wires row clicks
 * to open a story by its id. It also starts the purchase manager, and every way billing setup or
 * the inventory query can end leads to adMobManager.setup(). onActivityResult offers each result
 * to the purchase manager before the default handling.
 */
package com.nortevex.homelib.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nortevex.homelib.app.CustomApplication;
import com.nortevex.homelib.billing.IabHelper;
import com.nortevex.homelib.billing.IabResult;
import com.nortevex.homelib.billing.PurchaseManager;
import com.nortevex.homelib.manager.AdMobManager;
import com.nortevex.homelib.model.Author;
import com.nortevex.homelib.model.Story;
import com.nortevex.homelib2_free.R;

import java.util.ArrayList;

public class AuthorActivity extends FragmentActivity {
	Author mAuthor;
	ArrayList<Story> mStories;
    StoryArrayAdapter mStoryArrayAdapter;
    ListView mListView;
    private PurchaseManager purchaseManager;
    private AdMobManager adMobManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.forcePortraitOrientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_author);

		Intent intent = getIntent();
		// A missing extra yields 0, which is passed to selectAuthor as is. A null author leaves
		// the caption unset and the list empty.
		int authorId = intent.getIntExtra("id", 0);
		
		// Passes true, where the author info screen passes false. The stories below are read from
		// the returned author.
		mAuthor = ((CustomApplication) getApplicationContext()).getDataManager().selectAuthor(authorId, true);
		
		if (mAuthor != null) {
			mStories = mAuthor.getStories();
		}
		
		// mStories is still null when no author was found or the author returned no story list.
		// The empty list keeps the adapter and handleItemClick from meeting null.
		if (mStories == null) {
			mStories = new ArrayList<Story>();
		}

        if (mAuthor != null) {
            // Caption TextView
            TextView captionTextView = (TextView) findViewById(R.id.aaAuthorTextView);
            captionTextView.setText(mAuthor.getShortName());
        }
        // The adapter gets the same list object, so a clicked position indexes the rows that were
        // actually drawn.
        mStoryArrayAdapter = new StoryArrayAdapter(this, R.layout.list_item_story, mStories);
		
		// ListView
		mListView = (ListView) findViewById(R.id.aaListView);
		mListView.setAdapter(mStoryArrayAdapter);
        mListView.setOnItemClickListener(mItemClickListener);

        purchaseManager = new PurchaseManager(this);
        // Built before startSetup because every callback below calls adMobManager.setup().
        adMobManager = new AdMobManager(this, purchaseManager, findViewById(R.id.adMobView_ref), findViewById(R.id.adMobRemover));
        // Three outcomes reach adMobManager.setup(): failed setup, failed inventory query, and an
        // updated inventory. Ads are therefore set up whatever billing returns.
        purchaseManager.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    purchaseManager.queryInventory(new PurchaseManager.OnInventoryUpdateListener() {
                        @Override
                        public void onUpdateFailed() {
                            adMobManager.setup();
                        }

                        @Override
                        public void onInventoryUpdate(PurchaseManager manager) {
                            adMobManager.setup();
                        }
                    });
                } else {
                    adMobManager.setup();
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!purchaseManager.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the purchase manager, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

	/**
	 * Opens the author info screen under the same "id" extra key this activity reads. It does
	 * nothing when no author was loaded.
	 */
	public void authorButtonClick(View view) {
		if (mAuthor != null) {
			Intent intent = new Intent(this, AuthorInfoActivity.class);
            intent.putExtra("id", mAuthor.getId());
            startActivity(intent);   
		}
	}
	
    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            handleItemClick(position);
        }
    };
    
    /**
     * position comes from the list view backed by mStories, so it stays in range as long as that
     * list is not changed.
     */
    void handleItemClick(int position) {
        Story story = mStories.get(position);

        Intent intent = new Intent(this, StoryActivity.class);
        intent.putExtra("id", story.getId());
        startActivity(intent);
    }
	
}
