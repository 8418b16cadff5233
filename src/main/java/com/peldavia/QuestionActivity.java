/*
 * Loads the current workflow's questions with a subclass of MainActivity's DeviceQuestionTask and
 * shows them in a QuestionFragment once loading ends. Send stores the fragment's answers, then
 * starts a SendToServerTask on a copy of the files to send, with this activity as its delegate.
 * The task reports through processUpdate, which updates a horizontal progress dialog for each
 * step. On the final call, processUpdate clears the selection and returns to MainActivity.
 */
package com.peldavia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.peldavia.core.CoreFactory;
import com.peldavia.fragments.QuestionFragment;
import com.peldavia.tasks.AsyncResponseLoading;
import com.peldavia.tasks.SendToServerTask;

import java.util.ArrayList;

/**
 * Shows the questions of the selected workflow and sends the selected files with their answers.
 */
public class QuestionActivity extends AppCompatActivity implements AsyncResponseLoading {

    /**
     * Created anew on each Send press; processUpdate updates it, shows it and finally dismisses
     * it.
     */
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
        // Only on first creation. After a recreation the fragment manager restores the question
        // fragment itself, so rerunning the task would add a second one.
        if (savedInstanceState == null) {
            new QuestionTask().execute((Void) null);
        }

        findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("DocumentNavigatorMobile", "QuestionActivity >> Send files and answers");
                ((QuestionFragment) getSupportFragmentManager().findFragmentById(R.id.question_frame)).saveAnswers();
                progress = new ProgressDialog(QuestionActivity.this);
                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progress.setTitle(getString(R.string.transfer_status));
                progress.setCancelable(false);
                // The task gets a count and a copy of the list, so clearing the shared list in
                // processUpdate cannot change what the task iterates over.
                SendToServerTask send = new SendToServerTask(QuestionActivity.this, CoreFactory.Prefs().getTakesfile().size(),
                        new ArrayList<String>(CoreFactory.Prefs().getTakesfile()));
                // processUpdate on this activity receives the task's progress and its final
                // result.
                send.delegate = QuestionActivity.this;
                send.execute((Void) null);
            }
        });
    }

    /**
     * Shows the transfer's progress. At its end the selected files and their counter are cleared,
     * and the main screen lists the workflows it holds.
     */
    @Override
    public void processUpdate(Integer pecentage_curr, int percentage_max, String message, String error) {
        // A message with no error is a progress step. A null message or any error marks the end of
        // the transfer.
        if (message != null && error == null) {
            progress.setMessage(message);
            progress.setProgress(pecentage_curr);
            progress.show();
            return;
        }
        progress.dismiss();
        Log.d("DocumentNavigatorMobile", "QuestionActivity >> Store Document and Variables: " + (error == null ? "done" : error));
        Toast.makeText(this, error == null ? getString(R.string.done) : error, Toast.LENGTH_LONG).show();
        // Cleared after an error as well as after success, so a failed send leaves no files
        // selected.
        CoreFactory.Prefs().getTakesfile().clear();
        CoreFactory.Prefs().setNum_takePhoto(0);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("calling-activity", 1);
        startActivity(intent);
        finish();
    }

    /**
     * The main screen's DeviceQuestionTask fills MainActivity.QuestionResults; the questions
     * show here.
     */
    private class QuestionTask extends MainActivity.DeviceQuestionTask {

        /**
         * DeviceQuestionTask is an inner class of MainActivity, so it needs an enclosing
         * MainActivity. The qualified super call supplies the one held in the static
         * mainActivityContext and passes this activity and an empty string.
         */
        QuestionTask() {
            ((MainActivity) MainActivity.mainActivityContext).super(QuestionActivity.this, "");
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Replaces the parent's result handling and ignores success; the fragment is added
            // even if loading failed.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.question_frame, new QuestionFragment())
                    .commit();
        }
    }
}
