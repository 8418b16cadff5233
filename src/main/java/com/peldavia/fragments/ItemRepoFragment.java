package com.peldavia.fragments;

import android.support.v4.app.Fragment;

import com.peldavia.fragments.data.ItemRepoContent;
import com.peldavia.utils.SwipeLayout;

/**
 * The repository's list of folders and files.
 */
public class ItemRepoFragment extends Fragment {

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(ItemRepoContent.Item item);

        void onListFragmentInteraction(ItemRepoContent.Item item, SwipeLayout toLeft);
    }
}
