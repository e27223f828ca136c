/*
 * Shows two author lists, one per category, in tabs switched by two image views, and passes the id
 * of the picked author to the host activity. onActivityCreated wires the views, then loadMain
 * pulls each category from the DataManager, can interleave letter section titles, moves
 * unknown-author entries to the end and binds each list to its own adapter. Clicks on either list
 * go through handleOnItemClick, which remembers the last author index per list and replays it when
 * a section title is tapped. The foreign tab shows a purchase panel instead of its list until the
 * host reports the purchase. The host calls onBillingSetuped to enable the buy button and updateUi
 * to refresh those panels.
 */
package com.nortevex.homelib.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortevex.homelib.activity.AuthorArrayAdapter;
import com.nortevex.homelib.app.CustomApplication;
import com.nortevex.homelib.manager.DataManager;
import com.nortevex.homelib.model.Author;
import com.nortevex.homelib.util.AuthorSectionTitle;
import com.nortevex.homelib2_free.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AuthorsListFragment extends BaseFragment {

    private static final String LOG_TAG = "AuthorsListsFragment";

    /**
     * Callbacks the host activity must implement, since onAttach rejects any other activity.
     * isForeignPurchased is read when the views are built and again in updateUi.
     */
    public interface AuthorsListFragmentListener {
        public void onAuthorSelected(int authorId);
        public boolean isForeignPurchased();
        public void processForeignAuthorsPurchase();
    }

    /**
     * Set in onAttach, so it is already available when onActivityCreated reads it.
     */
    private AuthorsListFragmentListener fragmentListener;

    private DataManager mDataManager;
    private ImageView mRussianImageView;
    private ImageView mForeignImageView;
    private TextView foreignBuyTextView;
    /**
     * The tab image that is currently selected. It is null until loadMain activates the first tab,
     * which lets that first call go through.
     */
    private ImageView mActiveImageView;
    private Button buyButton;
    private FrameLayout mRussianContentFrameLayout;
    private FrameLayout mForeignContentFrameLayout;
    private RelativeLayout mForeignBuyContentRelativeLayout;
    private FrameLayout mForeignAuthorContentFrameLayout;
    private ListView mRussianListView;
    private ListView mForeignListView;

    /**
     * When true, each list gets blank and letter section-title rows, which moves the first author
     * to index 2.
     */
    private boolean addSections = false;

    private List<Author> mRussianAuthors;
    private List<Author> mForeignAuthors;
    private AuthorArrayAdapter mRussianArrayAdapter;
    private AuthorArrayAdapter mForeignArrayAdapter;

    /**
     * Index into mRussianAuthors of the last author tapped, replayed when a section title is
     * tapped. It stays -1 until loadMain sets it.
     */
    private int lastSelectedRussianAuthor = -1;
    /**
     * Same as the Russian index, but for mForeignAuthors.
     */
    private int lastSelectedForeignAuthor = -1;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        addSections = getResources().getBoolean(R.bool.add_sections_to_authors_list);

        // Decides which foreign panel is shown: the buy panel while not purchased, the author list
        // once purchased. The hidden panel is GONE, so it takes no space.
        boolean isForeignPurchased = fragmentListener.isForeignPurchased();

        mDataManager = CustomApplication.getInstance().getDataManager();

        buyButton = (Button) findViewById(R.id.amForeignBuyButton);
        // Stays disabled until the host calls onBillingSetuped.
        buyButton.setEnabled(false);

        mRussianImageView = (ImageView) findViewById(R.id.amRussianImageView);
        mRussianImageView.setOnClickListener(mImageViewClickListener);
        mForeignImageView = (ImageView) findViewById(R.id.amForeignImageView);
        mForeignImageView.setOnClickListener(mImageViewClickListener);
        foreignBuyTextView = (TextView) findViewById(R.id.amForeignBuyImageView);
        // The resource marks the bold part with the letters "s" (start) and "t" (end)
        String foreignText = getString(R.string.buy_foreign_adds)
                .replaceAll("s", "<b>")
                .replaceAll("t", "</b>");
        foreignBuyTextView.setText(Html.fromHtml(foreignText));

        mRussianContentFrameLayout = (FrameLayout) findViewById(R.id.amRussianContentFrameLayout);
        mRussianListView = (ListView) findViewById(R.id.amRussianListView);
        mRussianListView.setOnItemClickListener(mRussianItemClickListener);
        // Single choice mode lets setItemChecked mark one author row as the current selection.
        mRussianListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mForeignContentFrameLayout = (FrameLayout) findViewById(R.id.amForeignContentFrameLayout);

        mForeignBuyContentRelativeLayout = (RelativeLayout) findViewById(R.id.amForeignBuyContentLinearLayout);
        mForeignAuthorContentFrameLayout = (FrameLayout) findViewById(R.id.amForeignAuthorContentFrameLayout);

        mForeignBuyContentRelativeLayout.setVisibility(isForeignPurchased ? View.GONE : View.VISIBLE);
        mForeignAuthorContentFrameLayout.setVisibility(isForeignPurchased ? View.VISIBLE : View.GONE);

        mForeignListView = (ListView) findViewById(R.id.amForeignListView);
        mForeignListView.setOnItemClickListener(mForeignItemClickListener);
        mForeignListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Must run after both list views are found, because it sets their adapters and selects the
        // first tab.
        loadMain();

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The purchase flow is left to the host. The foreign panels change only when the
                // host later calls updateUi.
                fragmentListener.processForeignAuthorsPurchase();
            }
        });
    }

    /**
     * Called by the host once billing is ready; until then the buy button ignores taps.
     */
    public void onBillingSetuped(){
        buyButton.setEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching it to the container. BaseFragment.findViewById searches this
        // view, so view lookups only work after this returns.
        return inflater.inflate(R.layout.authors_lists_layout, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws IllegalArgumentException unless the activity implements the listener, so later
        // calls through fragmentListener can rely on it.
        if (!(activity instanceof AuthorsListFragmentListener)) {
            throw new IllegalArgumentException("Parent activity must implement AuthorsListFragmentListener");
        }
        fragmentListener = (AuthorsListFragmentListener) activity;
    }

    private void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(LOG_TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Shared by both tab images; the tapped view itself tells activateImageView which tab to show.
     */
    private View.OnClickListener mImageViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            activateImageView((ImageView) view);
        }
    };

    /**
     * Passes the list itself so handleOnItemClick knows which author list the position indexes.
     */
    private AdapterView.OnItemClickListener mRussianItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            handleOnItemClick(mRussianListView, position);
        }
    };

    private AdapterView.OnItemClickListener mForeignItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            handleOnItemClick(mForeignListView, position);
        }
    };

    /**
     * Switches tabs. The given image gets its active drawable and its content frame becomes
     * VISIBLE, while the other image reverts and its frame becomes INVISIBLE. Nothing happens if
     * the image is already active. An image that is neither tab leaves both images inactive and
     * both frames hidden.
     */
    private void activateImageView(ImageView imageView) {
        if (imageView != mActiveImageView) {
            int russianResourceId = R.drawable.menu_russian;
            int foreignResourceId = R.drawable.menu_foreign;
            int russianVisible = View.INVISIBLE;
            int foreignVisible = View.INVISIBLE;
            if (imageView == mRussianImageView) {
                russianResourceId = R.drawable.menu_russian_active;
                russianVisible = View.VISIBLE;
            } else if (imageView == mForeignImageView) {
                foreignResourceId = R.drawable.menu_foreign_active;
                foreignVisible = View.VISIBLE;
            }

            mRussianImageView.setImageResource(russianResourceId);
            mForeignImageView.setImageResource(foreignResourceId);
            mRussianContentFrameLayout.setVisibility(russianVisible);
            mForeignContentFrameLayout.setVisibility(foreignVisible);

            mActiveImageView = imageView;
        }
    }

    /**
     * Builds both lists in the same steps, then selects the first tab and checks its first author
     * row. Example with sections on: authors [A1, A2] whose names both start with A, and neither
     * is unknown, become [" ", "A", A1, A2, " ", " "]. The first author is therefore at index 2.
     */
    private void loadMain() {
        mRussianAuthors = mDataManager.selectAuthors(DataManager.CATEGORY_RUSSIAN);
        if(addSections) mRussianAuthors = addSections(mRussianAuthors);
        // Runs after addSections, so unknown authors end up past the closing blank title. The
        // title added next closes the list again.
        moveUnknownAuthorsToTheEnd(mRussianAuthors);
        if(addSections) mRussianAuthors.add(new AuthorSectionTitle(" "));
        mRussianArrayAdapter = new AuthorArrayAdapter(getActivity(), R.layout.list_item_author, mRussianAuthors);
        mRussianListView.setAdapter(mRussianArrayAdapter);

        mForeignAuthors = mDataManager.selectAuthors(DataManager.CATEGORY_FOREIGN);
        if(addSections) mForeignAuthors = addSections(mForeignAuthors);
        moveUnknownAuthorsToTheEnd(mForeignAuthors);
        if(addSections) mForeignAuthors.add(new AuthorSectionTitle(" "));
        mForeignArrayAdapter = new AuthorArrayAdapter(getActivity(), R.layout.list_item_author,
                mForeignAuthors);
        mForeignListView.setAdapter(mForeignArrayAdapter);

        activateImageView(mRussianImageView);
        // Index 2 skips the leading blank title and the letter title; without sections the first
        // author is at 0. Only the Russian list is checked here, while the foreign list starts
        // unchecked but remembers the same index.
        mRussianListView.setItemChecked(addSections?2:0, true);
        lastSelectedRussianAuthor = addSections?2:0;
        lastSelectedForeignAuthor = addSections?2:0;
    }

    /**
     * Returns a new list and leaves the input unchanged. A blank title opens the list and another
     * closes it. A letter title goes before the first author and wherever the upper-cased first
     * letter differs from the previous author's. Example: [anna, Boris, bella] gives [" ", "A",
     * anna, "B", Boris, bella, " "], since B and b match after upper-casing. Letters are compared
     * only with the neighbouring author, so same-letter authors share one title only while they
     * are adjacent. An empty input yields a single blank title, and each name needs at least one
     * character or charAt(0) throws.
     */
    private List<Author> addSections(List<Author> authors) {
        List<Author> authorsWithSections = new ArrayList<>();
        for (int i=0;i<authors.size();i++){
            Author author = authors.get(i);
            if (i==0){
                authorsWithSections.add(new AuthorSectionTitle(" "));
                authorsWithSections.add(new AuthorSectionTitle(String.valueOf(author.getName().charAt(0)).toUpperCase()));
            }
            else {
                String prevAuthorName = authors.get(i-1).getName();
                String authorName = author.getName();
                char prevFirstChar = prevAuthorName.toUpperCase().charAt(0);
                char authorFirstChar = authorName.toUpperCase().charAt(0);
                if (prevFirstChar!=authorFirstChar)
                    authorsWithSections.add(new AuthorSectionTitle(String.valueOf(authorFirstChar)));
            }
            authorsWithSections.add(author);
        }
        authorsWithSections.add(new AuthorSectionTitle(" "));
        return authorsWithSections;
    }

    /**
     * Edits the list in place. Entries whose trimmed name equals the authorUnknown string,
     * ignoring case, are removed and then appended at the end, and null names are skipped. The
     * matches are gathered in a HashSet, so their order at the end follows the set's iteration
     * rather than the list order.
     */
    private void moveUnknownAuthorsToTheEnd(List<Author> authors) {
        Set<Author> unknownAuthors = new HashSet<>();
        for (Author author : authors) if (author.getName() != null &&
                author.getName().trim().equalsIgnoreCase(getString(R.string.authorUnknown)))
            unknownAuthors.add(author);
        authors.removeAll(unknownAuthors);
        authors.addAll(unknownAuthors);
    }

    /**
     * Maps the row index to an author in the list that was clicked. If the list is neither view,
     * author stays null and the click is ignored.
     */
    void handleOnItemClick(ListView listView, int itemIndex) {
        Author author = null;
        if (listView == mRussianListView) {
            author = mRussianAuthors.get(itemIndex);
        } else if (listView == mForeignListView) {
            author = mForeignAuthors.get(itemIndex);
        }

        if (author != null) {
            if (!(author instanceof AuthorSectionTitle)) {
                // The host gets the author's id. The index is then stored for this list, and the
                // adapter is told to redraw so the rows can follow the new selection.
                fragmentListener.onAuthorSelected(author.getId());
                if (listView == mRussianListView) {
                    lastSelectedRussianAuthor = itemIndex;
                } else if (listView == mForeignListView) {
                    lastSelectedForeignAuthor = itemIndex;
                }
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            } else {
                // A section title was clicked: restore the previously selected author
                listView.performItemClick(null, listView == mRussianListView ?
                        lastSelectedRussianAuthor : lastSelectedForeignAuthor, 0);
            }
        }
    }

    /**
     * Re-applies the purchase state reported by the host. Unlike onActivityCreated, it hides the
     * inactive panel with INVISIBLE, so that panel keeps its layout space.
     */
    public void updateUi(){
        boolean isForeignPurchased = fragmentListener.isForeignPurchased();
        mForeignAuthorContentFrameLayout.setVisibility(isForeignPurchased ? View.VISIBLE : View.INVISIBLE);
        mForeignBuyContentRelativeLayout.setVisibility(isForeignPurchased ? View.INVISIBLE : View.VISIBLE);
    }
}
