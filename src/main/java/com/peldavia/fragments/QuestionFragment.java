package com.peldavia.fragments;

import android.support.v4.app.Fragment;

/**
 * The questions of the selected workflow.
 */
public class QuestionFragment extends Fragment {
}
