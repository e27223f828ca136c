/*
 * Shows a picker with two tabs, chapters and bookmarks, for the story whose id arrives in the
 * intent extra "id", and returns the user's choice to the caller. onCreate loads the story, its
 * chapters from DataManager and its bookmarks from ReadingManager, then wires both lists to the
 * same click listeners. The tab recorded in mActiveImageView decides which list is visible and how
 * a click position is read. A chapter tap returns the chapter name and a bookmark tap returns its
 * offset, each with RESULT_OK before finishing. Deleting a bookmark goes from the adapter's
 * callback through a confirmation dialog to a reload of the list.
 */
package com.nortevex.homelib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortevex.homelib.app.CustomApplication;
import com.nortevex.homelib.manager.DataManager;
import com.nortevex.homelib.manager.ReadingManager;
import com.nortevex.homelib.model.Bookmark;
import com.nortevex.homelib.model.Chapter;
import com.nortevex.homelib.model.FullStory;
import com.nortevex.homelib2_free.R;

import java.util.ArrayList;

public class StoryContentActivity extends Activity
{
    /**
     * Extra key under which a chosen chapter's name is returned to the caller.
     */
    public static final String CHAPTER_NAME_KEY = "CHAPTER_NAME_KEY";
    /**
     * Extra key under which a chosen bookmark's offset is returned; it holds the same string as
     * StorySearchActivity.OFFSET_KEY.
     */
    public static final String OFFSET_KEY = "OFFSET_KEY";

    TextView mAuthorNameTextView;

    /**
     * Absent from some layouts; when null, onCreate writes author and quoted title together into
     * mAuthorNameTextView.
     */
    private TextView				   titleTextView;
    ArrayList<Chapter>                 mChapters;
    ChapterArrayAdapter				   mChapterArrayAdapter;
    ArrayList<Bookmark>				   mBookmarks;
    BookmarkArrayAdapter               mBookmarkArrayAdapter;
    private ImageView                  mBookmarkImageView;
    private ImageView                  mContentImageView;

    /**
     * The selected tab image, compared by identity in the click handlers; it is null until
     * onCreate calls activateImageView.
     */
    private ImageView				   mActiveImageView;
    FullStory                          mFullStory;
    DataManager mDataManager;
    /**
     * Supplies the bookmark list and performs deletes.
     */
    ReadingManager mBookmarkManager;
    /**
     * True while the bookmarks tab is selected; it drives which list and which empty label are
     * shown.
     */
    boolean                            mBookmarkSearching;

    private AdapterView<ArrayAdapter<?>> contentsListView, bookmarksListView;
    private TextView noBookmarksLabel, noContentsLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.forcePortraitOrientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_story_content);

        mDataManager = ((CustomApplication)getApplicationContext()).getDataManager();
        mBookmarkManager = ((CustomApplication)getApplicationContext()).getReadingManager();

        // A missing extra gives 0; the null checks on mFullStory below keep the screen working
        // when no story is returned.
        int storyId = getIntent().getIntExtra("id", 0);

        mFullStory = mDataManager.selectFullStory(storyId);

        if (mFullStory != null) {
            mChapters = mDataManager.selectChapters(mFullStory.getId());
        }
        // An empty list stands in when there are no chapters or no story, so the adapter and
        // isEmpty checks never see null.
        if (mChapters == null) {
            mChapters = new ArrayList<Chapter>();
        }
        mChapterArrayAdapter = new ChapterArrayAdapter(this, R.layout.list_item_chapter, mChapters);

        // Bookmarks are keyed by "author - name", so author "A" and name "B" give "A - B";
        // deleteBookmark must build the same key or it would reload another story's bookmarks.
        // With no story, null is passed.
        String bookmarkStoryId = null;
        if (mFullStory != null) {
            bookmarkStoryId = mFullStory.getAuthorName() + " - " + mFullStory.getName();
        }
        mBookmarks = mBookmarkManager.selectBookmarks(bookmarkStoryId);
        if (mBookmarks == null) {
            mBookmarks = new ArrayList<Bookmark>();
        }
        // The delete callback lets a row's delete action reach handleBookmarkDelete.
        mBookmarkArrayAdapter = new BookmarkArrayAdapter(this, R.layout.list_item_bookmark,
                mBookmarks, bookMarkDeleteCallback);

        mAuthorNameTextView = (TextView) findViewById(R.id.ascAuthorNameTextView);
        titleTextView = (TextView) findViewById(R.id.ascTitleTextView);

        mBookmarkImageView = (ImageView) findViewById(R.id.ascBookmarkImageView);
        mBookmarkImageView.setOnClickListener(mImageClickListener);

        mContentImageView = (ImageView) findViewById(R.id.ascContentImageView);
        mContentImageView.setOnClickListener(mImageClickListener);

        contentsListView = (AdapterView<ArrayAdapter<?>>) findViewById(R.id.contentListView);
        bookmarksListView = (AdapterView<ArrayAdapter<?>>) findViewById(R.id.bookmarksListView);

        contentsListView.setAdapter(mChapterArrayAdapter);
        bookmarksListView.setAdapter(mBookmarkArrayAdapter);

        // One listener serves both lists; only the visible list can be tapped, and
        // handleListViewClick reads the position against the active tab.
        AdapterView.OnItemClickListener onClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                handleListViewClick(position);
            }
        };

        contentsListView.setOnItemClickListener(onClickListener);
        bookmarksListView.setOnItemClickListener(onClickListener);

        AdapterView.OnItemLongClickListener onLongClickListener = new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                return handleListViewLongClick(position);
            }
        };

        contentsListView.setOnItemLongClickListener(onLongClickListener);
        bookmarksListView.setOnItemLongClickListener(onLongClickListener);

        // The labels must be found before activateImageView runs, because it changes their
        // visibility.
        noBookmarksLabel = (TextView) findViewById(R.id.noBookmarksLabel);
        noContentsLabel = (TextView) findViewById(R.id.noContentssLabel);

        // The bookmarks tab opens first; since mActiveImageView is still null, the identity check
        // inside passes and all visibilities get set.
        activateImageView(mBookmarkImageView);

        if (mFullStory != null) {
            if (titleTextView == null) {
                // With no separate title view, author "A" and title "B" display as A "B".
                mAuthorNameTextView.setText(mFullStory.getAuthorName() + " \"" + mFullStory.getName() + "\"");
            } else {
                mAuthorNameTextView.setText(mFullStory.getAuthorName());
                titleTextView.setText(mFullStory.getName());
            }
        }

        updateBrightness();
    }

    /**
     * Copies the brightness saved in settings into this window's attributes, which changes only
     * this activity's window.
     */
    private void updateBrightness() {
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        layout.screenBrightness = CustomApplication.getInstance().getSettingsManager().getBrightness();
        getWindow().setAttributes(layout);
    }

    /**
     * Shared by both tab images; the tapped view itself is passed on as the tab to activate.
     */
    View.OnClickListener mImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activateImageView((ImageView) v);
        }
    };

    /**
     * Does nothing if the tapped tab is already active. Otherwise both images start from their
     * inactive drawables and the chosen one switches to active. For example, tapping the contents
     * image sets mBookmarkSearching to false, shows the chapter list and hides the bookmark list.
     * If there are no chapters, it also shows noContentsLabel.
     */
    void activateImageView(ImageView imageView) {

        if (imageView != mActiveImageView) {
            mActiveImageView = imageView;

            int bookmarkImageId = R.drawable.image_bookmark;
            int contentImageId = R.drawable.image_content;

            if (imageView == mBookmarkImageView) {
                bookmarkImageId = R.drawable.image_bookmark_active;
                mBookmarkSearching = true;
            } else if (imageView == mContentImageView) {
                contentImageId = R.drawable.image_content_active;
                mBookmarkSearching = false;
            }

            mBookmarkImageView.setImageDrawable(getResources().getDrawable(bookmarkImageId));
            mContentImageView.setImageDrawable(getResources().getDrawable(contentImageId));

            contentsListView.setVisibility(mBookmarkSearching ? View.GONE : View.VISIBLE);
            bookmarksListView.setVisibility(mBookmarkSearching ? View.VISIBLE : View.GONE);

            // Both labels are hidden first so that at most one, the active tab's, is shown again
            // below.
            noBookmarksLabel.setVisibility(View.GONE);
            noContentsLabel.setVisibility(View.GONE);

            if (mBookmarkSearching && mBookmarkArrayAdapter.getCount() <= 0) {
                noBookmarksLabel.setVisibility(View.VISIBLE);
            }

            if (!mBookmarkSearching && mChapterArrayAdapter.isEmpty()) {
                noContentsLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Positions index straight into mChapters or mBookmarks, which are the lists backing the
     * adapters, so both must stay in step with what is displayed. With neither tab matched, the
     * click is ignored.
     */
    void handleListViewClick(int position) {

        if (mActiveImageView == mContentImageView) {
            Chapter chapter = mChapters.get(position);

            Bundle b = new Bundle();
            b.putString(CHAPTER_NAME_KEY, chapter.getName());

            Intent intent = new Intent();
            intent.putExtras(b);

            setResult(RESULT_OK, intent);
            finish();

        } else if (mActiveImageView == mBookmarkImageView) {
            final Bookmark bookmark = mBookmarks.get(position);

            Bundle b = new Bundle();
            b.putInt(OFFSET_KEY, bookmark.getOffset());

            Intent intent = new Intent();
            intent.putExtras(b);

            setResult(RESULT_OK, intent);
            finish();
        }
    }

    boolean handleListViewLongClick(int position) {

        // long clicks are consumed only in the bookmarks list
        return mActiveImageView == mBookmarkImageView;
    }

    /**
     * Bridges the adapter's delete request to the confirmation dialog.
     */
    private BookmarkArrayAdapter.OnBookMarkDeleteCallback bookMarkDeleteCallback =
            new BookmarkArrayAdapter.OnBookMarkDeleteCallback() {

                @Override
                public void deleteBookmark(Bookmark bookmark) {
                    handleBookmarkDelete(bookmark);
                }
            };

    /**
     * Deletion only happens on the positive button; the negative button has no listener and just
     * dismisses the dialog.
     */
    private void handleBookmarkDelete(final Bookmark bookmark) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.ascDeleteBookmark));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteBookmark(bookmark);
            }
        });

        builder.setNegativeButton(R.string.cancel, null);

        builder.create().show();
    }

    /**
     * After a successful delete, the list is reloaded and a new adapter is installed. mBookmarks
     * is replaced along with it, so click positions still match, and the empty label is updated.
     * A failed delete leaves the list as it was.
     */
    void deleteBookmark(Bookmark bookmark) {

        // Deletes by id; the manager's boolean decides whether the list is reloaded.
        if (mBookmarkManager.deleteBookmark(bookmark.getId())) {
            String      bookmarkStoryId = null;
            if (mFullStory != null) {
                bookmarkStoryId = mFullStory.getAuthorName() + " - " + mFullStory.getName();
            }
            mBookmarks = mBookmarkManager.selectBookmarks(bookmarkStoryId);
            if (mBookmarks == null) {
                mBookmarks = new ArrayList<Bookmark>();
            }
            mBookmarkArrayAdapter = new BookmarkArrayAdapter(this, R.layout.list_item_bookmark,
                    mBookmarks, bookMarkDeleteCallback);

            // Swapping in the new adapter replaces the old rows, including the deleted one.
            bookmarksListView.setAdapter(mBookmarkArrayAdapter);
            // Deleting is done from the bookmarks tab, whose empty label follows the new list.
            noBookmarksLabel.setVisibility(mBookmarks.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
