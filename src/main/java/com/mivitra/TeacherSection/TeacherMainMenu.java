/*
 * Shows the logged-in teacher's name, active batch and academy in one padded TextView built in
 * code, with no layout file. The values are read from the shared preferences that the teacher
 * login writes. Missing keys show as empty text, so the Batch: label remains.
 */
package com.mivitra.TeacherSection;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The screen a teacher login opens: the signed-in teacher's name, active batch and academy.
 */
public class TeacherMainMenu extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("TuitionClassManagementSystem", MODE_PRIVATE);
        TextView detailsText = new TextView(this);
        detailsText.setPadding(48, 48, 48, 48);
        detailsText.setText(prefs.getString("teacher_account_teacher_name", "") + "\n"
                + "Batch: " + prefs.getString("teacher_account_teacher_batch_name", "") + "\n"
                + prefs.getString("user_academy_name", ""));
        setContentView(detailsText);
    }
}
