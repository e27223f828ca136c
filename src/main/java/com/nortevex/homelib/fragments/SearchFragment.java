/*
 * Popup dialog that searches either authors or stories by a typed word, with the mode switched by
 * two image views. Each mode has its own result list and adapter. activateImageView swaps the
 * adapter on the shared list view and reruns the search, so the results match the new mode. The
 * search button queries the DataManager with the current text. Picking an author passes its id to
 * the host activity, while picking a story opens StoryActivity with the story id.
 */
package com.nortevex.homelib.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.nortevex.homelib.activity.SearchAuthorArrayAdapter;
import com.nortevex.homelib.activity.SearchFullStoryArrayAdapter;
import com.nortevex.homelib.activity.StoryActivity;
import com.nortevex.homelib.app.CustomApplication;
import com.nortevex.homelib.manager.DataManager;
import com.nortevex.homelib.model.Author;
import com.nortevex.homelib.model.FullStory;
import com.nortevex.homelib.util.UnifiedDialogFragment;
import com.nortevex.homelib2_free.R;

import java.util.ArrayList;

public class SearchFragment extends UnifiedDialogFragment {

    public interface SearchFragmentListener {
        void onAuthorSelected(int authorId);
    }

    private SearchFragmentListener fragmentListener;

    private DataManager mDataManager;

    private ImageView mAuthorImageView;
    private ImageView mStoryImageView;

    /**
     * Null until onActivityCreated activates the author tab, so that first call always runs.
     */
    private ImageView mActiveImageView;

    /**
     * True in author mode and false in story mode; it decides which list handleItemClick and
     * searchAuthorsStories use.
     */
    private boolean mAuthorSearching;
    private EditText mEditText;
    private ListView mListView;

    private SearchAuthorArrayAdapter mAuthorArrayAdapter;
    private SearchFullStoryArrayAdapter mFullStoryArrayAdapter;
    /**
     * Both result lists are the same instances their adapters show, so each search clears and
     * refills them in place.
     */
    private ArrayList<Author> mAuthors;
    private ArrayList<FullStory> mFullStories;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the activity does not implement
        // SearchFragmentListener.
        fragmentListener = (SearchFragmentListener) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        mDataManager = ((CustomApplication) getActivity().getApplication()).getDataManager();

        mAuthors = new ArrayList<>();
        mFullStories = new ArrayList<>();
        mAuthorArrayAdapter = new SearchAuthorArrayAdapter(getActivity(),
                R.layout.list_item_search_author, mAuthors);
        mFullStoryArrayAdapter = new SearchFullStoryArrayAdapter(getActivity(),
                R.layout.list_item_search_story, mFullStories);

        mAuthorImageView = (ImageView) findViewById(R.id.asAuthorImageView);
        mAuthorImageView.setOnClickListener(mImageClickListener);
        mStoryImageView = (ImageView) findViewById(R.id.asStoryImageView);
        mStoryImageView.setOnClickListener(mImageClickListener);

        mEditText = (EditText) findViewById(R.id.asEditText);

        mListView = (ListView) findViewById(R.id.asListView);
        mListView.setOnItemClickListener(mItemClickListener);

        // Runs after mEditText and mListView are found, because switching tabs sets the adapter
        // and searches with the current text. With an empty field this just leaves the author list
        // empty.
        activateImageView(mAuthorImageView);

        findViewById(R.id.asSearchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Searching happens only on this button or on a tab switch, not while the text
                // changes.
                searchAuthorsStories(mEditText.getText().toString());
            }
        });

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_fragment_layout, container, false);
    }

    private View.OnClickListener mImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            activateImageView((ImageView) view);
        }
    };

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            handleItemClick(position);
        }
    };

    /**
     * Does nothing if the image is already active. Otherwise the chosen image gets image_author or
     * image_story and the other gets its _active drawable, and the mode flag is set before the
     * adapter is swapped.
     */
    private void activateImageView(ImageView imageView) {
        if (imageView != mActiveImageView) {
            mActiveImageView = imageView;

            int authorResourceId = R.drawable.image_author_active;
            int storyResourceId = R.drawable.image_story_active;
            if (imageView == mAuthorImageView) {
                authorResourceId = R.drawable.image_author;
                mAuthorSearching = true;
            } else if (imageView == mStoryImageView) {
                storyResourceId = R.drawable.image_story;
                mAuthorSearching = false;
            }

            mAuthorImageView.setImageDrawable(getResources().getDrawable(authorResourceId));
            mStoryImageView.setImageDrawable(getResources().getDrawable(storyResourceId));

            mListView.setAdapter(mAuthorSearching ? mAuthorArrayAdapter : mFullStoryArrayAdapter);
            // Refreshes the results for the new mode. The other mode's list keeps its old rows
            // until its next search.
            searchAuthorsStories(mEditText.getText().toString());
        }
    }

    /**
     * The index points into the list of the current mode. This holds because the adapter shown is
     * swapped together with mAuthorSearching.
     */
    private void handleItemClick(int itemIndex) {
        if (mAuthorSearching) {
            Author author = mAuthors.get(itemIndex);
            fragmentListener.onAuthorSelected(author.getId());

        } else {
            FullStory fullStory = mFullStories.get(itemIndex);
            Intent intent = new Intent(getActivity(), StoryActivity.class);
            intent.putExtra("id", fullStory.getId());
            startActivity(intent);
        }
    }

    /**
     * The current mode's list is always cleared and its adapter notified. The DataManager is
     * queried only for non-empty text, so an empty or null word shows no results. Example:
     * searching "" in story mode empties mFullStories without running any query.
     */
    private void searchAuthorsStories(String word) {
        if (mAuthorSearching) {
            mAuthors.clear();
            if (word != null && word.length() > 0)
                mAuthors.addAll(mDataManager.selectAuthors(word, true));
            mAuthorArrayAdapter.notifyDataSetChanged();

        } else {
            mFullStories.clear();
            if (word != null && word.length() > 0)
                mFullStories.addAll(mDataManager.selectFullStories(word, true));
            mFullStoryArrayAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected int getPopupWidth() {
        return getResources().getDimensionPixelOffset(R.dimen.search_popup_width);
    }

    @Override
    protected int getPopupHeight() {
        return getResources().getDimensionPixelOffset(R.dimen.search_popup_height);
    }

}
