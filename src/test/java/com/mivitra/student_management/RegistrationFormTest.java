/*
 * Robolectric tests for the screen that builds a PDF of registration forms for students chosen
 * from a list. Setup stores the academy name and address in preferences, two batches, and four
 * students, one of them inactive, by inserting rows straight into the adapters' tables. The screen
 * is opened from the main screen; the tests wait for its list to fill, narrow it by batch, tick
 * students and generate, then read the PDF with iText to check one page per ticked student.
 */
package com.mivitra.student_management;

import static com.mivitra.AppTestSupport.openFromMain;
import static com.mivitra.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.mivitra.AppTestSupport;
import com.mivitra.alfacomputer.R;
import com.mivitra.db.BatchDetailsDbAdapter;
import com.mivitra.db.StudentDetailsDbAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RegistrationFormTest {

    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void academyWithTwoBatches() throws Exception {
        AppTestSupport.forgetFileProviderRoots();
        // The academy name and address become the first two lines of each form page.
        context.getSharedPreferences("TuitionClassManagementSystem", 0).edit()
                .putString("user_academy_name", "Sample Academy").putString("user_academy_address", "12 Station Road, Pune").commit();
        // Rows go in through each adapter's database handle; each adapter is closed once its rows
        // are inserted.
        BatchDetailsDbAdapter batches = new BatchDetailsDbAdapter(context).open();
        for (String[] batch : new String[][]{{"B1", "Morning Maths"}, {"B2", "Evening Science"}}) {
            ContentValues values = new ContentValues();
            values.put("batch_id", batch[0]);
            values.put("batch_name", batch[1]);
            batches.mDb.insert(BatchDetailsDbAdapter.TABLE_NAME, null, values);
        }
        batches.close();
        StudentDetailsDbAdapter students = new StudentDetailsDbAdapter(context).open();
        // Batch B1 has S1, S2 and S4, but S2 is inactive, so B1 should list S1 and S4, and all
        // batches should list S1, S3 and S4.
        String[][] rows = {{"S1", "Asha Patil", "B1", "ACTIVE"}, {"S2", "Kiran Joshi", "B1", "INACTIVE"},
                {"S3", "Dev Mehta", "B2", "ACTIVE"}, {"S4", "Nina Rao", "B1", "ACTIVE"}};
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            values.put("student_id", row[0]);
            values.put("student_name", row[1]);
            values.put("student_batch_id", row[2]);
            values.put("student_status", row[3]);
            values.put("student_guardian_name", "Guardian of " + row[1]);
            students.mDb.insert(StudentDetailsDbAdapter.TABLE_NAME, null, values);
        }
        students.close();
    }

    /**
     * Collects the student id shown in each row of the list, in order.
     */
    static List<String> shownIds(StudentRegistrationsFormGenerate screen) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < screen.studentLayout.getChildCount(); i++) {
            ids.add(((TextView) screen.studentLayout.getChildAt(i).findViewById(R.id.studentIDTV)).getText().toString());
        }
        return ids;
    }

    /**
     * Ticks the row's check box directly, without a click.
     */
    static void tick(StudentRegistrationsFormGenerate screen, int row) {
        ((CheckBox) screen.studentLayout.getChildAt(row).findViewById(R.id.sendSmsCB)).setChecked(true);
    }

    /**
     * Opens the screen through the main screen's button and waits until the list shows the three
     * active students, before any check reads it.
     */
    static StudentRegistrationsFormGenerate openWithAllBatches() throws InterruptedException {
        StudentRegistrationsFormGenerate screen = openFromMain(R.id.registrationFormBT, StudentRegistrationsFormGenerate.class);
        waitFor(() -> screen.studentLayout.getChildCount() == 3);
        return screen;
    }

    @Test
    public void makesOneFormPageForEachTickedStudentOfTheChosenBatch() throws Exception {
        StudentRegistrationsFormGenerate screen = openWithAllBatches();
        // The spinner holds three entries, with the first batch at position 1, so position 0 is
        // taken by an entry that is not a batch.
        assertEquals(3, screen.batchSpinner.getCount());
        assertEquals("Morning Maths", screen.batchSpinner.getItemAtPosition(1));
        // Choosing the first batch narrows the list to its two active students.
        screen.batchSpinner.setSelection(1);
        waitFor(() -> screen.studentLayout.getChildCount() == 2);
        assertEquals(List.of("S1", "S4"), shownIds(screen));

        // Ticking both rows should give a two-page PDF, one page per student in list order.
        tick(screen, 0);
        tick(screen, 1);
        screen.findViewById(R.id.generateBT).performClick();
        // Generation finishes on its own schedule, so the test waits until an activity start is
        // queued, then expects a PDF view intent with a provider URI and a dismissed progress
        // dialog.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("com.mivitra.alfacomputer.provider", view.getData().getAuthority());
        assertFalse(screen.mProgress.isShowing());

        // The PDF is read back from TCMS/RegistrationForms.pdf on external storage.
        PdfReader pdf = new PdfReader(new File(Environment.getExternalStorageDirectory(), "TCMS/RegistrationForms.pdf").getPath());
        assertEquals(2, pdf.getNumberOfPages());
        String first = PdfTextExtractor.getTextFromPage(pdf, 1), second = PdfTextExtractor.getTextFromPage(pdf, 2);
        assertTrue(first, first.startsWith("Sample Academy\n12 Station Road, Pune\n") && first.contains("REGISTRATION FORM"));
        assertTrue(first, first.contains("Name Asha Patil") && first.contains("Guardian name Guardian of Asha Patil"));
        assertTrue(second, second.contains("Id S4") && second.contains("Name Nina Rao"));
    }

    @Test
    public void allBatchesListsEveryActiveStudentAndNothingTickedOpensNothing() throws Exception {
        StudentRegistrationsFormGenerate screen = openWithAllBatches();
        // With all batches chosen, every active student is listed and the inactive S2 is left out.
        assertEquals(List.of("S1", "S3", "S4"), shownIds(screen));

        // The select-all box toggles: the first click ticks every row and the second clears them
        // again.
        screen.selectAllCheckBox.performClick();
        for (int i = 0; i < 3; i++) {
            assertTrue(((CheckBox) screen.studentLayout.getChildAt(i).findViewById(R.id.sendSmsCB)).isChecked());
        }
        screen.selectAllCheckBox.performClick();
        assertFalse(((CheckBox) screen.studentLayout.getChildAt(1).findViewById(R.id.sendSmsCB)).isChecked());

        // Generating with nothing ticked still shows the progress dialog; once it closes, no
        // activity has been started.
        screen.findViewById(R.id.generateBT).performClick();
        assertTrue(screen.mProgress.isShowing());
        waitFor(() -> !screen.mProgress.isShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
