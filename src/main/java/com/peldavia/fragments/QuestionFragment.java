/*
 * Builds a form for the questions in MainActivity.QuestionResults and writes the answers back into
 * those same question objects. onCreateView adds a label and a field per question, and
 * ItemListTask fills pick lists asynchronously from the server. saveAnswers later reads the fields
 * by index, so it relies on fields and QuestionResults keeping the same order and length. The
 * whole form sits in a ScrollView so that long lists of questions stay reachable.
 */
package com.peldavia.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldavia.MainActivity;
import com.peldavia.core.CoreFactory;
import com.peldavia.sdk.api.clients.communication.ItemList;
import com.peldavia.sdk.api.clients.communication.QuestionSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The questions of the selected workflow.
 */
public class QuestionFragment extends Fragment {

    /**
     * One field per question of MainActivity.QuestionResults, in the same order: a Spinner for a
     * question with a pick list, an EditText otherwise.
     */
    private List<View> fields = new ArrayList<View>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        for (Object result : MainActivity.QuestionResults) {
            // Each result is cast to QuestionSettings, so a result of any other type fails here
            // with a ClassCastException.
            QuestionSettings question = (QuestionSettings) result;
            TextView label = new TextView(getContext());
            label.setText(question.getLabel());
            list.addView(label);
            if (question.getPickList()) {
                // The default value is the only choice until the server's items arrive.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, new ArrayList<String>());
                adapter.add(question.getDefaultValue());
                Spinner spinner = new Spinner(getContext());
                spinner.setAdapter(adapter);
                fields.add(spinner);
                // There is one task per pick-list question; plain execute uses the serial
                // executor, so the lists fill in question order.
                new ItemListTask(question, spinner, adapter).execute((Void) null);
            } else {
                EditText text = new EditText(getContext());
                text.setText(question.getDefaultValue());
                fields.add(text);
            }
            // The last field added is the one for this question, whichever branch made it.
            list.addView(fields.get(fields.size() - 1));
        }
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(list);
        return scroll;
    }

    /**
     * Puts the value of each field into its question as the answer.
     */
    public void saveAnswers() {
        for (int i = 0; i < fields.size(); i++) {
            // A spinner gives its selected entry, which is the default value until items arrive
            // and null if the server returned an empty list; a text field gives what was typed.
            String answer = fields.get(i) instanceof Spinner ? (String) ((Spinner) fields.get(i)).getSelectedItem()
                    : ((EditText) fields.get(i)).getText().toString();
            Log.d("DocumentNavigatorMobile", "QuestionFragment >> Answer " + i + ": " + answer);
            ((QuestionSettings) MainActivity.QuestionResults.get(i)).setAnswer(answer);
        }
    }

    /**
     * Loads the server's items of one pick-list question and selects its default value among them.
     */
    private class ItemListTask extends AsyncTask<Void, Void, List<ItemList>> {
        private QuestionSettings mQuestion;
        private Spinner mSpinner;
        private ArrayAdapter<String> mAdapter;

        ItemListTask(QuestionSettings question, Spinner spinner, ArrayAdapter<String> adapter) {
            mQuestion = question;
            mSpinner = spinner;
            mAdapter = adapter;
        }

        @Override
        protected List<ItemList> doInBackground(Void... params) {
            // Runs off the main thread; the ids come from the workflow FunctionsHandler currently
            // holds and from this question.
            return CoreFactory.Funcs().retrieveItemList(CoreFactory.Funcs().getWorkflow().getId(), mQuestion.getId());
        }

        @Override
        protected void onPostExecute(List<ItemList> items) {
            // Without items the default value stays the only choice.
            if (items != null) {
                // Clearing drops the placeholder default, so it reappears only if the server lists
                // it.
                mAdapter.clear();
                for (ItemList item : items) {
                    mAdapter.add(item.getValue());
                }
                // Example: for items A, B and C with default B, getPosition gives 1 and the
                // spinner shows B.
                mSpinner.setSelection(mAdapter.getPosition(mQuestion.getDefaultValue()));
            }
        }
    }
}
