/*
 * Builds the rows of a bookmark list. Each row shows a numbered title, the creation date and time,
 * a trimmed snippet, a delete button and a divider image chosen by position. getView keeps a
 * ViewHolder in each row's tag and refills the text only when the row's bookmark object changes.
 * The delete button carries the same holder as its tag, so a click passes the bookmark the row
 * currently shows to the callback given at construction. Removing that bookmark from the list is
 * left to the callback.
 */
package com.nortevex.homelib.activity;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortevex.homelib.model.Bookmark;
import com.nortevex.homelib2_free.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BookmarkArrayAdapter extends ArrayAdapter<Bookmark> {
    final ArrayList<Bookmark> mBookmarks;
    final int mResourceId;
    final SimpleDateFormat mDateFormat = new SimpleDateFormat("MM.dd.yyyy");
    /**
     * "hh" is a 12-hour clock, and the pattern has no AM/PM marker.
     */
    final SimpleDateFormat mTimeFormat = new SimpleDateFormat("hh:mm");
    private final OnBookMarkDeleteCallback deleteCallback;

    public BookmarkArrayAdapter(Context context, int textViewResourceId, ArrayList<Bookmark> objects, OnBookMarkDeleteCallback deleteCallback) {
        super(context, textViewResourceId, objects);

        mBookmarks = objects;
        mResourceId = textViewResourceId;
        this.deleteCallback = deleteCallback;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
	        // inflate the layout
	        LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
	        
	        convertView = inflater.inflate(mResourceId, parent, false);

	        viewHolder = new ViewHolder();
	        viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.libTitleTextView);
	        viewHolder.timeTextView = (TextView) convertView.findViewById(R.id.libTimeTextView);
	        viewHolder.snippetTextView = (TextView) convertView.findViewById(R.id.libSnippetTextView);
			viewHolder.deleteBookmarkBtn = (Button) convertView.findViewById(R.id.deleteBookMark);
			// The button's tag is the holder, not the bookmark, so a click reads holder.bookmark
			// at click time and follows any rebinding of the row.
			viewHolder.deleteBookmarkBtn.setTag(viewHolder);
	        viewHolder.divider = (ImageView) convertView.findViewById(R.id.divider);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Bookmark bookmark = mBookmarks.get(position);

        // Reference comparison: when the same Bookmark object comes back to this row, the title,
        // time, snippet and listener are left as they are.
        if (bookmark != viewHolder.bookmark) {
	        // Creation time is in seconds. The 1000L factor makes the product long, so
	        // 1,000,000,000 seconds becomes 1,000,000,000,000 ms without int overflow.
	        Date date = new Date(bookmark.getCreationTime() * 1000L);
	        
	        // Titles count from 1: position 0 gets the resource string followed by "1".
	        String title = getContext().getResources().getString(R.string.libBookmarkText) + (position + 1); 
	        
	        // Only the date part is wrapped in b tags; Html.fromHtml turns them into bold styling.
	        String timeString = "<b>" + mDateFormat.format(date) + "</b>" + " " + mTimeFormat.format(date);
	        
	        viewHolder.bookmark = bookmark;
	        
	        viewHolder.titleTextView.setText(title);
	        viewHolder.timeTextView.setText(Html.fromHtml(timeString));

	    	viewHolder.snippetTextView.setText(bookmark.getSnippet().trim());

			// A new listener is set on each rebind. It reads the holder from the clicked view's
			// tag instead of capturing this bookmark.
			viewHolder.deleteBookmarkBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					ViewHolder holder = (ViewHolder) v.getTag();
					deleteCallback.deleteBookmark(holder.bookmark);
				}
			});
	    }

        // The divider is set on every call, outside the rebind check, because it depends on
        // getCount, which can change without the bookmark changing.
        if (viewHolder.divider != null) {
        	// Even positions get the left divider and odd ones the right. With 5 bookmarks,
        	// position 4 is last and even, so it gets the single left divider. With 4 bookmarks,
        	// the last position 3 is odd and gets the ordinary right divider.
        	if (position == getCount() - 1 && position % 2 == 0) { 
        		viewHolder.divider.setImageResource(R.drawable.divider_left_single);
        	}
        	else {        	
		       	viewHolder.divider.setImageResource(position % 2 == 0 ? R.drawable.divider_left : R.drawable.divider_right);
        	}
        }
        
        return convertView;
    }

	static class ViewHolder {
		Button deleteBookmarkBtn;
		Bookmark bookmark;
		TextView titleTextView;
        TextView timeTextView;
        TextView snippetTextView;
        ImageView divider;
	}

	/**
	 * Receives the bookmark shown in the row whose delete button was clicked.
	 */
	public interface OnBookMarkDeleteCallback {
		void deleteBookmark(Bookmark bookmark);
	}

}
