/*
 * Shows a static information screen, installs its toolbar as the action bar and turns on the up
 * arrow for navigating back.
 */
package com.eu.nsl.app.rinexON;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class AppInformationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_information);
        Toolbar toolbar = findViewById(R.id.toolbar_app_information);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar ran just before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

}
