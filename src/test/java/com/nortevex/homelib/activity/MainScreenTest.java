/*
 * Exercises MainActivityUnified on the sample library. It covers the Russian and foreign author
 * lists, the author, search and favourites panes that open over the list in the fragment
 * container, the two-pane large layout, the ad areas and the in-app purchases. Each test opens a
 * fresh main screen and moves the fake clock on 10 ms after each action, so fragment transactions
 * and posted work finish. Purchases are faked through IabHelper.setOwned, which is static, so
 * tearDown resets both products. The author lists hold Author items throughout, letter headings
 * and blank separators included, so positions such as 1, 6 and 13 follow the order asserted in the
 * first test.
 */
package com.nortevex.homelib.activity;

import static com.nortevex.homelib.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nortevex.homelib.billing.IabHelper;
import com.nortevex.homelib.fragments.AuthorFragment;
import com.nortevex.homelib.fragments.FavouriteFragment;
import com.nortevex.homelib.fragments.SearchFragment;
import com.nortevex.homelib.manager.RemoveAdsDialogFragment;
import com.nortevex.homelib.model.Author;
import com.nortevex.homelib.util.UnifiedPopup;
import com.nortevex.homelib2_free.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen's lists, author screens, search, favourites, ads and billing. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Rule
    public final TestRule sampleLibrary = sampleLibrary();

    @After
    public void tearDown() {
        // Ownership set by one test would otherwise stay set for the tests that follow.
        IabHelper.setOwned("foreign_authors", false);
        IabHelper.setOwned("ads_remove", false);
    }

    static MainActivityUnified openMain() {
        MainActivityUnified main = Robolectric.buildActivity(MainActivityUnified.class).setup().get();
        // Lets fragment transactions and tasks posted while starting run.
        passTime(10);
        return main;
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Headings and separators are Author items too, so the cast holds at every position.
            names.add(((Author) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    static android.graphics.Bitmap picture(View authorRow) {
        return ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView)
                authorRow.findViewById(R.id.liaAuthorImageView)).getDrawable()).getBitmap();
    }

    static Fragment inContainer(MainActivityUnified main) {
        // Returns null when no pane is shown, and also in the large layout, which has no such
        // container.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentsContainer);
    }

    @Test
    public void russianTabListsAuthorsInLetterSectionsWithTheUnknownAuthorLast() {
        MainActivityUnified main = openMain();
        ListView russian = main.findViewById(R.id.amRussianListView);

        // Blank entries bound the letter sections, and the unknown author sits in a blank-bounded
        // section after all the letters. A letter heading appears even when no author follows it,
        // as Н shows.
        assertEquals(Arrays.asList(" ", "Г", "Гоголь Николай Васильевич", "К", "Крылов Иван Андреевич",
                "Л", "Лермонтов Михаил Юрьевич", "Н", "П", "Пушкин Александр Сергеевич", "Т",
                "Тургенев Иван Сергеевич", "Ч", "Чехов Антон Павлович", " ", "Неизвестный автор", " "), names(russian));
        View row = russian.getAdapter().getView(2, null, russian);
        // The row shows the short form, surname and initials, while the item's name is the full
        // one.
        assertEquals("Гоголь Н. В.", ((TextView) row.findViewById(R.id.liaAuthorTextView)).getText().toString());
        assertNotNull("the picture comes from the expansion file", picture(row));
        // The row is reused first for the heading at position 1 and then for the author at 2; the
        // picture must come back after passing through the heading.
        View recycled = russian.getAdapter().getView(2, russian.getAdapter().getView(1, row, russian), russian);
        assertNotNull("a row recycled through a letter header shows its author's picture again", picture(recycled));
        assertEquals(View.VISIBLE, main.findViewById(R.id.amRussianContentFrameLayout).getVisibility());
    }

    @Test
    public void theOlderCopyOfTheMainScreenStartsWithItsLists() {
        // The older screen uses its own layout ids; its Russian list has 7 entries, with the
        // unknown author last.
        CopyOfMainActivity copy = Robolectric.buildActivity(CopyOfMainActivity.class).setup().get();
        passTime(10);
        assertEquals(View.VISIBLE, copy.findViewById(R.id.amContentFrameLayout).getVisibility());
        List<String> russian = names((ListView) copy.findViewById(R.id.amRussianListView));
        assertEquals(7, russian.size());
        assertEquals("Неизвестный автор", russian.get(6));
    }

    @Test
    public void foreignTabShowsTheBuyPanelWhileUnpaidAndTheListWhenOwned() {
        MainActivityUnified main = openMain();
        main.findViewById(R.id.amForeignImageView).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.amForeignContentFrameLayout).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.amRussianContentFrameLayout).getVisibility());
        // While unpaid, the foreign tab shows the buy panel instead of the author list.
        assertEquals(View.VISIBLE, main.findViewById(R.id.amForeignBuyContentLinearLayout).getVisibility());
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.amForeignAuthorContentFrameLayout).getVisibility());
        String offer = ((TextView) main.findViewById(R.id.amForeignBuyImageView)).getText().toString();
        assertFalse(offer.contains("s") || offer.contains("t"));

        // A freshly opened screen reads the faked inventory at start.
        IabHelper.setOwned("foreign_authors", true);
        MainActivityUnified owned = openMain();
        assertEquals(View.VISIBLE, owned.findViewById(R.id.amForeignAuthorContentFrameLayout).getVisibility());
        assertNotEquals(View.VISIBLE, owned.findViewById(R.id.amForeignBuyContentLinearLayout).getVisibility());
        // Only the П and У headings appear, each followed by its author, then the blank entries.
        assertEquals(Arrays.asList(" ", "П", "По Эдгар Аллан", "У", "Уайльд Оскар", " ", " "),
                names((ListView) owned.findViewById(R.id.amForeignListView)));

        // Opening again with ownership off checks that the screen does not keep a purchase
        // remembered from before.
        IabHelper.setOwned("foreign_authors", false);
        MainActivityUnified refunded = openMain();
        assertEquals("an inventory without the product clears the stored purchase",
                View.VISIBLE, refunded.findViewById(R.id.amForeignBuyContentLinearLayout).getVisibility());
    }

    @Test
    public void buyingForeignAuthorsUnpaidFailsAndPaidShowsTheList() {
        MainActivityUnified main = openMain();
        main.findViewById(R.id.amForeignImageView).performClick();
        View buy = main.findViewById(R.id.amForeignBuyButton);
        assertTrue(buy.isEnabled());

        // Without ownership the purchase ends in a dialog carrying the purcahse_fail text, and the
        // buy panel stays.
        buy.performClick();
        passTime(10);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(main.getString(R.string.purcahse_fail),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.amForeignBuyContentLinearLayout).getVisibility());

        // The same button, once the product is owned, swaps the buy panel for the list on this
        // screen without reopening it.
        IabHelper.setOwned("foreign_authors", true);
        buy.performClick();
        passTime(10);
        assertEquals(View.VISIBLE, main.findViewById(R.id.amForeignAuthorContentFrameLayout).getVisibility());
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.amForeignBuyContentLinearLayout).getVisibility());
    }

    @Test
    public void authorRowOpensItsStoriesOverTheListAndBackReturns() {
        MainActivityUnified main = openMain();
        ListView russian = main.findViewById(R.id.amRussianListView);
        // Position 13 is the author in the Ч section; its pane opens in the container over the
        // list.
        russian.performItemClick(null, 13, 0);
        passTime(10);

        Fragment author = inContainer(main);
        assertTrue(author instanceof AuthorFragment);
        assertEquals("Чехов А. П.", ((TextView) author.getView().findViewById(R.id.aaAuthorTextView)).getText().toString());
        ListView stories = author.getView().findViewById(R.id.aaListView);
        assertEquals(2, stories.getAdapter().getCount());
        View row = stories.getAdapter().getView(1, null, stories);
        assertEquals("Толстый и тонкий", ((TextView) row.findViewById(R.id.lisTextView)).getText().toString());

        // Position 1 in the story list is the second story, which has id 2.
        stories.performItemClick(row, 1, 1);
        Intent story = shadowOf(main).getNextStartedActivity();
        assertEquals(StoryActivity.class.getName(), story.getComponent().getClassName());
        assertEquals(2, story.getIntExtra("id", 0));
        author.getView().findViewById(R.id.aaAuthorButton).performClick();
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthorInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(1, info.getIntExtra("id", 0));

        // Back pops the author pane and leaves the container empty.
        main.onBackPressed();
        passTime(10);
        assertNull(inContainer(main));
    }

    @Test
    public void sectionTitleClickOpensTheLastSelectedAuthor() {
        MainActivityUnified main = openMain();
        ListView russian = main.findViewById(R.id.amRussianListView);
        // Position 1 is the Г heading. With no author picked yet, the pane opens on the first
        // author, the same one the large layout shows at start.
        russian.performItemClick(null, 1, 0);
        passTime(10);
        assertEquals("Гоголь Н. В.", ((TextView) inContainer(main).getView().findViewById(R.id.aaAuthorTextView)).getText().toString());
    }

    @Test
    @Config(qualifiers = "large")
    public void twoPanesUpdateTheAuthorAndItsInfoInPlace() {
        MainActivityUnified main = openMain();
        assertNull(main.findViewById(R.id.fragmentsContainer));
        TextView name = main.findViewById(R.id.aaiNameTextView);
        // These views are fetched once and checked again after later clicks, so the panes must
        // update in place rather than being rebuilt.
        View wikipedia = main.findViewById(R.id.aaiWikipediaButton);
        assertEquals("Гоголь Николай Васильевич", name.getText().toString());

        ListView russian = main.findViewById(R.id.amRussianListView);
        // Position 6 is the author in the Л section, who has no Wikipedia link, so the button is
        // hidden.
        russian.performItemClick(null, 6, 0);
        passTime(10);
        assertEquals("Лермонтов М. Ю.", ((TextView) main.findViewById(R.id.aaAuthorTextView)).getText().toString());
        assertEquals(View.INVISIBLE, wikipedia.getVisibility());

        russian.performItemClick(null, 13, 0);
        passTime(10);
        assertEquals("Чехов А. П.", ((TextView) main.findViewById(R.id.aaAuthorTextView)).getText().toString());
        assertEquals("Чехов Антон Павлович", name.getText().toString());
        assertEquals("1860-1904", ((TextView) main.findViewById(R.id.aaiLifeTextView)).getText().toString());
        assertEquals(2, ((ListView) main.findViewById(R.id.aaListView)).getAdapter().getCount());
        // The same button shows again once an author with a link is picked.
        assertEquals(View.VISIBLE, wikipedia.getVisibility());
        wikipedia.performClick();
        assertEquals("https://ru.wikipedia.org/wiki/Чехов,_Антон_Павлович",
                shadowOf(main).getNextStartedActivity().getData().toString());
    }

    @Test
    public void searchFindsAuthorsAndStories() {
        MainActivityUnified main = openMain();
        main.findViewById(R.id.amSearchButton).performClick();
        passTime(10);
        SearchFragment search = (SearchFragment) inContainer(main);
        EditText query = search.getView().findViewById(R.id.asEditText);
        ListView results = search.getView().findViewById(R.id.asListView);

        // "по" matches only this foreign author's name, even though the foreign product is not
        // owned in this test.
        query.setText("по");
        search.getView().findViewById(R.id.asSearchButton).performClick();
        assertEquals(Arrays.asList("По Эдгар Аллан"), names(results));
        query.setText("чех");
        search.getView().findViewById(R.id.asSearchButton).performClick();
        // Opening a result replaces the search pane with the author pane.
        results.performItemClick(null, 0, 0);
        passTime(10);
        assertTrue(inContainer(main) instanceof AuthorFragment);
        assertEquals("Чехов А. П.", ((TextView) inContainer(main).getView().findViewById(R.id.aaAuthorTextView)).getText().toString());

        main.onBackPressed();
        passTime(10);
        // The views are fetched again after back, because the search pane's views may have been
        // rebuilt when it returned.
        query = search.getView().findViewById(R.id.asEditText);
        results = search.getView().findViewById(R.id.asListView);
        // This image switches the search from authors to stories; story rows also name their
        // author.
        search.getView().findViewById(R.id.asStoryImageView).performClick();
        query.setText("нос");
        search.getView().findViewById(R.id.asSearchButton).performClick();
        // "нос" finds a single story, whose id is 4.
        assertEquals(1, results.getAdapter().getCount());
        View row = results.getAdapter().getView(0, null, results);
        assertEquals("Гоголь Николай Васильевич", ((TextView) row.findViewById(R.id.lissAuthorTextView)).getText().toString());
        results.performItemClick(row, 0, 0);
        Intent story = shadowOf(main).getNextStartedActivity();
        assertEquals(StoryActivity.class.getName(), story.getComponent().getClassName());
        assertEquals(4, story.getIntExtra("id", 0));
    }

    @Test
    public void anEmbeddedPopupHidesAndShowsAgain() {
        MainActivityUnified main = openMain();
        // Built by hand with a fragment, the button it belongs to, the container and a tag.
        UnifiedPopup popup = new UnifiedPopup(main, new SearchFragment(), main.findViewById(R.id.amSearchButton),
                main.findViewById(R.id.fragmentsContainer), "searchPopup");
        popup.show();
        passTime(10);
        popup.hide();
        passTime(10);
        assertNull(inContainer(main));
        // Hiding leaves no back-stack entry behind, so back has nothing of the popup to pop.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());

        popup.show();
        passTime(10);
        // A hidden popup can be shown again, and its fragment returns to the container.
        assertTrue(inContainer(main) instanceof SearchFragment);
    }

    @Test
    public void favouritesOpenTheirStoryAndLongPressDeletes() {
        // Each favourite is stored by author, title and file name; when opened, the second one's
        // story is not found in the sample library.
        app().getReadingManager().addFavourite("Чехов Антон Павлович", "Смерть чиновника", "chekhov_smert_chinovnika.txt");
        app().getReadingManager().addFavourite("Гоголь Николай Васильевич", "Шинель", "gogol_shinel.txt");
        MainActivityUnified main = openMain();
        main.findViewById(R.id.amFavouriteButton).performClick();
        passTime(10);
        FavouriteFragment favourites = (FavouriteFragment) inContainer(main);
        ListView list = favourites.getView().findViewById(R.id.afListView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, favourites.getView().findViewById(R.id.emptyView).getVisibility());

        list.performItemClick(null, 0, 0);
        // Favourites are listed in the order they were added; the first opens story 1.
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("id", 0));
        list.performItemClick(null, 1, 1);
        // A story that cannot be found gives a toast and starts nothing.
        assertEquals(main.getString(R.string.afStoryNotFound), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // The long press is consumed and asks for confirmation; the negative button keeps both
        // entries.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1));
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, app().getReadingManager().selectFavourites().size());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button removes the entry both from the list shown and from the
        // ReadingManager store.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, app().getReadingManager().selectFavourites().size());

        // The standalone favourites screen reads the same store and sees the one entry left.
        FavouriteActivity activity = Robolectric.buildActivity(FavouriteActivity.class).setup().get();
        ListView hosted = activity.findViewById(R.id.afListView);
        assertEquals(1, hosted.getAdapter().getCount());
    }

    @Test
    public void adAreaShowsWhileUnpaidAndRemovingAdsUnpaidKeepsIt() {
        MainActivityUnified main = openMain();
        View area = main.findViewById(R.id.adMobView_ref);
        View remover = main.findViewById(R.id.adMobRemover);
        assertEquals(View.VISIBLE, area.getVisibility());
        // Online and unpaid, the real ad view shows and the fake banner stays gone.
        assertEquals(View.VISIBLE, main.findViewById(R.id.adMobView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.fakeBanner).getVisibility());

        remover.performClick();
        passTime(10);
        RemoveAdsDialogFragment dialog = (RemoveAdsDialogFragment) main.getSupportFragmentManager().findFragmentByTag("removeAdsDialog");
        assertTrue(dialog.getDialog().isShowing());
        // Confirming the dialog tries the purchase; while unpaid, nothing is hidden.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        passTime(10);
        assertEquals(View.VISIBLE, area.getVisibility());
        assertEquals(View.VISIBLE, remover.getVisibility());
    }

    @Test
    public void removeAdsDialogRestoredAfterRotationStillBuys() {
        ActivityController<MainActivityUnified> controller = Robolectric.buildActivity(MainActivityUnified.class).setup();
        passTime(10);
        controller.get().findViewById(R.id.adMobRemover).performClick();
        passTime(10);
        // Recreation rebuilds the activity. The dialog comes back through the fragment manager,
        // and its positive button must still reach the new activity's purchase.
        controller.recreate();
        passTime(10);

        IabHelper.setOwned("ads_remove", true);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        passTime(10);
        assertEquals(View.GONE, controller.get().findViewById(R.id.adMobView_ref).getVisibility());
    }

    @Test
    public void offlineShowsTheFakeBannerThatOpensTheStore() {
        // Having no active network is how the screen learns it is offline.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivityUnified main = openMain();
        View fake = main.findViewById(R.id.fakeBanner);
        assertEquals(View.VISIBLE, fake.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.adMobView).getVisibility());

        fake.performClick();
        // The fake banner opens the store page of com.nortevex.homelib, not of this app's package.
        assertEquals("market://details?id=com.nortevex.homelib", shadowOf(main).getNextStartedActivity().getData().toString());
    }

    @Test
    public void boughtAdRemovalHidesTheAdArea() {
        IabHelper.setOwned("ads_remove", true);
        MainActivityUnified main = openMain();
        // Once ads are removed, both the ad area and the button that offers removal are gone.
        assertEquals(View.GONE, main.findViewById(R.id.adMobView_ref).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.adMobRemover).getVisibility());
    }
}
