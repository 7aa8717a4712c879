package com.mivitra.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers shared by the screens.
 */
public class MyFunctions {

    // Now, as yyyy-MM-dd HH:mm:ss
    public static String getDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    // A yyyy-MM-dd date in the user's date format; a value that does not parse comes back as it is
    public static String formatDateApp(String date, Context context) {
        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        input.setLenient(false);
        try {
            return DateFormat.getDateFormat(context).format(input.parse(date));
        } catch (ParseException e) {
            return date;
        }
    }
}
