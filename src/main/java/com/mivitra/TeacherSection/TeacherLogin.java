/*
 * Signs a teacher in by phone number. Firebase phone authentication sends or reads an SMS code,
 * and a successful sign-in starts a background POST to the academy server. The JSON reply is
 * copied into SharedPreferences before TeacherMainMenu opens. LoginButton is pressed twice: once
 * with the OTP field empty to start verification, then again to submit the code. mCallbacks stores
 * the verification id that verifyVerificationCode needs to build a credential. The progress dialog
 * opens when a credential sign-in starts and closes on each failure path or when the server reply
 * arrives.
 */
package com.mivitra.TeacherSection;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.mivitra.Server_Configuration.MultipartUtility;
import com.mivitra.alfacomputer.AcademyCodeScanner;
import com.mivitra.alfacomputer.R;
import com.mivitra.util.MapUtil;
import com.mivitra.util.MyFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeacherLogin extends AppCompatActivity {

    FirebaseAuth mAuth;
    EditText academyIdInput;
    EditText mobileInput;
    EditText otpInput;
    private ProgressDialog pDialog;
    SharedPreferences prefs;

    /**
     * LoginButton fills these on the UI thread, and GetUserData later reads academyCode and
     * mobileNumber on its background thread.
     */
    public String academyCode,mobileNumber,otpCode;
    /**
     * These are requested together at startup; checkPermissions asks only for the ones not yet
     * granted.
     */
    private String[] requiredPermissions = new String[]{WRITE_EXTERNAL_STORAGE,CAMERA,CALL_PHONE};
    private final int permissionRequestCode = 100;

    /**
     * Returns true when nothing needs asking, which includes every device below Android M, where
     * permissions are granted at install. Returns false after it has launched a request for the
     * missing ones; the user's answer arrives separately under code 100.
     */
    private boolean checkPermissions() {
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> listPermissionsNeeded = new ArrayList<>();

            for (String p : requiredPermissions) {
                result = ContextCompat.checkSelfPermission(getApplicationContext(), p);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(p);
                }
            }
            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), permissionRequestCode);
                return false;
            }
        }
        return true;
    }

    /**
     * Stays null until onCodeSent runs, so an OTP submitted before a code was sent has no
     * verification id to pair with.
     */
    String mVerificationId;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        @Override
        public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
            super.onCodeSent(verificationId, forceResendingToken);
            mVerificationId = verificationId;
        }

        @Override
        public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
            // The SMS code is null when verification finished without an SMS. In that case the
            // credential is used directly instead of going through the OTP field.
            String code = phoneAuthCredential.getSmsCode();
            if(code != null){
                otpInput.setText(code);
                verifyVerificationCode(code);
            } else {
                // The dialog is shown here because this path skips verifyVerificationCode, which
                // shows it for the other path.
                pDialog.show();
                signInWithPhoneAuthCredential(phoneAuthCredential);
            }
        }

        @Override
        public void onVerificationFailed(FirebaseException e) {
            // Only a toast is shown: the mobile field stays disabled and the button keeps its
            // "Verify OTP" text.
            Toast.makeText(TeacherLogin.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Pairs the typed or auto-read code with mVerificationId from onCodeSent and signs in with the
     * resulting credential.
     */
    private void verifyVerificationCode(String code) {
        pDialog.show();
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(mVerificationId, code);
        signInWithPhoneAuthCredential(credential);
    }

    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        // Passing the activity scopes the listener to this activity's lifecycle.
        mAuth.signInWithCredential(credential).addOnCompleteListener(TeacherLogin.this,
                new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            String website_api = "https://edu-service.example/API/EDU_APPS/STUDENT/student_data_go.php";
                            // The progress dialog stays open across this request; GetUserData
                            // closes it when the reply or an error arrives.
                            new GetUserData().execute(website_api);
                        } else {
                            pDialog.cancel();
                            // A wrong OTP is flagged on the OTP field itself, and any other
                            // failure message is shown as a toast.
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                otpInput.setError("Invalid code entered");
                            } else {
                                Toast.makeText(TeacherLogin.this, task.getException().getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
    }

    /**
     * Called from the layout's button. The OTP field's content decides the step: empty starts
     * verification, non-empty submits the code.
     */
    public void LoginButton(View view) {
        // The academy sent to the server is this fixed value, not the text in academyIdInput.
        academyCode = "ALFACOMPUTER";
        mobileNumber = mobileInput.getText().toString();
        otpCode = otpInput.getText().toString();

        if(otpCode.equals(""))
        {
            // The number is locked so the code that is later verified matches the number it was
            // sent to.
            mobileInput.setEnabled(false);
            // The 60-second timeout bounds how long Firebase waits to auto-read the SMS, and
            // results come back through mCallbacks.
            PhoneAuthProvider.getInstance().verifyPhoneNumber(mobileNumber, 60L, TimeUnit.SECONDS,this,mCallbacks);
            otpInput.setVisibility(View.VISIBLE);
            otpInput.requestFocus();
            ((Button)view).setText("Verify OTP");
        }
        else {
            // An exception while building the credential or starting sign-in is turned into a
            // toast, and the dialog is dismissed.
            try {
                verifyVerificationCode(otpCode);
            }
            catch (Exception e)
            {
                pDialog.dismiss();
                Toast.makeText(TeacherLogin.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 matches the scanner launch in the touch listener. Only a successful
        // scan writes its "CODE" extra into the academy field.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                String barcode = data.getStringExtra("CODE");
                academyIdInput.setText(barcode);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_login);
        mAuth = FirebaseAuth.getInstance();
        academyIdInput = (EditText)findViewById(R.id.academyIdEditText);
        mobileInput = (EditText)findViewById(R.id.mobileNumberEditText);
        otpInput = (EditText)findViewById(R.id.OTPEditText);
        // Every value the login stores goes into this private preferences file, and other screens
        // read the stored session keys from it.
        prefs = getSharedPreferences("TuitionClassManagementSystem", Context.MODE_PRIVATE);

        pDialog = new ProgressDialog(TeacherLogin.this);
        pDialog.setMessage(getResources().getString(R.string.please_wait));
        pDialog.setIndeterminate(false);
        // The dialog is not cancelable, so it stays up until the code dismisses it on success or
        // error.
        pDialog.setCancelable(false);

        academyIdInput.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int DRAWABLE_RIGHT = 2;

                // A tap on the right-hand drawable opens the academy code scanner
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Drawable index 2 is the right-hand one. If the view's right edge is at 1000
                    // and the icon is 64 wide, a release at x ≥ 936 opens the scanner and consumes
                    // the touch.
                    if(event.getRawX() >= (academyIdInput.getRight() - academyIdInput.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        Intent intent = new Intent(TeacherLogin.this,AcademyCodeScanner.class);
                        startActivityForResult(intent, 100);
                        return true;
                    }
                }
                return false;
            }
        });

        // The boolean result is not used here, so the screen works the same whether or not a
        // request dialog appears.
        checkPermissions();
    }

    /**
     * Posts the login form to the server after Firebase sign-in. It parses the reply as JSON,
     * stores account, teacher and batch-access data, and then opens the teacher menu.
     */
    private class GetUserData extends AsyncTask<String,String,JSONObject> {

        @Override
        protected JSONObject doInBackground(String... strings) {
            String urlString = strings[0];
            JSONObject json = null;
            try{
                MultipartUtility multipart = new MultipartUtility(urlString, "UTF-8");
                multipart.addFormField("action", "login_teacher");
                multipart.addFormField("academy", academyCode);
                multipart.addFormField("mobile", mobileNumber);
                // This field uses the current date-time from MyFunctions as both its name and its
                // value.
                multipart.addFormField(MyFunctions.getDateTime(), MyFunctions.getDateTime());
                multipart.addFormField("close","close");

                // Only the last response line is kept. With the reply lines "notice" and "{...}",
                // data ends as "{...}", and that is what gets parsed.
                List<String> response = multipart.finish();
                String data = "";
                for (String line : response) {
                    data = line;
                    Log.w("LOGIN_DEBUG",data);
                }
                json = new JSONObject(data);
            }catch (final Exception e){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pDialog.dismiss();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_error_message), Toast.LENGTH_LONG).show();
                    }
                });
            }
            return json;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        boolean response;
        String message = "";
        @Override
        protected void onPostExecute(JSONObject json) {
            // A null result has already been reported from doInBackground, so only a parsed reply
            // closes the dialog here.
            if (json != null){
                pDialog.cancel();
                try {
                    response = json.getBoolean("response");
                    message = json.getString("message");

                    // A false "response" shows the server's message and leaves the user on this
                    // screen.
                    if (!response){
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Each element writes the same keys, so with several academy entries the last
                    // one's values remain. A missing array throws and ends in the catch below.
                    JSONArray academyarray = json.optJSONArray("academy");
                    for (int j = 0; j < academyarray.length(); j++) {
                        JSONObject object = academyarray.getJSONObject(j);
                        SharedPreferences.Editor editor = prefs.edit();
                        // The general account session flag is cleared, while the teacher session
                        // flag below is set, marking this login as a teacher login.
                        editor.putBoolean("my_account_session", false);
                        editor.putString("user_id", object.optString("user_id").toString());
                        editor.putString("user_name", object.optString("user_name").toString());
                        editor.putString("user_code", object.optString("user_code").toString());
                        // The same counter value is stored under both the check key and the
                        // counter key.
                        editor.putString("user_login_counter_check", object.optString("user_login_counter").toString());
                        editor.putString("user_login_counter", object.optString("user_login_counter").toString());
                        editor.putString("user_academy_name", object.optString("user_academy_name").toString());
                        editor.putString("use_mail", object.optString("user_email").toString());
                        editor.putString("user_academy_address", object.optString("user_location").toString());
                        editor.putString("user_mobile", object.optString("user_mobile").toString());
                        editor.putString("user_plan_name", object.optString("user_plan_name").toString());
                        editor.putString("user_plan_start_date", object.optString("user_plan_start_date").toString());
                        editor.putString("user_plan_end_date", object.optString("user_plan_end_date").toString());
                        editor.putString("user_slider_code", object.optString("user_slider_code").toString());
                        editor.commit();
                    }

                    // As with the academy array, the last teacher entry decides the stored teacher
                    // values, including status and access.
                    JSONArray array = json.optJSONArray("teacher");
                    for (int j = 0; j < array.length(); j++) {
                        JSONObject object = array.getJSONObject(j);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("teacher_account_teacher_account_session", true);
                        editor.putString("teacher_account_teacher_id", object.optString("staff_id").toString());
                        editor.putString("teacher_account_teacher_name", object.optString("staff_name").toString());
                        editor.putString("teacher_account_teacher_guardian_name", object.optString("staff_guardian_name").toString());
                        editor.putString("teacher_account_teacher_mobile", object.optString("staff_mobile").toString());
                        editor.putString("teacher_account_teacher_address", object.optString("staff_address").toString());
                        editor.putString("teacher_account_teacher_gender", object.optString("staff_gender").toString());
                        editor.putString("teacher_account_teacher_type", object.optString("staff_type").toString());
                        editor.putString("teacher_account_teacher_access", object.optString("staff_access").toString());
                        editor.putString("teacher_account_teacher_salary_type", object.optString("staff_salary_type").toString());
                        editor.putString("teacher_account_teacher_salary", object.optString("staff_salary").toString());
                        editor.putString("teacher_account_teacher_start_date", object.optString("staff_start_date").toString());
                        editor.putString("teacher_account_teacher_specification", object.optString("staff_specialisation").toString());
                        editor.putString("teacher_account_teacher_qualification", object.optString("staff_qualification").toString());
                        editor.putString("teacher_account_teacher_status", object.optString("staff_status").toString());
                        editor.putString("teacher_account_teacher_added_datetime", object.optString("staff_added_datetime").toString());
                        editor.commit();
                    }

                    // A missing status reads as "ACTIVE". Only the exact string "INACTIVE" blocks
                    // the login.
                    if (prefs.getString("teacher_account_teacher_status","ACTIVE").equals("INACTIVE")){
                        Toast.makeText(getApplicationContext(), "Your account is deactivated by admin", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Parses the stored access string into a batch-id map. An empty map means the
                    // teacher has no access rights and the login stops.
                    teacherAccess = MapUtil.stringToMap(prefs.getString("teacher_account_teacher_access",""));
                    if (teacherAccess.size() > 0){
                        // The first batch in the access map becomes the active batch
                        String key = teacherAccess.entrySet().iterator().next().getKey();
                        if (teacherAccess.containsKey(key)){
                            // The value is split on underscores and indexes 0 to 6 are read, so
                            // seven parts are expected. For example, "Maths_1_0_1_1_0_1" stores
                            // batch name "Maths" and attendance "1". Fewer parts throw and reach
                            // the catch below.
                            String[] batchAccess = teacherAccess.get(key).split("_");
                            if (batchAccess.length > 0){
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("teacher_account_teacher_batch_id",key);
                                // The batch id is also stored under the student batch key, next to
                                // the teacher batch key.
                                editor.putString("student_account_student_batch_id",key);
                                editor.putString("teacher_account_teacher_batch_name",batchAccess[0]);
                                editor.putString("teacher_account_teacher_attendance",batchAccess[1]);
                                editor.putString("teacher_account_teacher_exam",batchAccess[2]);
                                editor.putString("teacher_account_teacher_fees",batchAccess[3]);
                                editor.putString("teacher_account_teacher_study_material",batchAccess[4]);
                                editor.putString("teacher_account_teacher_home_work",batchAccess[5]);
                                editor.putString("teacher_account_teacher_online_exam",batchAccess[6]);
                                editor.commit();
                            }
                        }
                    }else {
                        Toast.makeText(getApplicationContext(), "You have no access rights. Please contact to admin", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The menu opens only after the account, status and access checks pass.
                    // CLEAR_TOP and NEW_TASK together with finish() remove this login screen from
                    // the back stack.
                    Intent i = new Intent(TeacherLogin.this,TeacherMainMenu.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    finish();
                }catch (Exception e){
                    // Any JSON error or out-of-range access above ends here with the generic
                    // connection-error toast, and the dialog is already closed.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.connection_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Filled by GetUserData.onPostExecute from the stored access string; it is only read inside
     * that method.
     */
    Map<String,String> teacherAccess = new HashMap<>();
}
