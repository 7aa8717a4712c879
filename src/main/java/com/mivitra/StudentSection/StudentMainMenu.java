/*
 * Shows the logged-in student's name, batch and academy in one padded TextView built in code, with
 * no layout file. All three values come from the shared preferences that the student login fills.
 * A missing key shows as empty text, so the Batch: label still appears.
 */
package com.mivitra.StudentSection;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The screen a student login opens: the signed-in student's name, batch and academy.
 */
public class StudentMainMenu extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("TuitionClassManagementSystem", MODE_PRIVATE);
        TextView detailsText = new TextView(this);
        detailsText.setPadding(48, 48, 48, 48);
        detailsText.setText(prefs.getString("student_account_student_name", "") + "\n"
                + "Batch: " + prefs.getString("student_account_student_batch_name", "") + "\n"
                + prefs.getString("user_academy_name", ""));
        setContentView(detailsText);
    }
}
