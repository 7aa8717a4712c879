/*
 * Shows the SMS permission help layout. Its button, wired to openSettingsButton, opens the system
 * app-details page for this package, where the user can grant the permission by hand.
 */
package com.mivitra.alfacomputer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Tells how to allow the SMS permission and opens this app's settings page.
 */
public class SMSHelp extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_help);
        setTitle("SMS Permission");
    }

    public void openSettingsButton(View view) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI selects this app's own details page rather than the general settings
        // list.
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }
}
