/*
 * Popup dialog that lists the saved favourites. Tapping one opens the matching story in
 * StoryActivity, and a long press asks whether to delete it. The list comes from the
 * ReadingManager and is the same list the adapter shows, so removals appear once the adapter is
 * notified, while story lookup goes through the DataManager. An empty-state view is updated when
 * the list is loaded and after each delete. Popup size comes from dimension resources through the
 * getPopupWidth and getPopupHeight overrides.
 */
package com.nortevex.homelib.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.nortevex.homelib.activity.FavouriteArrayAdapter;
import com.nortevex.homelib.activity.StoryActivity;
import com.nortevex.homelib.app.CustomApplication;
import com.nortevex.homelib.manager.DataManager;
import com.nortevex.homelib.manager.ReadingManager;
import com.nortevex.homelib.model.Favourite;
import com.nortevex.homelib.model.FullStory;
import com.nortevex.homelib.util.UnifiedDialogFragment;
import com.nortevex.homelib2_free.R;

import java.util.ArrayList;

public class FavouriteFragment extends UnifiedDialogFragment {

    private DataManager mDataManager;
    private ReadingManager mReadingManager;

    private ListView mListView;
    private FavouriteArrayAdapter mFavouriteArrayAdapter;
    /**
     * Same list instance the adapter displays, so it must be edited in place and followed by
     * notifyDataSetChanged.
     */
    private ArrayList<Favourite> mFavourites;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        mDataManager = ((CustomApplication) getActivity().getApplication()).getDataManager();
        mReadingManager = ((CustomApplication) getActivity().getApplication()).getReadingManager();

        mFavourites = mReadingManager.selectFavourites();
        // A null result counts as no favourites, so the adapter and the empty view always get a
        // list.
        if (mFavourites == null)
            mFavourites = new ArrayList<>();

        mFavouriteArrayAdapter = new FavouriteArrayAdapter(getActivity(), R.layout.list_item_favourite, mFavourites);

        mListView = (ListView) findViewById(R.id.afListView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                handleItemClick(position);
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
                return handleItemLongClick(position);
            }
        });

        // The empty view is shown only while there is nothing to list.
        findViewById(R.id.emptyView).setVisibility(mFavourites.isEmpty() ? View.VISIBLE : View.GONE);
        mListView.setAdapter(mFavouriteArrayAdapter);

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.favourite_fragment_layout, container, false);
    }

    /**
     * A favourite holds an author name, a title and a file rather than a story id, so the story is
     * looked up again. If none matches, a long toast says it was not found instead of opening
     * StoryActivity.
     */
    private void handleItemClick(int position) {
        Favourite favourite = mFavourites.get(position);
        FullStory fullStory = mDataManager.selectFullStory(favourite.getAuthorName(),
                favourite.getName(), favourite.getFile());
        if (fullStory != null) {
            Intent intent = new Intent(getActivity(), StoryActivity.class);
            // The story id is passed under the extra key "id".
            intent.putExtra("id", fullStory.getId());
            startActivity(intent);
        } else {
            String message = getResources().getString(R.string.afStoryNotFound);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * position is final so the dialog's button listener can use it later. Returning true consumes
     * the long press, so no normal click follows it.
     */
    private boolean handleItemLongClick(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.afDeleteFavourite));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteFavourite(position);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
        return true;
    }

    /**
     * Removes the row only when the ReadingManager reports that the delete succeeded; otherwise
     * the list stays as it is and a failure toast is shown. The index is the one captured when the
     * dialog opened.
     */
    private void deleteFavourite(int position) {
        Favourite favourite = mFavourites.get(position);
        if (mReadingManager.deleteFavourite(favourite.getId())) {
            mFavourites.remove(position);
            mFavouriteArrayAdapter.notifyDataSetChanged();
            findViewById(R.id.emptyView).setVisibility(mFavourites.isEmpty() ? View.VISIBLE : View.GONE);
        } else {
            String text = getResources().getString(R.string.afDeleteFail);
            Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
        }
    }


    @Override
    protected int getPopupHeight() {
        return getResources().getDimensionPixelOffset(R.dimen.favourite_popup_height);
    }

    @Override
    protected int getPopupWidth() {
        return getResources().getDimensionPixelOffset(R.dimen.favourite_popup_width);
    }

}
