package com.nortevex.homelib.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nortevex.homelib.activity.StoryActivity;
import com.nortevex.homelib.activity.StoryArrayAdapter;
import com.nortevex.homelib.app.CustomApplication;
import com.nortevex.homelib.manager.DataManager;
import com.nortevex.homelib.model.Author;
import com.nortevex.homelib.model.Story;
import com.nortevex.homelib2_free.R;

import java.util.ArrayList;

/**
 * The Fragment for the Author screen. It simply shows 
 * all stories for this author.
 * 
 */
public class AuthorFragment extends BaseFragment {

	private AuthorFragmentListener fragmentListener;
	private ArrayList<Story> mStories; 	 // Stories from DB
	private Author mAuthor; 			 // Author from DB
	private ListView mListView;			 // The List view to populate
	private StoryArrayAdapter mStoryArrayAdapter; 
	private DataManager mDataManager;
	private boolean addSections = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.author_view_layout, container, false);
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		// The host activity must implement AuthorFragmentListener, or this cast throws
		// ClassCastException.
		this.fragmentListener = (AuthorFragmentListener) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.addSections = getResources().getBoolean(R.bool.add_sections_to_authors_list);
		mListView = (ListView) findViewById(R.id.aaListView);
		mListView.setOnItemClickListener(mItemClickListener);

		mDataManager = CustomApplication.getInstance().getDataManager();
		Bundle args = getArguments();
		// With no arguments the first Russian author is shown, so that list must not be empty.
		int dbId = (args != null) ? args.getInt("id", 1) :
				mDataManager.selectAuthors(DataManager.CATEGORY_RUSSIAN).get(0).getId();
		
		// A saved id wins over the arguments; if no author was loaded at save time no id was
		// stored and getInt returns 0.
		if (savedInstanceState != null) {
			// We are recreating so fetch id from the bundle
			dbId = savedInstanceState.getInt("id");
		} 
		updateUiForAuthor(dbId);
		
		// Set the onClick for the Author Button
		View authorInfoButton = findViewById(R.id.aaAuthorButton);
		if (authorInfoButton != null) {
			authorInfoButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (mAuthor!=null)
							fragmentListener.authorButtonClick(mAuthor.getId());
					}
				});
		}
	}
	
	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		// Backup state (in case we are being recreated)
		// All we need to store is the author id
		if (mAuthor != null) outState.putInt("id", mAuthor.getId());
	}
	
	/**
	 * The main method to update the UI for this Author
	 * @param id
	 */
	public void updateUiForAuthor(int id) {
		mAuthor = ((CustomApplication) getActivity().getApplication())
				.getDataManager().selectAuthor(id, true);
		if (mAuthor != null) mStories = mAuthor.getStories();
		// An empty list keeps the adapter and item clicks working when an author has no stories.
		if (mStories == null) mStories = new ArrayList<Story>();
		
        // Set up the UI with the Author's name
        if (mAuthor != null) {
	        TextView tv = (TextView) this.findViewById(R.id.aaAuthorTextView);
	        if (tv!=null) tv.setText(mAuthor.getShortName());
        }
        
        mStoryArrayAdapter = new StoryArrayAdapter(getActivity(), 
				R.layout.list_item_story, mStories);
		// The adapter is built on mStories itself, so list positions index straight into it.
		mListView.setAdapter(mStoryArrayAdapter);
	}

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			handleItemClick(pos);
		}
	};

	/**
	 * Called when a Story in the list has been clicked. Launches the StoryActivity 
	 * @param pos
	 */
	private void handleItemClick(int pos) {
		// pos maps one to one onto mStories because the list view shares that list with the
		// adapter.
		Story	story = mStories.get(pos);
			    
	    // Open the Story Activity
		Intent intent = new Intent(getActivity(), StoryActivity.class);
		intent.putExtra("id", 	story.getId());
		startActivity(intent);
	}
	
	/**
	 * Implemented by the host activity to open the info screen for an author id.
	 */
	public interface AuthorFragmentListener {
		public void authorButtonClick(int authorId);
	}

}
