/*
 * Shows each user variable from a list the caller owns as a one-line text field, with its key as
 * the floating label, and passes every edit to CoreFactory.Funcs().updateServerVariable under that
 * key. Binding fills the field first and then attaches a CustomTextWatcher that holds the row's
 * position. The watcher reads mValues at that position on each change. The ViewHolder remembers
 * its watcher so that a recycled row can drop it before receiving new text.
 */
package com.peldavia.fragments;

import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.peldavia.R;
import com.peldavia.core.CoreFactory;
import com.peldavia.fragments.data.VariableUserContent;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link VariableUserContent.UserVariable} as an editable field.
 */
public class MyVariableUserRecyclerViewAdapter extends RecyclerView.Adapter<MyVariableUserRecyclerViewAdapter.ViewHolder> implements View.OnClickListener{

    /**
     * This is the caller's own list, not a copy; rows and watcher lookups read it as it stands at
     * bind time and at edit time.
     */
    private final List<VariableUserContent.UserVariable> mValues;
    private final VariableUserFragment.OnListFragmentInteractionListener mListener;

    public MyVariableUserRecyclerViewAdapter(List<VariableUserContent.UserVariable> items, VariableUserFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is used only for layout parameters, and the RecyclerView attaches the row
        // itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_variable_user, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Binds one variable. The key becomes the floating hint, and the field shows the value, or the
     * default value when the value is null. When both are null the field is emptied.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        Log.d("DocumentNavigatorMobile", "MyVariableUserRecy >> Creation User Variable Field: " + mValues.get(position).key);
        EditText nomeDocText = (EditText) holder.mNameView.findViewById(R.id.variable_name);
        holder.mVariable = mValues.get(position);
        // A recycled row drops the watcher of the variable it showed before its text is set.
        nomeDocText.removeTextChangedListener(holder.mWatcher);

        holder.mNameView.setVisibility(View.VISIBLE);
        holder.mNameView.setHint(mValues.get(position).key);
        // No watcher is attached while setText runs, so showing the value does not write it back.
        // An old watcher left in place would send this text under the key at the position it was
        // made for.
        if(mValues.get(position).value!=null)
        {
            nomeDocText.setText(mValues.get(position).value);
        }
        else
        {
            nomeDocText.setText(mValues.get(position).defvalue);
        }

        nomeDocText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if ( (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        (actionId == EditorInfo.IME_ACTION_DONE) ) {
                }


                // False means the action is not consumed, so the keyboard's default handling of
                // Enter or Done still happens.
                return false;
            }
        });

        // Added after setText so binding sends nothing; each later change sends the field's full
        // text for this position.
        nomeDocText.addTextChangedListener(holder.mWatcher = new CustomTextWatcher(position));

        // The prefix plus the position gives, for example, "VariableUser_0" for the first row.
        nomeDocText.setTag("VariableUser_"+position);

        nomeDocText.setSingleLine(true);
        nomeDocText.setEllipsize(TextUtils.TruncateAt.END);


    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextInputLayout mNameView;

        public VariableUserContent.UserVariable mVariable;
        /**
         * The watcher attached at the last bind; it stays null until a row is first bound.
         */
        public TextWatcher mWatcher;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mNameView = (TextInputLayout) view.findViewById(R.id.layout_variable);

        }
    }

    /**
     * Uses the bind-time position as an index into mValues, so an edit goes to whatever variable
     * occupies that index when the text changes.
     */
    private class CustomTextWatcher implements TextWatcher
    {
        private int variableIndex;

        public CustomTextWatcher(int index) {
            this.variableIndex = index;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        public void afterTextChanged(Editable s) {

            Log.d("DocumentNavigatorMobile", "MyVariableUserRecy >> EditText changed:" + s.toString() + " for User Variable: " + variableIndex);

            // The log calls come before the update inside the try. If any of them throws, for
            // example on a null selected document, the exception is logged and the update does not
            // run.
            try {

                Log.d("DocumentNavigatorMobile", "MyVariableUserRecy >> Document selected " + CoreFactory.Funcs().getSelVeriDocument().getFileName());
                Log.d("DocumentNavigatorMobile", "MyVariableUserRecy >> Updating Variable User " + mValues.get(variableIndex).name);

                CoreFactory.Funcs().updateServerVariable(mValues.get(variableIndex).key, s.toString());

                Log.d("DocumentNavigatorMobile", "MyVariableUserRecy >> Variable value: " + s.toString());

            }
            catch (Exception e)
            {
                Log.e("Error","After User Variable Text changed >> Catched Exception: " + e.getMessage());
                Log.getStackTraceString(e);
            }
        }

    }
}
