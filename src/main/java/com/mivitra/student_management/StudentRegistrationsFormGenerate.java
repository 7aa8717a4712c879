/*
 * Lets the user pick a batch, tick active students and produce a registration-form PDF for them,
 * then open it in a PDF viewer. The work runs as a chain of AsyncTasks: LoadBatchData reads the
 * batches, and its onPostExecute fills the spinner. Each spinner selection starts LoadData to
 * rebuild the student rows, and sendSmsButton collects the ticked rows and starts GENERATE_CARDS.
 * The activity fields carry the shared state between these steps: the chosen batch is written on
 * the UI thread and read by LoadData in the background, and the student and id lists are filled in
 * one step and read in the next.
 */
package com.mivitra.student_management;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.mivitra.PDF_Reports.RegitrationFormPDF;
import com.mivitra.alfacomputer.BaseActivity;
import com.mivitra.alfacomputer.R;
import com.mivitra.db.BatchDetailsDbAdapter;
import com.mivitra.db.StudentDetailsDbAdapter;
import com.mivitra.list_View_Adapter.BroadcastMessageListModel;
import com.itextpdf.text.DocumentException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class StudentRegistrationsFormGenerate extends BaseActivity {


    public SharedPreferences preferences;
    public ProgressDialog mProgress;
    public LinearLayout studentLayout;
    public Spinner batchSpinner;
    /**
     * Filled by LoadData in the background and read back in its onPostExecute; it is cleared at
     * the start of each load so rows never pile up across batch changes.
     */
    public ArrayList<BroadcastMessageListModel> students = new ArrayList<>();
    /**
     * Both empty means no particular batch, which makes LoadData fetch every active student; they
     * are set from the spinner position in allBatches.
     */
    public String selectedBatchId = "", selectedBatchName = "";
    /**
     * batchIds stays in database order while batchNames gets an extra All Batches entry at index
     * 0, so a spinner position p above 0 maps to name p and id p - 1.
     */
    public List<String> batchNames = new ArrayList<>(), batchIds = new ArrayList<>();
    public CheckBox selectAllCheckBox;
    /**
     * Rebuilt on each sendSmsButton call from the ticked rows and handed to the PDF report.
     */
    public ArrayList<String> selectedStudentIds = new ArrayList<>();

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_registration_form);
        setTitle("Registration Form");

        preferences = getSharedPreferences("TuitionClassManagementSystem", MODE_PRIVATE);

        // Shown when a GENERATE_CARDS task is constructed and dismissed in its onPostExecute.
        mProgress = new ProgressDialog(this);
        String loadingInfoStr = getResources().getString(R.string.loading_info);
        mProgress.setTitle(loadingInfoStr);
        mProgress.setMessage(getResources().getString(R.string.please_wait));

        studentLayout = (LinearLayout) findViewById(R.id.studentIDLayout);
        // The action bar may be absent, so a null from getSupportActionBar is caught and only
        // logged.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            Log.e("SearchActivity Toolbar", "You have got a NULL POINTER EXCEPTION");
        }

        batchSpinner = (Spinner) findViewById(R.id.btachNameSP);
        selectAllCheckBox = (CheckBox) findViewById(R.id.selectionCheckBox);
        // Ticking or unticking this box sets the sendSmsCB box in every row present at that moment
        // to the same state; rows added later by LoadData are not touched.
        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    for (int i = 0; i < studentLayout.getChildCount(); i++) {
                        ((CheckBox) ((LinearLayout) studentLayout.getChildAt(i)).findViewById(R.id.sendSmsCB)).setChecked(true);
                    }
                } else {
                    for (int i = 0; i < studentLayout.getChildCount(); i++) {
                        ((CheckBox) ((LinearLayout) studentLayout.getChildAt(i)).findViewById(R.id.sendSmsCB)).setChecked(false);
                    }
                }
            }
        });

        // Batches must load first, because the spinner listener, and with it every student load,
        // is attached only once this task finishes.
        new LoadBatchData().execute();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button just finishes the activity.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads every batch row into batchIds and batchNames in the same order, clearing both first so
     * a rerun cannot duplicate entries.
     */
    public class LoadBatchData extends AsyncTask<Void, Void, Boolean> {
        @Override
        public Boolean doInBackground(Void... voids) {
            batchNames.clear();
            batchIds.clear();
            BatchDetailsDbAdapter batchDetailsDbAdapter = new BatchDetailsDbAdapter(StudentRegistrationsFormGenerate.this);
            batchDetailsDbAdapter.open();
            Cursor batchCursor = batchDetailsDbAdapter.fetchAllBatchDetails();
            while (batchCursor.moveToNext()) {
                String batch_id = batchCursor.getString(batchCursor.getColumnIndex("batch_id"));
                String batch_name = batchCursor.getString(batchCursor.getColumnIndex("batch_name"));
                batchIds.add(batch_id);
                batchNames.add(batch_name);
            }
            batchCursor.close();
            batchDetailsDbAdapter.close();
            return true;
        }

        @Override
        public void onPostExecute(Boolean aBoolean) {
            // Runs on the UI thread, so the spinner is built here rather than in doInBackground.
            allBatches();
        }
    }

    /**
     * Inserting All Batches at index 0 shifts the names by one against the ids. For ids [B1, B2]
     * and names [All Batches, Morning, Evening], choosing position 2 gives name Evening and id B2.
     */
    private void allBatches() {
        batchNames.add(0, "All Batches");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, batchNames);
        dataAdapter.setDropDownViewResource(R.layout.drpdown_item);
        batchSpinner.setAdapter(dataAdapter);
        batchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedBatchName = "";
                selectedBatchId = "";
                // Position 0, or a lookup that throws, leaves both selections empty, which
                // LoadData treats as all batches.
                if (i > 0) {
                    try {
                        selectedBatchName = batchNames.get(i);
                        selectedBatchId = batchIds.get(i - 1);
                    } catch (Exception e) {
                    }
                }
                // A new student load starts on every selection.
                new LoadData().execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    public class LoadData extends AsyncTask<Void, Void, Boolean> {
        @Override
        public Boolean doInBackground(Void... voids) {
            students.clear();
            StudentDetailsDbAdapter databaseHelper = new StudentDetailsDbAdapter(StudentRegistrationsFormGenerate.this);
            databaseHelper.open();
            Cursor studentDetailsCursor;
            // The empty-name check picks between all active students and the active students of
            // selectedBatchId.
            if (selectedBatchName.equals("")) {
                studentDetailsCursor = databaseHelper.fetchAllStudentDetails("ACTIVE");
            } else {
                studentDetailsCursor = databaseHelper.fetchAllStudentBatchId(selectedBatchId, "ACTIVE");
            }
            while (studentDetailsCursor.moveToNext()) {
                // Prefixing with an empty string turns a null column value into the text null
                // instead of a null reference.
                String student_id = "" + studentDetailsCursor.getString(
                        studentDetailsCursor.getColumnIndex(
                                "student_id"));

                String student_name = "" + studentDetailsCursor.getString(
                        studentDetailsCursor.getColumnIndex(
                                "student_name"));
                String student_class_subject = "" + studentDetailsCursor.getString(
                        studentDetailsCursor.getColumnIndex(
                                "student_class_subject"));
                String student_mobile = "" + studentDetailsCursor.getString(
                        studentDetailsCursor.getColumnIndex(
                                "student_mobile"));
                String student_batch_name = "" + studentDetailsCursor.getString(
                        studentDetailsCursor.getColumnIndex(
                                "student_batch_name"));

                students.add(new BroadcastMessageListModel(student_id, student_name,
                        student_mobile, student_class_subject,
                        student_batch_name));
            }
            studentDetailsCursor.close();
            databaseHelper.close();
            return true;
        }

        @Override
        public void onPostExecute(Boolean aBoolean) {

            // Old rows are removed before the new list is drawn, so an empty result leaves the
            // layout blank.
            studentLayout.removeAllViews();
            if (students.size() != 0) {
                for (int i = 0; i < students.size(); i++) {
                    BroadcastMessageListModel bml = students.get(i);
                    String student_id = bml.getStudentID();
                    String student_name = bml.getStudentName();
                    addDynamicStudents(student_id, student_name);
                }
            }
        }
    }

    /**
     * Inflates one row per student and sets the id in two views; idTV is the view sendSmsButton
     * reads back to identify a ticked row.
     */
    public void addDynamicStudents(final String student_id, String student_name) {
        LayoutInflater vi = getLayoutInflater();
        LinearLayout v = (LinearLayout) vi.inflate(R.layout.custom_student_id_card_row, null);

        TextView idTV = (TextView) v.findViewById(R.id.idTV);
        idTV.setText(student_id);

        TextView cardID = (TextView) v.findViewById(R.id.studentIDTV);
        cardID.setText(student_id);

        TextView nameTV = (TextView) v.findViewById(R.id.studentNameTV);
        nameTV.setText(student_name);

        studentLayout.addView(v);
    }


    /**
     * Walks the current rows, keeps the idTV text of each row whose sendSmsCB is ticked, then
     * starts the PDF task; with nothing ticked, the list passed on is empty.
     */
    public void sendSmsButton(View view) {
        selectedStudentIds.clear();
        for (int i = 0; i < studentLayout.getChildCount(); i++) {
            LinearLayout studentRow = ((LinearLayout) studentLayout.getChildAt(i));
            if (((CheckBox) studentRow.findViewById(R.id.sendSmsCB)).isChecked()) {
                TextView sid = (TextView) studentRow.findViewById(R.id.idTV);
                selectedStudentIds.add(sid.getText().toString());
            }
        }
        new GENERATE_CARDS().execute();

    }

    public class GENERATE_CARDS extends AsyncTask<String, String, File> {
        /**
         * Shows the progress dialog as the task is created, on the calling thread, before
         * doInBackground starts.
         */
        public GENERATE_CARDS() {
            mProgress.show();
        }

        @Override
        public File doInBackground(String... strings) {
            try {
                // Either failure is logged and becomes a null file, which onPostExecute treats as
                // nothing to open.
                File file = new RegitrationFormPDF(StudentRegistrationsFormGenerate.this).createReport(selectedStudentIds);
                return file;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (DocumentException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(File file) {
            mProgress.dismiss();
            if (file != null && file.exists()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri;
                // From Android N a content Uri from the FileProvider authority is needed, with a
                // read grant; older versions take a plain file Uri.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(StudentRegistrationsFormGenerate.this, "com.mivitra.alfacomputer.provider", file);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    uri = Uri.fromFile(file);
                }

                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setDataAndType(uri, "application/pdf");
                // Without an installed PDF viewer the user gets a toast instead of a crash.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(StudentRegistrationsFormGenerate.this, "No app to open PDF files", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
