/*
 * Lets subclasses look up child views inside the fragment's own inflated view.
 */
package com.nortevex.homelib.fragments;

import android.support.v4.app.Fragment;
import android.view.View;

public class BaseFragment extends Fragment {

    protected View findViewById(int id) {
        return getView().findViewById(id);
    }

}
