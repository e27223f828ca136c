/*
 * Binds each chapter of the given list to a row of the given layout and shows its name. getView
 * inflates a row only when the list offers no view to recycle. It keeps the row's TextView in a
 * ViewHolder stored in the view's tag, so recycled rows skip the lookup, and remembers which
 * chapter the row last showed so the text is set only when that changes.
 */
package com.nortevex.homelib.activity;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nortevex.homelib.model.Chapter;
import com.nortevex.homelib2_free.R;

import java.util.ArrayList;

/**
 * Shows one row per chapter with its name.
 */
public class ChapterArrayAdapter extends ArrayAdapter<Chapter> {
    ArrayList<Chapter> mChapters;
    int mResourceId;

    public ChapterArrayAdapter(Context context, int resource, ArrayList<Chapter> objects) {
        super(context, resource, objects);

        mChapters = objects;
        mResourceId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // The adapter's context must be an Activity; any other Context makes this cast throw.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            convertView = inflater.inflate(mResourceId, parent, false);

            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.licTextView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Chapter chapter = mChapters.get(position);
        // This compares references: a recycled row that already shows this same Chapter object
        // keeps its text untouched.
        if (chapter != holder.chapter) {
            holder.chapter = chapter;
            holder.textView.setText(chapter.getName());
        }
        return convertView;
    }

    static class ViewHolder {
        TextView textView;
        Chapter chapter;
    }
}
