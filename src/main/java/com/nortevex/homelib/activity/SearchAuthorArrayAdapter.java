/*
 * Renders each Author as one text row, showing the name and bolding featured authors. Rows are
 * recycled through a ViewHolder stored as the view's tag, which also remembers the last bound
 * Author so a recycled row still showing the same object skips rebinding.
 */
package com.nortevex.homelib.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nortevex.homelib.model.Author;
import com.nortevex.homelib2_free.R;

import java.util.List;

public class SearchAuthorArrayAdapter extends ArrayAdapter<Author> {
    int mResourceId;
    /**
     * The same list given to the superclass; getView reads items from it directly.
     */
    List<Author> mAuthors;

    public SearchAuthorArrayAdapter(Context context, int resourceId, List<Author> authors) {
        super(context, resourceId, authors);
        mResourceId = resourceId;
        mAuthors = authors;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // The context must be an Activity, or this cast throws ClassCastException.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            convertView = inflater.inflate(mResourceId, parent, false);

            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.lisaTextView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Author author = mAuthors.get(position);
        // Reference comparison: an equal but distinct Author object is rebound.
        if (author != holder.author) {
            holder.author = author;

            holder.textView.setText(author.getName());

            holder.textView.setTypeface(null, author.getFeatured() ? Typeface.BOLD : Typeface.NORMAL);
        }
        return convertView;
    }

    static class ViewHolder {
        TextView textView;
        Author author;
    }
}
