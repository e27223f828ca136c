/*
 * Hosts StorySearchFragment, giving it the search text from the STORY_KEY extra, and returns the
 * offset the user selects to the caller. The fragment is looked up by the tag "search" first, so
 * on recreation the existing one is kept and its arguments are not reset. When the fragment
 * reports a selection, the offset is returned with RESULT_OK and the activity finishes.
 */
package com.nortevex.homelib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.nortevex.homelib.app.CustomApplication;
import com.nortevex.homelib.fragments.StorySearchFragment;
import com.nortevex.homelib2_free.R;

public class StorySearchActivity extends FragmentActivity implements StorySearchFragment.StorySearchFragmentListener
{
    /**
     * Key for the incoming search text, reused as the fragment's argument key.
     */
    public static final String STORY_KEY = "STORY_KEY";
    /**
     * Same string as StoryContentActivity.OFFSET_KEY, so a caller reads the offset the same way
     * from either screen.
     */
    public static final String OFFSET_KEY = "OFFSET_KEY";

    private StorySearchFragment searchFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_search);

        String searchString = getIntent().getStringExtra(STORY_KEY);

        // The fragment manager restores fragments after recreation, so a new one is built only
        // when none carries the tag.
        searchFragment = (StorySearchFragment) getSupportFragmentManager().findFragmentByTag("search");
        if (searchFragment == null) {
            searchFragment = new StorySearchFragment();

            Bundle argBundle = new Bundle();
            argBundle.putString(STORY_KEY, searchString);

            searchFragment.setArguments(argBundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentContainer, searchFragment, "search");
            transaction.commit();
        }

        updateBrightness();
    }

    /**
     * Applies the saved brightness to this window only.
     */
    private void updateBrightness() {
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        layout.screenBrightness = CustomApplication.getInstance().getSettingsManager().getBrightness();
        getWindow().setAttributes(layout);
    }

    /**
     * Called by the fragment with the chosen offset.
     */
    @Override
    public void onSearchResultSelected(int offset) {
        Bundle b = new Bundle();
        b.putInt(OFFSET_KEY, offset);

        Intent intent = new Intent();
        intent.putExtras(b);

        setResult(RESULT_OK, intent);
        finish();
    }
}
