/*
 * Stores the activity itself in a public Context field during onCreate, so subclasses can pass it
 * wherever a Context is needed; before onCreate runs the field is null.
 */
package com.peldavia;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the main and repository screens: mContext is this activity from onCreate on.
 */
public class BaseActivity extends AppCompatActivity {

    public Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
    }
}
