/*
 * Signs a student in with a student ID and a date of birth, without phone verification. The ID is
 * typed into the mobile-number field, and the date comes from a date picker that formats it as
 * yyyy-MM-dd. The login button posts both, together with a fixed academy code, through
 * GetUserData. On a successful reply the academy and student records are copied into the same
 * preference keys the OTP login uses, and StudentMainMenu opens unless the stored status is
 * INACTIVE.
 */
package com.mivitra.StudentSection;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mivitra.Server_Configuration.MultipartUtility;
import com.mivitra.alfacomputer.AcademyCodeScanner;
import com.mivitra.alfacomputer.R;
import com.mivitra.util.MyFunctions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentLogin1 extends AppCompatActivity {

    public EditText academyIdField;
    public EditText mobileNumberField;
    public EditText dobField;
    public SharedPreferences prefs;
    public String academyCode;
    public String studentId;
    /**
     * studentDob copies dateOfBirth when the button is pressed; dateOfBirth is set only by the
     * date picker, so both are null until a date is picked.
     */
    public String studentDob;
    /**
     * Remembers the last picked date so the picker reopens on it; it starts at the current date.
     */
    public Calendar calendar;
    public String dateOfBirth;
    /**
     * selectedMonth is stored 1-based, one more than the 0-based month the picker reports.
     */
    public int selectedYear = 0;
    public int selectedMonth = 0;
    public int selectedDay = 0;
    public boolean loginSuccess;
    public String responseMessage = "";
    public String[] requiredPermissions = new String[]{
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.CAMERA",
            "android.permission.CALL_PHONE"
    };
    /**
     * Used for the permission request and for the scanner launch; onActivityResult matches 100 for
     * the scanner result.
     */
    public final int requestCode = 100;

    /**
     * Requests in one dialog every entry of requiredPermissions not yet granted. It returns false
     * after asking, and true when nothing is missing or the device is below API 23.
     */
    private boolean checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> listPermissionsNeeded = new ArrayList<>();
            for (String permission : requiredPermissions) {
                if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(permission);
                }
            }
            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(StudentLogin1.this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), requestCode);
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Sends whatever the fields hold at the moment of the press; the server's reply decides
     * whether the login succeeds.
     */
    public void LoginButton(View view) {
        academyCode = "SAMPLEACADEMY";
        // The student ID is read from the field named for a mobile number.
        studentId = mobileNumberField.getText().toString();
        studentDob = dateOfBirth;
        new GetUserData().execute("https://edu-api.example/API/EDU_APPS/STUDENT/student_data_go.php");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            String code = "";
            if (resultCode == RESULT_OK) {
                code = data.getStringExtra("CODE");
                academyIdField.setText(code);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_login);
        academyIdField = (EditText) findViewById(R.id.academyIdEditText);
        mobileNumberField = (EditText) findViewById(R.id.mobileNumberEditText);
        // Tapping this field opens the date picker set up below.
        dobField = (EditText) findViewById(R.id.DOBEditText);
        prefs = getSharedPreferences("TuitionClassManagementSystem", MODE_PRIVATE);
        calendar = Calendar.getInstance();
        dobField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = StudentLogin1.this;
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                // Toggles the soft keyboard's visibility before the dialog opens.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                DatePickerDialog.OnDateSetListener odsListener = new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        selectedYear = year;
                        // The picker reports months from 0, so one is added for display and for
                        // the server.
                        selectedMonth = (month + 1);
                        selectedDay = day;
                        // Example: year 2005, month 0, day 7 gives selectedMonth 1 and dateOfBirth
                        // "2005-01-07"; MyFunctions.formatDateApp then turns it into the text
                        // shown in the field.
                        dateOfBirth = selectedYear + "-" + String.format("%02d", selectedMonth) + "-" + String.format("%02d", day);
                        dobField.setText(MyFunctions.formatDateApp(dateOfBirth, getApplicationContext()));
                        // Stored with the picker's 0-based month, as Calendar.set expects, so the
                        // next dialog opens on this date.
                        calendar.set(selectedYear, month, selectedDay);
                    }
                };
                // Opens on the calendar's date: today's date until a date has been picked.
                DatePickerDialog dialog = new DatePickerDialog(StudentLogin1.this, odsListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                try {
                    // Clicks the picker's second touchable view on API 21–22 and its first on API
                    // 23 and above, before the dialog is shown. If the list is shorter than that,
                    // the exception is swallowed and the dialog opens unchanged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        dialog.getDatePicker().getTouchables().get(1).performClick();
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        dialog.getDatePicker().getTouchables().get(0).performClick();
                    }
                } catch (Exception exception) {

                }
                dialog.show();
            }
        });
        // A release at or right of the icon's left edge opens the scanner, and the listener
        // consumes only that touch. Example: getRight() 1000 with a 64-pixel icon means raw x 936
        // or more; the field must have a right compound drawable.
        academyIdField.setOnTouchListener((v, event) -> {
            final int DRAWABLE_RIGHT = 2;
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (event.getRawX() >= (academyIdField.getRight() - academyIdField.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                    // tapping the right drawable opens the academy code scanner
                    Intent intent = new Intent(StudentLogin1.this, AcademyCodeScanner.class);
                    startActivityForResult(intent, 100);
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        });
        // The permission result is not used here.
        checkPermissions();
    }

    /**
     * Posts the academy code, student ID and date of birth, then stores the reply on the main
     * thread. Each run builds its own progress dialog.
     */
    private class GetUserData extends AsyncTask<String, String, JSONObject> {

        public ProgressDialog pDialog;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Built and shown on the UI thread before the request starts. The background catch and
            // onPostExecute both close it.
            pDialog = new ProgressDialog(StudentLogin1.this);
            // Set progress dialog message
            pDialog.setMessage(getResources().getString(R.string.please_wait));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        public JSONObject doInBackground(String... args) {
            JSONObject json = null;
            String jsonStr = "";
            try {
                MultipartUtility multipart = new MultipartUtility(args[0], "UTF-8");
                // This "login_student" action authenticates by student ID and date of birth
                // instead of a verified phone.
                multipart.addFormField("action", "login_student");
                multipart.addFormField("academy", academyCode);
                multipart.addFormField("student_id", studentId);
                multipart.addFormField("student_dob", studentDob);
                // Adds a field whose name and value are each a separate call to
                // MyFunctions.getDateTime.
                multipart.addFormField(MyFunctions.getDateTime(), MyFunctions.getDateTime());
                multipart.addFormField("close", "close");
                List<String> response = multipart.finish();
                Iterator<String> iterator = response.iterator();
                // Only the last response line is parsed. An empty response leaves jsonStr empty,
                // which makes the constructor throw into the catch.
                while (iterator.hasNext()) {
                    jsonStr = iterator.next();
                }
                json = new JSONObject(jsonStr);
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {

                        pDialog.dismiss();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_error_message), Toast.LENGTH_LONG).show();
                    }
                });
            }
            return json;

        }

        @Override
        public void onPostExecute(JSONObject result) {
            // dismiss the dialog once the server has answered
            if (result != null) {
                // Only a parsed reply gets here; for a null result the dialog was already
                // dismissed by the background catch.
                pDialog.cancel();

                try {
                    // A reply without "response" or "message" throws into the catch, which shows
                    // the connection-error toast.
                    loginSuccess = result.getBoolean("response");
                    responseMessage = result.getString("message");
                    if (loginSuccess) {
                        // Getting Array of data
                        JSONArray usersArray = result.optJSONArray("academy");
                        // looping through all academy entries
                        for (int i = 0; i < usersArray.length(); i++) {
                            // A missing "academy" array makes optJSONArray return null, and the
                            // length call then throws into the catch. Repeated entries overwrite
                            // the same keys, so the last entry wins.
                            JSONObject c = usersArray.getJSONObject(i);
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putBoolean("my_account_session", false);
                            edit.putString("user_id", c.optString("user_id").toString());
                            edit.putString("user_name", c.optString("user_name").toString());
                            edit.putString("user_code", c.optString("user_code").toString());
                            edit.putString("user_login_counter_check", c.optString("user_login_counter").toString());
                            edit.putString("user_login_counter", c.optString("user_login_counter").toString());
                            edit.putString("user_academy_name", c.optString("user_academy_name").toString());
                            edit.putString("use_mail", c.optString("user_email").toString());
                            edit.putString("user_academy_address", c.optString("user_location").toString());
                            edit.putString("user_mobile", c.optString("user_mobile").toString());
                            edit.putString("user_slider_code", c.optString("user_slider_code").toString());
                            // commit is synchronous, so the status check after the loops reads
                            // these values.
                            edit.commit();
                        }
                        // Getting Array of data
                        JSONArray studentArray = result.optJSONArray("student");
                        // looping through all student entries
                        for (int i = 0; i < studentArray.length(); i++) {
                            // A missing "student" array also ends in the catch. With several
                            // entries, the values of the last one are kept.
                            JSONObject c = studentArray.getJSONObject(i);
                            SharedPreferences.Editor edit = prefs.edit();
                            // Sets the student session on; the academy loop above set the
                            // non-student session off.
                            edit.putBoolean("student_account_student_account_session", true);
                            edit.putString("student_account_student_id", c.optString("student_id").toString());
                            edit.putString("student_account_student_roll_number", c.optString("student_roll_number").toString());
                            edit.putString("student_account_student_name", c.optString("student_name").toString());
                            edit.putString("student_account_student_guardian_name", c.optString("student_guardian_name").toString());
                            edit.putString("student_account_student_mobile", c.optString("student_mobile").toString());
                            edit.putString("student_account_student_mobile_2", c.optString("student_mobile_2").toString());
                            edit.putString("student_account_student_address", c.optString("student_address").toString());
                            edit.putString("student_account_student_gender", c.optString("student_gender").toString());
                            edit.putString("student_account_student_batch_id", c.optString("student_batch_id").toString());
                            edit.putString("student_account_student_batch_name", c.optString("student_batch_name").toString());
                            edit.putString("student_account_student_fees_type", c.optString("student_fees_type").toString());
                            edit.putString("student_account_student_fees", c.optString("student_fees").toString());
                            edit.putString("student_account_student_fees_installments", c.optString("student_fees_installments").toString());
                            edit.putString("student_account_student_start_date", c.optString("student_start_date").toString());
                            edit.putString("student_account_student_end_date", c.optString("student_end_date").toString());
                            edit.putString("student_account_student_dob", c.optString("student_dob").toString());
                            edit.putString("student_account_student_class_subject", c.optString("student_class_subject").toString());
                            edit.putString("student_account_student_school_college", c.optString("student_school_college").toString());
                            edit.putString("student_account_student_status", c.optString("student_status").toString());
                            edit.putString("student_account_student_field1", c.optString("student_field1").toString());
                            edit.putString("student_account_student_field2", c.optString("student_field2").toString());
                            edit.putString("student_account_student_field3", c.optString("student_field3").toString());
                            edit.putString("student_account_student_added_datetime", c.optString("student_added_datetime").toString());
                            edit.commit();
                        }

                        // Only the exact value INACTIVE keeps the user here. A missing status
                        // defaults to ACTIVE, and the stored records remain either way.
                        String status = prefs.getString("student_account_student_status", "ACTIVE");
                        if (status.equals("INACTIVE")) {
                            Toast.makeText(StudentLogin1.this.getApplicationContext(), "Your account is deactived by admin", Toast.LENGTH_LONG).show();
                        } else {

                            //Move to next screen
                            Intent intent = new Intent(StudentLogin1.this, StudentMainMenu.class);
                            // Together with finish, these flags mean back from the main menu does
                            // not return to this login screen.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        // Shows the server's message for a rejected ID and date-of-birth pair.
                        Toast.makeText(getApplicationContext(), responseMessage, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
