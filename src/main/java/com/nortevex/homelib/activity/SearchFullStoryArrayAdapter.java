/*
 * Renders each FullStory as a row with its author name and story name in two text views. Rows are
 * recycled through a ViewHolder stored as the view's tag, which also keeps the last bound story so
 * a recycled row still showing that same object is left as is.
 */
package com.nortevex.homelib.activity;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nortevex.homelib.model.FullStory;
import com.nortevex.homelib2_free.R;

import java.util.ArrayList;

public class SearchFullStoryArrayAdapter extends ArrayAdapter<FullStory> {
    /**
     * The same list given to the superclass; getView reads items from it directly.
     */
    ArrayList<FullStory> mFullStories;
    int mResourceId;

    public SearchFullStoryArrayAdapter(Context context, int resourceId, ArrayList<FullStory> fullStories) {
        super(context, resourceId, fullStories);
        mFullStories = fullStories;
        mResourceId = resourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // The context must be an Activity, or this cast throws ClassCastException.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            convertView = inflater.inflate(mResourceId, parent, false);

            holder = new ViewHolder();
            holder.authorTextView = (TextView) convertView.findViewById(R.id.lissAuthorTextView);
            holder.storyTextView = (TextView) convertView.findViewById(R.id.lissStoryTextView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        FullStory fullStory = mFullStories.get(position);
        // Reference comparison, so a distinct but equal FullStory is rebound; both text views are
        // always set together.
        if (fullStory != holder.fullStory) {
            holder.fullStory = fullStory;

            holder.authorTextView.setText(fullStory.getAuthorName());
            holder.storyTextView.setText(fullStory.getName());
        }
        return convertView;
    }

    /**
     * Caches both text views and the story currently shown, avoiding findViewById on every bind.
     */
    static class ViewHolder {
        TextView authorTextView;
        TextView storyTextView;
        FullStory fullStory;
    }
}
