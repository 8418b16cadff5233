/*
 * Shows the workflows of MainActivity.SearchResults as a vertical list, each row with a name and
 * the icon at the same index from FunctionsHandler's workflow images. The list is built once in
 * onCreateView, so a later change to SearchResults shows only when the view is made again. The
 * host activity must implement OnListFragmentInteractionListener: onAttach casts to it, and a row
 * tap calls it with that row's item. onDetach clears the listener so that taps after detaching do
 * nothing.
 */
package com.peldavia.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldavia.MainActivity;
import com.peldavia.R;
import com.peldavia.core.CoreFactory;
import com.peldavia.fragments.data.ItemContent;

import java.util.List;

/**
 * The workflow list of the main screen, from MainActivity.SearchResults and the workflows' icons.
 * A tap hands the workflow to the activity.
 */
public class ItemFragment extends Fragment {

    private OnListFragmentInteractionListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails here with a ClassCastException when
        // the fragment attaches.
        mListener = (OnListFragmentInteractionListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.fragment_item_list, container, false);
        view.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter keeps this list as given; fromWorkflows pairs workflow i with icon i and
        // leaves the icon null where there are fewer icons than workflows.
        view.setAdapter(new ItemAdapter(ItemContent.fromWorkflows(MainActivity.SearchResults, CoreFactory.Funcs().getWorkflowImages())));
        // The list covers the content the main screen listens on for a left swipe: hand it every touch too.
        view.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // The gesture listener's answer decides whether the list takes over the touch:
                // true keeps the event from the rows, so a row would not see that tap.
                return ((MainActivity) getActivity()).gestureListener.onTouch(rv, e);
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a click arriving after detach is dropped by the null check in
        // onBindViewHolder instead of reaching an activity that has gone.
        mListener = null;
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(ItemContent.Item item);
    }

    private class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {

        private final List<ItemContent.Item> mValues;

        ItemAdapter(List<ItemContent.Item> items) {
            mValues = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // The holder keeps its item because the click listener is set anew on each bind and
            // must report the row's current item after the holder is reused.
            holder.mItem = mValues.get(position);
            holder.mNameView.setText(holder.mItem.name);
            holder.mIconView.setImageDrawable(holder.mItem.icon);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onListFragmentInteraction(holder.mItem);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final ImageView mIconView;
            final TextView mNameView;
            ItemContent.Item mItem;

            /**
             * The icon and name views are looked up once per row layout, so binding only sets
             * their content.
             */
            ViewHolder(View view) {
                super(view);
                mIconView = (ImageView) view.findViewById(R.id.item_icon);
                mNameView = (TextView) view.findViewById(R.id.item_name);
            }
        }
    }
}
