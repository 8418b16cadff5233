/*
 * Lists the objects of RepositoryActivity.SearchRepoResults as swipeable rows and loads file
 * thumbnails in the background. onCreateView turns the results into items, sizes a thumbnail array
 * to match and starts a Thumbnail_Task that fills the array slot by slot. Each filled slot
 * triggers a rebind of that row, which then swaps the type label for the image. The item list and
 * the array are read on the main thread while the worker thread writes them, always by the same
 * index. Row taps and print taps go to the host activity's listener, and the print tap also passes
 * the row.
 */
package com.peldavia.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldavia.R;
import com.peldavia.RepositoryActivity;
import com.peldavia.core.CoreFactory;
import com.peldavia.fragments.data.ItemRepoContent;
import com.peldavia.utils.SwipeLayout;

import java.util.List;
import java.util.Locale;

/**
 * The repository's list of folders and files, built from RepositoryActivity.SearchRepoResults
 * when its view is made. Files show their thumbnail once it has arrived, their type until then.
 */
public class ItemRepoFragment extends Fragment {

    private OnListFragmentInteractionListener mListener;
    /**
     * Built once per view from the search results; its index is also the adapter position and the
     * index into mThumbnails.
     */
    private List<ItemRepoContent.Item> mItems;
    /**
     * Same length as mItems; a slot stays null until that file's thumbnail arrives and is never
     * written for a folder.
     */
    private Drawable[] mThumbnails;
    private RecyclerView.Adapter<ViewHolder> mAdapter;

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(ItemRepoContent.Item item);

        /**
         * Called from a row's print button, passing that row's SwipeLayout along with the item.
         */
        void onListFragmentInteraction(ItemRepoContent.Item item, SwipeLayout toLeft);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails here with a ClassCastException.
        mListener = (OnListFragmentInteractionListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_itemrepo_list, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // A row whose thumbnail arrives is bound again in place, not faded over a copy.
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        mItems = ItemRepoContent.fromObjects(RepositoryActivity.SearchRepoResults);
        mThumbnails = new Drawable[mItems.size()];
        mAdapter = new RecyclerView.Adapter<ViewHolder>() {
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_itemrepo, parent, false));
            }

            @Override
            public void onBindViewHolder(final ViewHolder holder, int position) {
                final ItemRepoContent.Item item = mItems.get(position);
                // Rows are reused for other items, so the swipe layout is reset before new content
                // goes in.
                holder.mRow.reset();
                holder.mName.setText(item.name);
                // Folders show no page count and no print action; files format their count through
                // the repo_pages string.
                holder.mPages.setText(item.isFolder ? "" : getString(R.string.repo_pages, item.pages));
                holder.mPrint.setVisibility(item.isFolder ? View.GONE : View.VISIBLE);
                // Folders get the fixed empty-folder image. Files take their slot, and while that
                // slot is null the type label shows the extension: for example "report.final.pdf"
                // shows PDF, and a name without a dot shows the whole name upper-cased, since
                // lastIndexOf gives -1.
                if (item.isFolder) {
                    holder.mThumbnail.setImageResource(R.drawable.general_folder_empty_image);
                } else {
                    // A null slot also clears any image a reused holder was still showing.
                    holder.mThumbnail.setImageDrawable(mThumbnails[position]);
                }
                // A file's type is its extension, shown until its thumbnail has arrived.
                holder.mType.setText(item.isFolder || mThumbnails[position] != null ? "" : item.name.substring(item.name.lastIndexOf('.') + 1).toUpperCase(Locale.ROOT));
                holder.mFront.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item captured at bind time is reported, so a tap refers to the row's
                        // current content.
                        mListener.onListFragmentInteraction(item);
                    }
                });
                holder.mPrint.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onListFragmentInteraction(item, holder.mRow);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return mItems.size();
            }
        };
        recyclerView.setAdapter(mAdapter);
        // The activity takes a list off the screen by removing its view, so the thumbnails stop
        // there. They load beside the activity's own tasks, which share the serial executor.
        final Thumbnail_Task thumbnailTask = new Thumbnail_Task();
        recyclerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // cancel(false) lets the fetch in progress finish; the loop then stops before the
                // next item, and AsyncTask posts no further progress once it is cancelled.
                thumbnailTask.cancel(false);
            }
        });
        thumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return recyclerView;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final SwipeLayout mRow;
        final View mFront;
        final ImageView mThumbnail;
        final TextView mType, mName, mPages, mPrint;

        ViewHolder(View view) {
            super(view);
            // The root of the fragment_itemrepo layout is itself the SwipeLayout, which is what
            // makes this cast hold.
            mRow = (SwipeLayout) view;
            mFront = view.findViewById(R.id.itemrepo_front);
            mThumbnail = (ImageView) view.findViewById(R.id.itemrepo_thumbnail);
            mType = (TextView) view.findViewById(R.id.itemrepo_type);
            mName = (TextView) view.findViewById(R.id.itemrepo_name);
            mPages = (TextView) view.findViewById(R.id.itemrepo_pages);
            mPrint = (TextView) view.findViewById(R.id.itemrepo_print);
        }
    }

    /**
     * Fetches the files' thumbnails one after the other. FunctionsHandler keeps one object image,
     * so each fetch and its read hold the handler's lock. A missing thumbnail leaves the type shown.
     */
    private class Thumbnail_Task extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The loop runs in list order, so thumbnails fill from top to bottom; the isCancelled
            // check stops it between items once the list has left the window.
            for (int i = 0; i < mItems.size() && !isCancelled(); i++) {
                ItemRepoContent.Item item = mItems.get(i);
                if (!item.isFolder) {
                    Drawable thumbnail;
                    synchronized (CoreFactory.Funcs()) {
                        CoreFactory.Funcs().retrieveObjectImage(item.id, -1);
                        thumbnail = CoreFactory.Funcs().getObjectImage();
                    }
                    if (thumbnail != null) {
                        // The slot is written on the worker thread before publishProgress, so it
                        // is already set when the main thread rebinds the row.
                        mThumbnails[i] = thumbnail;
                        publishProgress(i);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... position) {
            Log.d("DocumentNavigatorMobile", "ItemRepoFragment >> Thumbnail for item " + position[0]);
            // Rebinding only that row makes onBindViewHolder show the image and blank the type
            // label.
            mAdapter.notifyItemChanged(position[0]);
        }
    }
}
