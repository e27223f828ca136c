/*
 * Shows the favourites list as a screen of its own by placing a FavouriteFragment, tagged
 * "favourites", into the layout's fragment container.
 */
package com.nortevex.homelib.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.nortevex.homelib.fragments.FavouriteFragment;
import com.nortevex.homelib2_free.R;

/**
 * Shows the favourites list by hosting FavouriteFragment.
 */
public class FavouriteActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourite);

        // After recreation the fragment manager restores the tagged fragment itself, so a fragment
        // is added only on first creation.
        if (getSupportFragmentManager().findFragmentByTag("favourites") == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentContainer, new FavouriteFragment(), "favourites");
            transaction.commit();
        }
    }
}
