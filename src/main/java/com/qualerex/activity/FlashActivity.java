/*
 * Opens a start screen with two buttons, one launching MainActivity and one launching
 * HelpActivity; this activity stays on the back stack under either.
 */
package com.qualerex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.sunflower.eachine.R;

public class FlashActivity extends AppCompatActivity {
    private View playButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flash);
        initViews();
    }

    /**
     * Only click listeners are wired here. Each click starts a new activity instance.
     */
    private void initViews() {
        playButton = findViewById(R.id.BtnPlay);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FlashActivity.this, MainActivity.class));
            }
        });
        findViewById(R.id.BtnHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FlashActivity.this, HelpActivity.class));
            }
        });

    }
}
