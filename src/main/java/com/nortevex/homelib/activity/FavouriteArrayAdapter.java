/*
 * getView inflates each row once, keeps its two text views in a ViewHolder stored as the row's
 * tag, and reuses them when the list recycles the row. The adapter reads items from the same list
 * it was given.
 */
package com.nortevex.homelib.activity;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nortevex.homelib.model.Favourite;
import com.nortevex.homelib2_free.R;

import java.util.ArrayList;

// Maps the list of favourites (model) to list items: each item shows
// the author name and the story name of a favourite.

public class FavouriteArrayAdapter extends ArrayAdapter<Favourite> {
    // ArrayAdapter get model and get access and modify it
    ArrayList<Favourite> mFavourites;

    // layout id for favourite item
    int mResourceId;

    public FavouriteArrayAdapter(Context context, int resource, ArrayList<Favourite> objects) {
        super(context, resource, objects);

        // ArrayAdapter keeps this same list, so items added or removed through the adapter also
        // show up in getView.
        mFavourites = objects;
        mResourceId = resource;
    }

    //----------------------------------------------------------------
    // Information - Two steps in view manipulation
    //----------------------------------------------------------------
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;

        if (view == null) {
            // getContext() must be an Activity, because it is cast to get its inflater; any other
            // context throws here.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            view = inflater.inflate(mResourceId, parent, false);

            holder = new ViewHolder();
            holder.authorTextView = (TextView) view.findViewById(R.id.lifAuthorTextView);
            holder.storyTextView = (TextView) view.findViewById(R.id.lifStoryTextView);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Favourite favourite = mFavourites.get(position);

        // Rows are compared by object identity. A recycled row already bound to this Favourite
        // keeps its text, which skips both setText calls.
        if (favourite != holder.favourite) {
            holder.favourite = favourite;
            holder.authorTextView.setText(favourite.getAuthorName());
            holder.storyTextView.setText(favourite.getName());
        }

        return view;
    }

    //----------------------------------------------------------------
    // ViewHolder
    //---------------------------------------------------------------
    static class ViewHolder {
        Favourite favourite;

        TextView authorTextView;
        TextView storyTextView;
    }
}
