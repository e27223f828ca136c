/*
 * Lists stories by name, one row per Story in the given list. A row is inflated from the given
 * layout only when getView receives no recycled view. Its TextView is found once and kept in a
 * ViewHolder set as the view's tag. The holder's story field lets a recycled row skip setText when
 * it already shows that same Story.
 */
package com.nortevex.homelib.activity;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nortevex.homelib.model.Story;
import com.nortevex.homelib2_free.R;

import java.util.ArrayList;

/**
 * Shows one row per story with its name.
 */
public class StoryArrayAdapter extends ArrayAdapter<Story> {
    ArrayList<Story> mStories;
    int mResourceId;

    public StoryArrayAdapter(Context context, int resource, ArrayList<Story> objects) {
        super(context, resource, objects);

        mStories = objects;
        mResourceId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Casting getContext() requires the adapter to be built with an Activity; otherwise a
            // ClassCastException is thrown here.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            convertView = inflater.inflate(mResourceId, parent, false);

            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.lisTextView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Story story = mStories.get(position);
        // This is an identity check, not equals: two equal but distinct Story objects still
        // rewrite the text.
        if (story != holder.story) {
            holder.story = story;
            holder.textView.setText(story.getName());
        }
        return convertView;
    }

    static class ViewHolder {
        TextView textView;
        Story story;
    }
}
