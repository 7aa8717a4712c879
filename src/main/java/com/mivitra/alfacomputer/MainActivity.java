/*
 * Home screen: it hosts the UserAccount fragment in accountFrame and starts the login and
 * registration-form screens from buttons wired in the layout. The fragment is added only on a
 * first start, because the fragment manager restores it after recreation. A fresh instance
 * replaces it when the edit screen returns, so the panel shows the saved values.
 */
package com.mivitra.alfacomputer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.mivitra.StudentSection.StudentLogin;
import com.mivitra.StudentSection.StudentLogin1;
import com.mivitra.TeacherSection.TeacherLogin;
import com.mivitra.UserAccount.UserAccount;
import com.mivitra.student_management.StudentRegistrationsFormGenerate;

/**
 * The start: the account panel (UserAccount) under a button for each login and for the
 * registration forms.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            showAccount();
        }
    }

    public void showAccount() {
        UserAccount userAccount = new UserAccount();
        // The edit item lives in the fragment's options menu
        userAccount.setHasOptionsMenu(true);
        // replace removes whatever fragment is in the frame first, so repeated calls keep a single
        // panel.
        getSupportFragmentManager().beginTransaction().replace(R.id.accountFrame, userAccount).commit();
    }

    public void studentLoginButton(View view) {
        startActivity(new Intent(this, StudentLogin.class));
    }

    public void studentLogin1Button(View view) {
        startActivity(new Intent(this, StudentLogin1.class));
    }

    public void teacherLoginButton(View view) {
        startActivity(new Intent(this, TeacherLogin.class));
    }

    public void registrationFormButton(View view) {
        startActivity(new Intent(this, StudentRegistrationsFormGenerate.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // UserAccount starts the edit screen with request code 10
        if (requestCode == 10) {
            // Rebuilt whatever the result code, so even a cancelled edit reloads the panel.
            showAccount();
        }
    }
}
