/*
 * Shows a static help screen by inflating the help layout, with no other state or behavior.
 */
package com.qualerex.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.sunflower.eachine.R;

/**
 * Shows the help text.
 */
public class HelpActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
