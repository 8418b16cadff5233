package com.peldavia;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the settings screen.
 */
public class CoreActivity extends AppCompatActivity {
}
