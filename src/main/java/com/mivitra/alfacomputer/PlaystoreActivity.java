/*
 * Opens the link held in the playstore_link string resource with ACTION_VIEW and finishes at once,
 * so this activity never shows a screen of its own.
 */
package com.mivitra.alfacomputer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opens the developer's store page and closes.
 */
public class PlaystoreActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.playstore_link))));
        finish();
    }
}
