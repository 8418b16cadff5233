package com.peldavia.fragments;

import android.support.v4.app.Fragment;

/**
 * The server variables of the selected verification document.
 */
public class VariableServerFragment extends Fragment {

    public interface OnListFragmentInteractionListener {
    }
}
