/*
 * Tests SMS sending through HTTP gateways and through the SIM. A stub HTTP server started once for
 * the class records every message it receives, so tests compare the last recorded number and text
 * and the status string returned. A proxy SMS service is registered before each test so that
 * SmsManager works under Robolectric, and SIM sends are read from the shadow SmsManager. The last
 * test checks that, without permission, a dialog leads to a help screen that opens the app's
 * settings page.
 */
package com.mivitra.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;

import androidx.appcompat.app.AlertDialog;

import com.android.internal.telephony.ISms;
import com.mivitra.AppTestSupport;
import com.mivitra.alfacomputer.MainActivity;
import com.mivitra.alfacomputer.SMSHelp;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    /**
     * Shared by every test; its messages list grows across tests, so checks read its last entry or
     * compare sizes.
     */
    static StubServer server;
    Context context = RuntimeEnvironment.getApplication();

    /**
     * The server is started once before all tests and stopped after them.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        server = AppTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    // The device's SMS service, which SmsManager asks before it divides a message
    @Before
    public void deviceHasSmsService() {
        // The proxy answers getPreferredSmsSubscription with 1 and asBinder with a new Binder; any
        // other method returns false when its return type is boolean and null otherwise.
        ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[]{ISms.class},
                (proxy, method, args) -> method.getName().equals("getPreferredSmsSubscription") ? 1
                        : method.getName().equals("asBinder") ? new Binder()
                        : method.getReturnType() == boolean.class ? false : null);
        // Registering it under the name isms lets lookups of the SMS service find this proxy.
        ShadowServiceManager.addBinderService("isms", ISms.class, sms);
    }

    @Test
    public void sendSmsHandsTheTextToTheGateway() {
        // The country code and spaces are stripped, so the gateway receives the ten digits
        // 9876543210, and the ampersand in the text reaches it intact.
        String result = new SendSMS(context).sendSMS("+91 98765 43210", "Fees due on Monday & Tuesday");
        assertArrayEquals(new String[]{"9876543210", "Fees due on Monday & Tuesday"}, server.messages.get(server.messages.size() - 1));
        // A success reply carries a 32-hex-digit shoot id and reports one message sent.
        assertTrue(result, result.matches("\\{'status':'success','message':'Message Send Successfully','shoot_id':'[0-9a-f]{32}','total-messages-sent':'1'}"));
    }

    @Test
    public void campaignTextGoesThroughTheOtherGatewayWithItsPartCount() {
        // The text is 15 + 5 × 43 = 230 characters, longer than one SMS, and the gateway's result
        // must report 2 messages.
        String longText = "Chère famille, " + "the exam timetable is on the notice board. ".repeat(5);
        String result = new SendSMS(context).sendCampaign("+919876543210", longText);
        assertArrayEquals(new String[]{"9876543210", longText}, server.messages.get(server.messages.size() - 1));
        assertTrue(result, result.startsWith("{'status':'success'") && result.endsWith("'total-messages-sent':'2'}"));
    }

    @Test
    public void anInvalidNumberOrUnreachableGatewayGivesTheFailureStatus() {
        // A five-digit number gets the failure status, and the server's message count is
        // unchanged, so nothing was sent.
        int sent = server.messages.size();
        assertEquals("{'status':500,'message':'Invalid Number'}", new SendSMS(context).sendCampaignText("98765", "Hello"));
        assertEquals(sent, server.messages.size());

        // Points the base URL at a local port where no gateway is expected to answer; both gateway
        // calls must then return the same failure string.
        String serverUrl = System.getProperty("api.base.url");
        System.setProperty("api.base.url", "http://127.0.0.1:1");
        try {
            assertEquals("{'status':500,'message':'Invalid Number'}", new SendSMS(context).sendSMS("9876543210", "Hello"));
            assertEquals("{'status':500,'message':'Invalid Number'}", new SendSMS(context).sendCampaignText("9876543210", "Hello"));
        } finally {
            // The old URL is put back in finally so the later tests still reach the stub server.
            System.setProperty("api.base.url", serverUrl);
        }
    }

    @Test
    public void directSmsGoesThroughTheSimInOneOrMoreParts() {
        // Both permissions are granted first, so the constructor does not ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        SmsUtils smsUtils = new SmsUtils(context);
        smsUtils.sendDirectSMS("9876543210", "Class starts at 9");
        assertEquals("9876543210", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Class starts at 9", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

        // 16 characters × 15 = 240, too long for one message, so it goes as a multipart send whose
        // parts join back into the full text.
        String longText = "Holiday notice. ".repeat(15);
        smsUtils.sendDirectSMS("9876543210", longText);
        assertEquals(longText, String.join("", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts()));
    }

    @Test
    public void withoutPermissionTheHelpScreenShowsHowToAllowIt() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // No SMS permission is granted here, so creating the helper with an activity shows a
        // dialog; its positive button starts the help screen.
        new SmsUtils(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent help = shadowOf(activity).getNextStartedActivity();
        // After the help screen is opened, the main activity has no further start queued.
        SMSHelp smsHelp = AppTestSupport.open(help, SMSHelp.class);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The help screen's button opens the system's app-details settings page for this package.
        smsHelp.findViewById(com.mivitra.alfacomputer.R.id.openSettingsBT).performClick();
        Intent settings = shadowOf(smsHelp).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.mivitra.alfacomputer", settings.getDataString());
    }
}
