/*
 * Sends SMS directly from the device through the platform SmsManager, choosing a SIM on dual-SIM
 * phones. The constructor must run first. Only when both SEND_SMS and READ_PHONE_STATE are granted
 * does it create the sent and delivered PendingIntents and register receivers for them on the
 * given context; otherwise, on Marshmallow and later, it shows a dialog that leads to SMSHelp.
 * sendDirectSMS then splits the message into parts and passes those shared intents with each send.
 */
package com.mivitra.util;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.mivitra.alfacomputer.SMSHelp;

import java.util.ArrayList;
import java.util.List;

public class SmsUtils {

    /**
     * Null until the constructor finds both permissions granted; every message part reuses these
     * same two intents.
     */
    public PendingIntent sentIntent, deliveredIntent;
    /**
     * These lists hold an entry per message part, matching the per-part intent lists the multipart
     * send takes.
     */
    public ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
    public ArrayList<PendingIntent> deliveredIntents = new ArrayList<PendingIntent>();
    public Context context;
    public SharedPreferences preferences;

    public SmsUtils(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("TuitionClassManagementSystem", Context.MODE_PRIVATE);
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.SEND_SMS)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            // Both PendingIntents use request code 0 but different actions, so they are separate
            // broadcasts, each matched by one of the receivers below.
            sentIntent = PendingIntent.getBroadcast(context, 0, new Intent("SMS_SENT"), 0);
            deliveredIntent = PendingIntent.getBroadcast(context, 0, new Intent("SMS_DELIVERED"), 0);

            // Receiver for SMS_SENT
            BroadcastReceiver sentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    getResultCode();
                }
            };

            // Receiver for SMS_DELIVERED
            BroadcastReceiver deliveredReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    getResultCode();
                }
            };

            // Registered on the context passed in, each time an instance is built with both
            // permissions granted.
            context.registerReceiver(sentReceiver, new IntentFilter("SMS_SENT"));
            context.registerReceiver(deliveredReceiver, new IntentFilter("SMS_DELIVERED"));
        } else {
            // Marshmallow+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                // The dialog cannot be cancelled by back or an outside tap; OK opens SMSHelp
                // through the stored context.
                alertBuilder.setCancelable(false);
                alertBuilder.setTitle("SMS Permission Necessary");
                alertBuilder.setMessage("App needs sms permission to send message." + " Please follow some steps");

                alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(SmsUtils.this.context, SMSHelp.class);
                        SmsUtils.this.context.startActivity(i);
                    }
                });

                AlertDialog alert = alertBuilder.create();
                alert.show();


            }
        }
    }

    /**
     * True only when both SEND_SMS and READ_PHONE_STATE are granted, the same test the constructor
     * uses.
     */
    public boolean checkPermission() {
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.SEND_SMS)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    public void sendDirectSMS(String phoneNumber, String message) {
        SmsManager smsManager = SmsManager.getDefault();
        // The part count from divideMessage decides the send below: more than one part means
        // sendMultipartTextMessage, otherwise sendTextMessage with the whole message.
        ArrayList<String> sms = smsManager.divideMessage(message);
        for (int i = 0; i < sms.size(); i++) {
            sentIntents.add(i, sentIntent);
            deliveredIntents.add(i, deliveredIntent);
        }

        // Subscription lookup needs Lollipop MR1 and READ_PHONE_STATE; without either, the default
        // SmsManager is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            SubscriptionManager subscriptionManager = SubscriptionManager.from(this.context);
            Log.i("DualSim", subscriptionManager.getActiveSubscriptionInfoCount() + " SIM " + preferences.getInt("dual_sim_selection", 0));
            // With two or more active SIMs, the second subscription is used unless the first one's
            // slot index equals the stored dual_sim_selection, which defaults to 0. For example, a
            // stored value of 1 with the first SIM in slot 0 sends through the second
            // subscription.
            if (subscriptionManager.getActiveSubscriptionInfoCount() > 1) {
                List<SubscriptionInfo> subscriptions = subscriptionManager.getActiveSubscriptionInfoList();
                SubscriptionInfo firstSubscription = subscriptions.get(0);
                SubscriptionInfo chosenSubscription = subscriptions.get(1);
                if (firstSubscription.getSimSlotIndex() == preferences.getInt("dual_sim_selection", 0)) {
                    chosenSubscription = firstSubscription;
                }
                if (sms.size() > 1) {

                    SmsManager.getSmsManagerForSubscriptionId(chosenSubscription.getSubscriptionId()).sendMultipartTextMessage(phoneNumber, null, sms, sentIntents, deliveredIntents);
                } else {
                    SmsManager.getSmsManagerForSubscriptionId(chosenSubscription.getSubscriptionId()).sendTextMessage(phoneNumber, null, message, sentIntent, deliveredIntent);
                }
            } else {
                // A single active SIM goes through the default SmsManager.
                if (sms.size() > 1) {
                    SmsManager.getDefault().sendMultipartTextMessage(phoneNumber, null, sms, sentIntents, deliveredIntents);
                } else {
                    SmsManager.getDefault().sendTextMessage(phoneNumber, null, message, sentIntent, deliveredIntent);
                }
            }
        } else {
            if (sms.size() > 1) {
                SmsManager.getDefault().sendMultipartTextMessage(phoneNumber, null, sms, sentIntents, deliveredIntents);
            } else {
                SmsManager.getDefault().sendTextMessage(phoneNumber, null, message, sentIntent, deliveredIntent);
            }
        }
    }
}
