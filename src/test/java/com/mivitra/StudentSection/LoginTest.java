/*
 * Drives the student and teacher login screens end to end under Robolectric against the local
 * server that AppTestSupport starts, whose replies come from the academy JSON file. Each test
 * starts from MainActivity's buttons, types input, waits for background requests with waitFor,
 * then checks the next started screen, the saved preferences or the latest toast. All tests share
 * one server and the api.base.url property it sets, through which MultipartUtility sends requests
 * to it. The connection test swaps that property and then restores it.
 */
package com.mivitra.StudentSection;

import static com.mivitra.AppTestSupport.lastVerificationCode;
import static com.mivitra.AppTestSupport.open;
import static com.mivitra.AppTestSupport.openFromMain;
import static com.mivitra.AppTestSupport.qrBitmap;
import static com.mivitra.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mivitra.AppTestSupport;
import com.mivitra.TeacherSection.TeacherLogin;
import com.mivitra.TeacherSection.TeacherMainMenu;
import com.mivitra.alfacomputer.AcademyCodeScanner;
import com.mivitra.alfacomputer.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.GregorianCalendar;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Shared by every test in the class: started once before the first and stopped after the last.
     */
    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE, the same file the screens read and write.
        return RuntimeEnvironment.getApplication().getSharedPreferences("TuitionClassManagementSystem", 0);
    }

    // Types the mobile, asks for a code, types it (or a wrong one) and waits for the outcome
    static Activity otpLogin(int mainButton, Class<? extends Activity> screen, String mobile, boolean rightCode)
            throws InterruptedException {
        Activity login = openFromMain(mainButton, screen);
        EditText otp = login.findViewById(R.id.OTPEditText);
        Button button = login.findViewById(R.id.loginBT);
        ((EditText) login.findViewById(R.id.mobileNumberEditText)).setText(mobile);
        // Counted before the first click, so only toasts raised by this login attempt are noticed,
        // not those from earlier tests.
        int toasts = ShadowToast.shownToastCount();
        button.performClick();
        assertEquals(View.VISIBLE, otp.getVisibility());
        assertEquals("Verify OTP", button.getText().toString());
        // A toast right after asking for a code means the request was refused, e.g. a malformed
        // number, so no code is typed and the caller checks that toast.
        if (ShadowToast.shownToastCount() > toasts) {
            return login;
        }
        String code = lastVerificationCode();
        // The wrong code must differ from the one sent: 000000, or 111111 when 000000 was the code
        // sent.
        otp.setText(rightCode ? code : code.equals("000000") ? "111111" : "000000");
        button.performClick();
        // Stops at the first outcome: a toast, an error on the code field, or a started screen;
        // waitFor gives up after 500 rounds of 20 ms, about 10 seconds.
        waitFor(() -> ShadowToast.shownToastCount() > toasts || otp.getError() != null
                || shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }

    static String shownText(Activity menu) {
        // The menu screens set a bare TextView as their content, so it is the first child of
        // android.R.id.content.
        return ((TextView) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    @Test
    public void studentSignsInWithMobileAndCode() throws Exception {
        // The number is given in +91 form; the menu must open and the login screen must finish.
        Activity login = otpLogin(R.id.studentLoginBT, StudentLogin.class, "+919876543210", true);
        StudentMainMenu menu = open(shadowOf(login).getNextStartedActivity(), StudentMainMenu.class);
        assertTrue(login.isFinishing());
        assertEquals("Asha Patil\nBatch: Morning Maths\nSample Academy", shownText(menu));
        // The login saves account and academy fields from the server reply in preferences, not
        // only on screen.
        assertEquals("S101", prefs().getString("student_account_student_id", ""));
        assertEquals("SAMPLEACADEMY", prefs().getString("user_code", ""));
        assertEquals("office@sampleacademy.example", prefs().getString("use_mail", ""));
    }

    @Test
    public void studentSignsInWithIdAndDateOfBirth() throws Exception {
        StudentLogin1 login = openFromMain(R.id.studentLogin1BT, StudentLogin1.class);
        login.mobileNumberField.setText("S101");
        login.dobField.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based, so 2 is March; the field must then show that date in
        // DateFormat.getDateFormat's format.
        picker.updateDate(2008, 2, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the pending date-set callback before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DateFormat.getDateFormat(login).format(new GregorianCalendar(2008, 2, 14).getTime()),
                login.dobField.getText().toString());

        login.findViewById(R.id.loginBT).performClick();
        // The login request runs off the main thread, so the test waits until it starts the next
        // screen.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        StudentMainMenu menu = open(shadowOf(login).getNextStartedActivity(), StudentMainMenu.class);
        assertTrue(shownText(menu).startsWith("Asha Patil\n"));
    }

    @Test
    public void teacherSignsInAndTheFirstBatchBecomesActive() throws Exception {
        Activity login = otpLogin(R.id.teacherLoginBT, TeacherLogin.class, "9876500001", true);
        TeacherMainMenu menu = open(shadowOf(login).getNextStartedActivity(), TeacherMainMenu.class);
        // Besides the shown text, batch B7 must be saved as the active batch, along with the
        // access flags and plan name from the server reply.
        assertEquals("Meera Shah\nBatch: Evening Python\nAlfa Computer Institute", shownText(menu));
        assertEquals("B7", prefs().getString("teacher_account_teacher_batch_id", ""));
        assertEquals("1", prefs().getString("teacher_account_teacher_attendance", ""));
        assertEquals("0", prefs().getString("teacher_account_teacher_online_exam", ""));
        assertEquals("Silver", prefs().getString("user_plan_name", ""));
    }

    // Taps the academy field's right icon and answers the camera with the photo (null: no photo)
    static String scanAcademyCode(Class<? extends Activity> screen, int mainButton, Bitmap photo) {
        Activity login = openFromMain(mainButton, screen);
        EditText academyField = login.findViewById(R.id.academyIdEditText);
        academyField.setText("TYPED");
        // A touch-up near the field's right edge, where the scanner icon sits, opens the scanner.
        academyField.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, academyField.getRight() - 1, 5, 0));
        ShadowActivity.IntentForResult scan = shadowOf(login).getNextStartedActivityForResult();
        // Login screens start the scanner for a result with request code 100.
        assertEquals(100, scan.requestCode);
        AcademyCodeScanner scanner = open(scan.intent, AcademyCodeScanner.class);
        Intent camera = shadowOf(scanner).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Acts as the camera app: RESULT_OK with the bitmap under data, or RESULT_CANCELED with no
        // intent when there is no photo.
        shadowOf(scanner).receiveResult(camera, photo == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                photo == null ? null : new Intent().putExtra("data", photo));
        assertTrue(scanner.isFinishing());
        // Robolectric does not route the scanner's result on its own, so it is handed back to the
        // login screen here.
        shadowOf(login).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // Holds the scanned code on success and the typed TYPED otherwise.
        return academyField.getText().toString();
    }

    @Test
    public void scanningTheAcademyQrCodeFillsTheAcademyField() throws Exception {
        assertEquals("ALFACOMPUTER", scanAcademyCode(TeacherLogin.class, R.id.teacherLoginBT, qrBitmap("ALFACOMPUTER")));
    }

    @Test
    public void aPhotoWithoutCodeOrNoPhotoLeavesTheAcademyField() {
        Bitmap blank = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        // An all-white image holds no code, so decode returns null and the scanner shows its
        // toast.
        blank.eraseColor(0xFFFFFFFF);
        assertEquals("TYPED", scanAcademyCode(StudentLogin.class, R.id.studentLoginBT, blank));
        assertEquals("No academy QR code found", ShadowToast.getTextOfLatestToast());
        assertEquals("TYPED", scanAcademyCode(StudentLogin1.class, R.id.studentLogin1BT, null));
    }

    @Test
    public void studentErrorsShowWhatTheScreenSays() throws Exception {
        // A malformed number makes the code request fail at once with a toast; the same screen is
        // then checked for a code typed when none was sent.
        Activity login = otpLogin(R.id.studentLoginBT, StudentLogin.class, "98765x", true);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("phone number provided is incorrect"));
        codeBeforeItWasSent(login);

        // A wrong code must be flagged on the code field itself.
        login = otpLogin(R.id.studentLoginBT, StudentLogin.class, "9876543210", false);
        assertEquals("Invalid code entered", ((EditText) login.findViewById(R.id.OTPEditText)).getError().toString());

        // The server has no student with this number, so no menu may open.
        login = otpLogin(R.id.studentLoginBT, StudentLogin.class, "9123456789", true);
        assertEquals("No student is registered with this mobile number", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        // This number belongs to a deactivated student; the toast text is checked exactly as the
        // screen shows it.
        login = otpLogin(R.id.studentLoginBT, StudentLogin.class, "9876543211", true);
        assertEquals("Your account is deactived by admin", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        StudentLogin1 login1 = openFromMain(R.id.studentLogin1BT, StudentLogin1.class);
        login1.mobileNumberField.setText("S101");
        // Sets the stored yyyy-MM-dd date directly, skipping the picker, to a date that does not
        // match the student.
        login1.dateOfBirth = "2001-01-01";
        int toasts = ShadowToast.shownToastCount();
        login1.findViewById(R.id.loginBT).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Student ID or date of birth is wrong", ShadowToast.getTextOfLatestToast());
    }

    // A code typed while none was sent leaves the screen usable and says why
    static void codeBeforeItWasSent(Activity login) {
        ((EditText) login.findViewById(R.id.OTPEditText)).setText("123456");
        login.findViewById(R.id.loginBT).performClick();
        // No progress dialog may stay on screen after the refused attempt.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("No verification id: request a code first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void teacherErrorsShowWhatTheScreenSays() throws Exception {
        codeBeforeItWasSent(otpLogin(R.id.teacherLoginBT, TeacherLogin.class, "98765x", true));
        // This teacher is deactivated, so the login must stop with that toast and open nothing.
        Activity login = otpLogin(R.id.teacherLoginBT, TeacherLogin.class, "9876500002", true);
        assertEquals("Your account is deactivated by admin", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        // This teacher has no batch access, so the login is refused.
        login = otpLogin(R.id.teacherLoginBT, TeacherLogin.class, "9876500003", true);
        assertEquals("You have no access rights. Please contact to admin", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        // A student's number is unknown to the teacher login.
        login = otpLogin(R.id.teacherLoginBT, TeacherLogin.class, "9876543210", true);
        assertEquals("No teacher is registered with this mobile number", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnreachableServerShowsTheConnectionError() throws Exception {
        String serverUrl = System.getProperty("api.base.url");
        // Port 1 on the loopback address is expected to refuse connections, so the request fails
        // and the screen shows its connection error message.
        System.setProperty("api.base.url", "http://127.0.0.1:1");
        try {
            otpLogin(R.id.teacherLoginBT, TeacherLogin.class, "9876500001", true);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connection_error_message),
                    ShadowToast.getTextOfLatestToast());
        } finally {
            // Restored in finally so later tests still reach the shared server even when an
            // assertion fails.
            System.setProperty("api.base.url", serverUrl);
        }
    }
}
