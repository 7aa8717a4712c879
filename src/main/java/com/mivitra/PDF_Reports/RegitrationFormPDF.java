/*
 * Builds a multi-page A4 PDF of registration forms from the local student table and the academy
 * details kept in shared preferences. createReport first loads every ACTIVE student into a map
 * keyed by student_id. It then writes one page per requested id, in the list's order. Each page
 * has the academy name, the address and a title, then a two-column table that pairs a label with a
 * value for every entry of StudentDetailsDbAdapter.COLUMNS. An id with no active row still gets a
 * page, with empty values, and each call replaces the file before returning it.
 */
package com.mivitra.PDF_Reports;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Environment;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.mivitra.db.StudentDetailsDbAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes one PDF, /TCMS/RegistrationForms.pdf on external storage, with a registration form page
 * for each given student: the academy's name and address, then the student's details.
 */
public class RegitrationFormPDF {

    public Context context;
    public SharedPreferences preferences;

    public RegitrationFormPDF(Context context) {
        this.context = context;
        // Same preferences file that the account, login and menu screens use; the academy name and
        // address on every page are read from here.
        preferences = context.getSharedPreferences("TuitionClassManagementSystem", Context.MODE_PRIVATE);
    }

    // Returns null when there is no student to write
    public File createReport(ArrayList<String> studentIds) throws FileNotFoundException, DocumentException {
        if (studentIds.isEmpty()) {
            return null;
        }
        // Only rows whose student_status is ACTIVE are loaded, so an inactive or unknown id finds
        // nothing here; if two rows share a student_id, the one with the larger _id is put last
        // and wins.
        Map<String, ContentValues> students = new HashMap<>();
        StudentDetailsDbAdapter studentDetailsDbAdapter = new StudentDetailsDbAdapter(context);
        studentDetailsDbAdapter.open();
        Cursor cursor = studentDetailsDbAdapter.fetchAllStudentDetails("ACTIVE");
        while (cursor.moveToNext()) {
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, row);
            students.put(row.getAsString("student_id"), row);
        }
        cursor.close();
        studentDetailsDbAdapter.close();

        // If the folder cannot be created, opening the FileOutputStream below throws
        // FileNotFoundException to the caller.
        File folder = new File(Environment.getExternalStorageDirectory() + "/TCMS/");
        folder.mkdirs();
        File file = new File(folder, "RegistrationForms.pdf");
        Document document = new Document(PageSize.A4);
        // The writer has to be attached before open(); an existing RegistrationForms.pdf at this
        // path is overwritten.
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        Font titleFont = new Font(Font.FontFamily.HELVETICA, 18, Font.BOLD);
        for (String studentId : studentIds) {
            // iText ignores newPage on a page that is still empty, so the first student does not
            // leave a blank first page.
            document.newPage();
            Paragraph academyName = new Paragraph(preferences.getString("user_academy_name", ""), titleFont);
            academyName.setAlignment(Element.ALIGN_CENTER);
            document.add(academyName);
            Paragraph academyAddress = new Paragraph(preferences.getString("user_academy_address", ""));
            academyAddress.setAlignment(Element.ALIGN_CENTER);
            document.add(academyAddress);
            Paragraph heading = new Paragraph("REGISTRATION FORM", titleFont);
            heading.setAlignment(Element.ALIGN_CENTER);
            heading.setSpacingBefore(12);
            heading.setSpacingAfter(12);
            document.add(heading);

            // An id not among the active students gets an empty ContentValues, so all its value
            // cells come out blank instead of failing.
            ContentValues student = students.containsKey(studentId) ? students.get(studentId) : new ContentValues();
            PdfPTable table = new PdfPTable(2);
            table.setWidthPercentage(100);
            for (String column : StudentDetailsDbAdapter.COLUMNS) {
                // student_guardian_name is shown as "Guardian name"
                String label = column.substring("student_".length()).replace('_', ' ');
                String value = student.getAsString(column);
                // Every entry of COLUMNS starts with student_, so the label is never empty; only
                // the first letter is raised, e.g. student_mobile_2 becomes mobile 2 and then
                // Mobile 2.
                table.addCell(Character.toUpperCase(label.charAt(0)) + label.substring(1));
                // A column missing from the row gives null, which prints as an empty cell.
                table.addCell(value == null ? "" : value);
            }
            document.add(table);
        }
        // Closing finishes the PDF and its output stream; the returned file is complete only after
        // this.
        document.close();
        return file;
    }
}
