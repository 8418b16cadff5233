package com.peldavia.fragments;

import android.support.v4.app.Fragment;

import com.peldavia.fragments.data.ItemContent;

/**
 * The workflow list of the main screen.
 */
public class ItemFragment extends Fragment {

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(ItemContent.Item item);
    }
}
