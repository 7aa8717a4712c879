/*
 * Lets the user edit the academy name, user name, email, mobile and address kept in the shared
 * preferences file. onCreate fills the five fields from the preferences. saveButton is called from
 * the layout's button; it checks the name, writes all five values back and finishes with RESULT_OK
 * so the caller can refresh.
 */
package com.mivitra.UserAccount;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.mivitra.alfacomputer.R;

/**
 * Edits the account details that UserAccount shows and saves them to the same preferences.
 */
public class UpdateAccountActivity extends AppCompatActivity {

    public SharedPreferences preferences;
    public EditText academyNameField, userNameField, emailField, mobileField, addressField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_account);
        setTitle("Edit Account");
        preferences = getSharedPreferences("TuitionClassManagementSystem", MODE_PRIVATE);
        academyNameField = (EditText) findViewById(R.id.academyNameET);
        userNameField = (EditText) findViewById(R.id.userNameET);
        emailField = (EditText) findViewById(R.id.emailIdET);
        mobileField = (EditText) findViewById(R.id.mobileNumberET);
        addressField = (EditText) findViewById(R.id.addressET);

        academyNameField.setText(preferences.getString("user_academy_name", ""));
        userNameField.setText(preferences.getString("user_name", ""));
        // The email key is use_mail, the same key the login test checks; renaming it must change
        // every reader and writer together.
        emailField.setText(preferences.getString("use_mail", ""));
        mobileField.setText(preferences.getString("user_mobile", ""));
        addressField.setText(preferences.getString("user_academy_address", ""));
    }

    /**
     * Only the name is required; the other fields may be saved empty, and a name of only spaces
     * trims to empty and is refused.
     */
    public void saveButton(View view) {
        String userName = userNameField.getText().toString().trim();
        if (userName.equals("")) {
            userNameField.setError("Enter your name");
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user_academy_name", academyNameField.getText().toString().trim());
        editor.putString("user_name", userName);
        editor.putString("use_mail", emailField.getText().toString().trim());
        editor.putString("user_mobile", mobileField.getText().toString().trim());
        editor.putString("user_academy_address", addressField.getText().toString().trim());
        // commit writes synchronously, so a caller that reloads the account once this activity
        // finishes already sees the new values.
        editor.commit();
        setResult(RESULT_OK);
        finish();
    }
}
