/*
 * Searches a story text passed in the arguments for a typed phrase and lists each match with the
 * text around it. A search runs on Enter or on the search button. It lower-cases both the text and
 * the phrase and fills mInfos with one Info per match, which InfoArrayAdapter renders as HTML with
 * the match in bold. Tapping a row hands that match's offset to the host activity through
 * StorySearchFragmentListener and closes the dialog.
 */
package com.nortevex.homelib.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nortevex.homelib.util.UnifiedDialogFragment;
import com.nortevex.homelib2_free.R;

import java.util.ArrayList;

public class StorySearchFragment extends UnifiedDialogFragment {

    /**
     * Argument key under which the text to search is passed.
     */
    public  static final String STORY_KEY = "STORY_KEY";
	
	private EditText mEditText;
	private Button mButton;
	private ListView mListView;
	private ArrayList<Info> mInfos;
	private InfoArrayAdapter mInfoArrayAdapter;
	private String mStoryText;
	private int mStoryTextLength;
    private StorySearchFragmentListener fragmentListener;
    
    public interface StorySearchFragmentListener {
        void onSearchResultSelected(int offset);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the activity does not implement
        // StorySearchFragmentListener.
        fragmentListener = (StorySearchFragmentListener)activity;
    }
    
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.story_search_fragment_layout, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getArguments must not be null here, so the fragment has to be created with an arguments
        // bundle.
        mStoryText = getArguments().getString(STORY_KEY);
        // A missing story text gives length 0. The search then finds nothing and shows an empty
        // list. The length is that of the lower-cased text the search runs on, which lower-casing
        // can make longer.
        mStoryTextLength = mStoryText != null ? mStoryText.toLowerCase().length() : 0;

        mInfos = new ArrayList<StorySearchFragment.Info>();
        mInfoArrayAdapter = new InfoArrayAdapter(getActivity(), R.layout.list_item_info, mInfos);
        
        mEditText = (EditText)findViewById(R.id.assSearchEditText);
        mEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Only the key-down half of Enter triggers a search, so one press searches once.
				// Returning true consumes the key, so the EditText does not also handle it.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
		                  (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
					performSearch();
					handled = true;
				}
				return handled;
			}
		});
        
        mButton = (Button)findViewById(R.id.assSearchButton);
        mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performSearch();
			}
		}); 
        
        mListView = (ListView)findViewById(R.id.assListView);
        mListView.setAdapter(mInfoArrayAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
				handleListViewItemClick(index);
			}
		});        
    }

    private void handleListViewItemClick(int index) {
		// The row position equals the list index because the adapter is backed by mInfos.
		Info info = mInfos.get(index);
        fragmentListener.onSearchResultSelected(info.offset);
        
        if (getDialog() != null) {
    		dismiss();
        }
	}
	
	
	private void performSearch() {
		// Queries shorter than four characters are refused with an alert, and the current results
		// stay in place.
		if (mEditText.getText() != null && mEditText.getText().length() >= 4) {
			mInfos.clear();
			
			if (mStoryText != null) {
				String textToBeSearched = mStoryText.toLowerCase();
				String pattern = mEditText.getText().toString().toLowerCase();
				int count = pattern.length();
				// Matches do not overlap, because the next search starts after the end of the
				// previous match. For example, the pattern "aa" in "aaaa" gives offsets 0 and 2.
				for (int offset = textToBeSearched.indexOf(pattern, 0); offset != -1; offset = textToBeSearched.indexOf(pattern, offset+count)) {			
					// The snippet window starts 40 characters before the match and spans count +
					// 80 characters, clipped to the end of the text. A 5-character match at 100
					// gives 60 to 145. A match at offset 10 gives 0 to 85, so more text follows a
					// match near the start.
					int startOffset = (offset >= 40) ? (offset - 40) : 0;
					int endOffset = startOffset + count + 80;
					if (endOffset > mStoryTextLength) {
						endOffset = mStoryTextLength;
					}
					// Story text is escaped because the snippet is rendered as HTML
					String snippet = (startOffset != 0) ? "..." : "";
					snippet += TextUtils.htmlEncode(textToBeSearched.substring(startOffset, offset)) + "<b>" + TextUtils.htmlEncode(pattern) + "</b>" + TextUtils.htmlEncode(textToBeSearched.substring(offset+count, endOffset));
					// Ellipses mark text that was cut off on either side.
					snippet += (endOffset < mStoryTextLength) ? "..." : "";
					// Line breaks become spaces, so each snippet reads as a single line.
					snippet = snippet.replaceAll("\n", " ");
					Info info = new Info();
					// The offset points into the lower-cased text.
					info.offset = offset;
					info.snippet = snippet;
					mInfos.add(info);
				}
			}
			// The adapter shares mInfos, so notifying it is enough to show the new results,
			// including an empty list.
			mInfoArrayAdapter.notifyDataSetChanged();
		}
		else {
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setTitle(R.string.assEnterSymbols);
	        builder.setNegativeButton(R.string.ok, null);
	        AlertDialog dlg = builder.create();
	        dlg.show();
		}
	}
	
	public class Info {
		String snippet;
		int offset;
	}
    
    @Override
    protected int getPopupWidth() {
        return this.getResources().getDimensionPixelOffset(R.dimen.story_search_popup_width);
    }
    
    @Override
    protected int getPopupHeight() {
        return this.getResources().getDimensionPixelOffset(R.dimen.story_search_popup_height);
    }    
    
    /**
     * The constructor points the outer mInfos at the given list, which is the same list passed
     * from onActivityCreated, so getView and performSearch read one list.
     */
    private class InfoArrayAdapter extends ArrayAdapter<Info> {
	    int mResourceId;
	    
		public InfoArrayAdapter(Context context, int resource, ArrayList<Info> items) {
			super(context, resource, items);
			mInfos = items;
			mResourceId = resource;
		}
		
		@Override 
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// getContext is cast to Activity. This works because the adapter is built with
				// getActivity().
				LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
				convertView = inflater.inflate(mResourceId, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.textView = (TextView)convertView.findViewById(R.id.liiTextView);
				convertView.setTag(holder);
			}
			
			ViewHolder holder = (ViewHolder)convertView.getTag();
			
			Info info = mInfos.get(position);
			// Each row's holder remembers the Info it shows, so a recycled row already showing
			// that Info skips parsing the HTML again.
			if (info != holder.info) {
				holder.info = info;
				holder.textView.setText(Html.fromHtml(info.snippet));
			}
			
	    	return convertView;
		}
		
		class ViewHolder {
			TextView textView;
			Info info;
		}

	}    
    
}
