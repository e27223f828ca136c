/*
 * Builds the rows of an author list in which AuthorSectionTitle entries are bold section headers
 * and other entries show an author's picture and short name. getView reuses recycled rows through
 * an AuthorHolder kept in each row's tag. The holder remembers the last author drawn, so the
 * picture is decoded only when a row's author changes; it is read through FileProvider from
 * "authors/" plus the author's file. The parent must be a ListView, because checked state drives
 * an author row's bold text and background. The context must be an Activity for its layout
 * inflater.
 */
package com.nortevex.homelib.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nortevex.homelib.expansionfiles.FileProvider;
import com.nortevex.homelib.model.Author;
import com.nortevex.homelib.util.AuthorSectionTitle;
import com.nortevex.homelib2_free.R;

import java.io.InputStream;
import java.util.List;

public class AuthorArrayAdapter extends ArrayAdapter<Author> {
    private final String LOG_TAG = AuthorArrayAdapter.class.getSimpleName();
    int mResourceId;
    List<Author> mAuthors;

    public AuthorArrayAdapter(Context context, int textViewResourceId, List<Author> objects) {
        super(context, textViewResourceId, objects);

        mResourceId = textViewResourceId;
        // The same list is handed to ArrayAdapter and kept here; getView reads rows from this
        // field.
        mAuthors = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d(LOG_TAG, "getView " + position);

        AuthorHolder authorHolder;

        // A new row gets a fresh holder stored in its tag, and a recycled row takes the holder
        // back from its tag, so both paths fill the same fields.
        if (convertView == null) {
            // inflate the layout
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();

            convertView = inflater.inflate(mResourceId, parent, false);

            authorHolder = new AuthorHolder();
            // The row layout may lack an image view; each use below checks this field for null.
            authorHolder.authorImageView = (ImageView) convertView.findViewById(R.id.liaAuthorImageView);
            authorHolder.authorTextView = (TextView) convertView.findViewById(R.id.liaAuthorTextView);
            convertView.setTag(authorHolder);
        }
        else {
            authorHolder = (AuthorHolder) convertView.getTag();
        }

        Author author = mAuthors.get(position);

        // Headers show the full name rather than the short name and never reach the picture
        // loader.
        if (author instanceof AuthorSectionTitle) {
            if (authorHolder.authorImageView != null) {
                // Clears the image so a recycled row does not keep the previous author's picture
                // under a header, and forgets that author so the picture is decoded again when the
                // row shows an author once more.
                authorHolder.authorImageView.setImageBitmap(null);
                authorHolder.author = null;
            }
            authorHolder.authorTextView.setText(author.getName());
            authorHolder.authorTextView.setTypeface(null, Typeface.BOLD);
            // Setting the background here replaces any checked or normal drawable left by a
            // recycled author row.
            convertView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
        }
        else {
            // Reference comparison: the same Author object as last time means the bitmap already
            // shown is current. A different object, even with equal data, is decoded again.
            if ((authorHolder.authorImageView != null) && (author != authorHolder.author)) {
                InputStream in = null;
                Bitmap bitmap = null;

                // Any exception while opening or decoding leaves bitmap null, so the row's old
                // picture is cleared rather than kept. The stream is closed in finally whether
                // decoding worked or not.
                try {
                    // Load the author image
                    in = FileProvider.getInstance().getInputStream("authors/" + author.getFile());
                    bitmap = BitmapFactory.decodeStream(in);

                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {

                    try {
                        if (in != null)
                            in.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }

                authorHolder.authorImageView.setImageBitmap(bitmap);
            }

            // Throws ClassCastException for any parent that is not a ListView.
            ListView listView = (ListView) parent;

            authorHolder.authorTextView.setText(author.getShortName());
            // A featured author, or any author at a checked position, is bold; all others are
            // normal. Setting the typeface both ways undoes the bold left by a recycled header.
            authorHolder.authorTextView.setTypeface(null, (author.getFeatured() || listView.isItemChecked(position) ? Typeface.BOLD : Typeface.NORMAL));

            // Both branches set a background, replacing a recycled header's transparent colour or
            // another row's checked drawable.
            if  (listView.isItemChecked(position)) {
                convertView.setBackgroundResource(R.drawable.image_list_item_author_pressed);
            }
            else {
                convertView.setBackgroundResource(R.drawable.author_item_background_drawable);
            }

            // Recorded after drawing, so the next bind of this row with the same author skips
            // decoding.
            authorHolder.author = author;
        }

        return convertView;
    }

    /**
     * Per-row cache stored in the row's tag. author is the last author drawn, or null after the
     * row showed a header with an image view present.
     */
    static class AuthorHolder {
        ImageView authorImageView;
        TextView authorTextView;
        Author author;
    }

}
