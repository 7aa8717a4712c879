/*
 * Sends text messages to a phone number through HTTP SMS gateway requests and reports each outcome
 * as a single-quoted, JSON-like string. The constructor reads the sender key and the stored SMS
 * balance from shared preferences. sendCampaign forwards to sendCampaignText, which checks the
 * number and encodes the message through convertStringToUTF8, while sendSMS encodes the message
 * directly as UTF-8.
 */
package com.mivitra.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.SmsManager;
import android.util.Log;

import com.mivitra.Server_Configuration.MultipartUtility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SendSMS {

    public final Context mCtx;
    /**
     * Starts true and is cleared by the constructor only when the stored balance is above 0.
     */
    public boolean noSmsBalance = true;
    public String senderKey = "YOUR_SENDER_KEY";
    public SharedPreferences preferences;

    public SendSMS(Context mCtx) {
        this.mCtx = mCtx;
        preferences = mCtx.getSharedPreferences("TuitionClassManagementSystem", Context.MODE_PRIVATE);
        senderKey = preferences.getString("sender_key", "YOUR_SENDER_KEY");
        // A non-numeric stored balance makes parseInt throw NumberFormatException out of the
        // constructor.
        int total_balance = Integer.parseInt(preferences.getString("user_sms_balance", "0"));
        if (total_balance > 0) {
            noSmsBalance = false;
        }
    }

    // Reinterprets the UTF-8 bytes as ISO-8859-1 characters; URL-encoding the result as ISO-8859-1
    // gives back the message's UTF-8 bytes
    public static String convertStringToUTF8(String s) {
        String out = null;
        try {
            out = new String(s.getBytes("UTF-8"), "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        return out;
    }


    public String sendCampaign(String number, String message) {
        return sendCampaignText(number, message);
    }

    public String sendCampaignText(String number, String message) {
        String result = "";
        // For example, +91 98765 43210 becomes 9876543210, which passes the 10-character check
        // below; any other length is answered as an invalid number without sending a request.
        String mobileNumber = number.replace("+91", "").replace(" ", "");

        SmsManager smsManager = SmsManager.getDefault();
        // Only the number of parts is used, as the reported count of messages sent.
        ArrayList<String> msgList = smsManager.divideMessage(message);

        String strMessage = convertStringToUTF8(message);
        if (!mobileNumber.equals("") && mobileNumber.length() == 10) {
            try {
                String myUrl = "https://api.msg91.com/api/sendhttp.php?Group_id=group_id&authkey=YOUR_AUTH_KEY&mobiles=" + mobileNumber + "&country=91&message=" + URLEncoder.encode(strMessage, "ISO-8859-1") + "&sender=&route=4";
                MultipartUtility multipart = new MultipartUtility(myUrl, "UTF-8", 1500);
                List<String> response = multipart.finish();
                // Only the last response line is kept as the result.
                for (String res : response) {
                    result = res;
                }
                Log.v("rht", "SMS response : " + response);
                // A non-empty reply becomes the shoot id; an empty reply gives a failed status
                // whose message is empty.
                if (result.length() > 0) {
                    result = "{'status':'success','message':'Message Send Successfully','shoot_id':'" + result + "','total-messages-sent':'" + msgList.size() + "'}";
                } else {
                    result = "{'status':'failed','message':'" + result + "'}";
                }
            } catch (Exception e) {
                // Any failure while building or sending the request is reported the same way as a
                // bad number.
                result = "{'status':500,'message':'Invalid Number'}";
            }
        } else {
            result = "{'status':500,'message':'Invalid Number'}";
        }

        return result;
    }

    public String sendSMS(String number, String message) {
        String result = "";

        // Unlike sendCampaignText, this method does not length-check the stripped number and
        // always reports the count sent as 1.
        number = number.replace("+91", "").replace(" ", "");
        try {
            String myUrl = "https://sms.textmysms.com/app/smsapi/index.php?key=" + senderKey + "&campaign=0&routeid=13&type=text&contacts=" + number + "&senderid=TCMSAP&msg=" + URLEncoder.encode(message, "UTF-8");
            MultipartUtility multipart = new MultipartUtility(myUrl, "UTF-8", 1500);
            List<String> response = multipart.finish();
            for (String res : response) {
                result = res;
            }


            if (result.length() > 0) {
                result = "{'status':'success','message':'Message Send Successfully','shoot_id':'" + result + "','total-messages-sent':'1'}";
            } else {
                result = "{'status':'failed','message':'" + result + "'}";
            }
        } catch (Exception e) {
            Log.v("rht", "SMS Line : " + e);
            result = "{'status':500,'message':'Invalid Number'}";
        }
        return result;
    }


}
