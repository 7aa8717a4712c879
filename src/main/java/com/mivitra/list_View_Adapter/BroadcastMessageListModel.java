package com.mivitra.list_View_Adapter;

/**
 * One student row of a list: id, name, mobile, class or subject and batch name.
 */
public class BroadcastMessageListModel {

    public String studentID, studentName, studentMobile, studentClassSubject, studentBatchName;

    public BroadcastMessageListModel(String studentID, String studentName, String studentMobile,
                                     String studentClassSubject, String studentBatchName) {
        this.studentID = studentID;
        this.studentName = studentName;
        this.studentMobile = studentMobile;
        this.studentClassSubject = studentClassSubject;
        this.studentBatchName = studentBatchName;
    }

    public String getStudentID() {
        return studentID;
    }

    public String getStudentName() {
        return studentName;
    }
}
