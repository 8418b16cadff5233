package com.peldavia.fragments;

import android.support.v4.app.Fragment;

/**
 * The user variables of the selected verification document.
 */
public class VariableUserFragment extends Fragment {

    public interface OnListFragmentInteractionListener {
    }
}
