/*
 * Shows the user variables of the current verification document as a list. onCreateView turns
 * FunctionsHandler's loaded user variables into VariableUserContent items and passes them to the
 * row adapter with the host activity as listener. The activity must implement the empty
 * OnListFragmentInteractionListener, or the cast fails when the view is made.
 */
package com.peldavia.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldavia.R;
import com.peldavia.core.CoreFactory;
import com.peldavia.fragments.data.VariableUserContent;

/**
 * The user variables of the selected verification document.
 */
public class VariableUserFragment extends Fragment {

    /**
     * One field for each user variable that FunctionsHandler.retrieveVerificationVariable loaded.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.fragment_variable_list, container, false);
        // A null variable list from FunctionsHandler becomes an empty list in items(), so the view
        // simply shows no rows.
        view.setAdapter(new MyVariableUserRecyclerViewAdapter(
                VariableUserContent.items(CoreFactory.Funcs().getVerificationUserVariables()),
                (OnListFragmentInteractionListener) getActivity()));
        return view;
    }

    public interface OnListFragmentInteractionListener {
    }
}
