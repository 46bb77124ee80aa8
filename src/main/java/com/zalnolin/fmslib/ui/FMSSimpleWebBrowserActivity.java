package com.zalnolin.fmslib.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

/**
 * An activity showing one FMSSimpleWebBrowser, given the "url" and optional "title" extras of its
 * intent. The browser's close button finishes the activity.
 */
public class FMSSimpleWebBrowserActivity extends FMSActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The browser shows its own navigation bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // The browser fragment is retained, so a recreated activity keeps the one it has.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Bundle args = new Bundle();
            // A missing extra is passed on as null; the title is optional.
            args.putString("url", intent.getStringExtra("url"));
            args.putString("title", intent.getStringExtra("title"));

            FMSSimpleWebBrowser browser = new FMSSimpleWebBrowser();
            browser.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, browser)
                    .commit();
        }
    }
}
